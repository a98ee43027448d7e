/*
 * Parcelable wrapper that pairs a version number with a list of Post entries; the parcel holds the
 * version first, then the list.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Container for a list of posts
 */
public class PostList implements Parcelable {
    public int version;
    public ArrayList<Post> items;

    public PostList(int version){
        // The 6 is overwritten by version two lines later.
        this.version = 6;
        this.items = new ArrayList<Post>();
        this.version = version;
    }
    /**
     * Leaves items null, so addItem fails until items is assigned; the parcel creator assigns it.
     */
    public PostList(){
    }

    public void addItem(Post post){
        items.add(post);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Parcelling support
    public static final Parcelable.Creator<PostList> CREATOR=new Parcelable.Creator<PostList>(){
        public PostList createFromParcel(Parcel parcel){
            PostList item = new PostList();
            item.version = 6;
            item.items = new ArrayList<Post>();
            item.version = parcel.readInt();
            parcel.readList(item.items, Post.class.getClassLoader());
            return item;
        }
        public PostList[] newArray(int size){
            return new PostList[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.version);
        dest.writeList(this.items);
    }
}
