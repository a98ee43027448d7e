/*
 * Holds one social-media post with its text fields, counts and a numeric source type, and can be
 * parceled. The setters clean incoming text before storing it, getSourceName maps the type code to
 * a lowercase network name, and getKey strips the prefix from underscore-joined keys of type 0.
 * writeToParcel and the creator must keep the same field order.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Encapsulates a post (facebook, twitter, instagram, youtube or flickr)
 */
public class Post implements Parcelable {

    public Date date;
    public String key;
    public String headline;
    public String description;
    public String subheader;
    public String speaker;
    public String room;
    public String location;
    public String body;
    public String link;
    public String imageUrl;
    public int likes;
    public int comments;
    public int sourceType;

    public SimpleDateFormat timeFormat;
    public SimpleDateFormat dateFormat;

    /**
     * The default 6 set below is replaced by type a few lines later.
     */
    public Post(int type){
        this.date = null;
        this.key = "";
        this.headline = "";
        this.description = "";
        this.subheader = "";
        this.speaker = "";
        this.room = "";
        this.location = "";
        this.body = "";
        this.link = "";
        this.imageUrl = "";
        this.likes = 0;
        this.comments = 0;
        this.sourceType = 6;
        // Each post gets its own formats; "MMMM d, HH:mm" yields the full month name, the day and
        // a 24-hour time.
        this.timeFormat = new SimpleDateFormat("MMMM d, HH:mm");
        this.dateFormat = new SimpleDateFormat("MMMM d, yyyy");
        this.sourceType = type;
    }
    /**
     * Leaves every field null, including both formats; the parcel creator assigns them all.
     */
    public Post(){
    }
    public String getSourceName(){
        // Codes 0 to 4 map to a name; any other code, including the default 6, returns an empty
        // string.
        switch (sourceType){
            case 0:
                return "facebook";
            case 1:
                return "twitter";
            case 2:
                return "instagram";
            case 3:
                return "youtube";
            case 4:
                return "flickr";
        }
        return "";
    }

    public String getKey(){
        int i;
        // In case the key is on the form [Facebook]_[Facebook-Id]
        // only return the Facebook-Id
        if (sourceType==0 && this.key.length()>0){
            // e.g. "123_456" gives "456"; a key that starts with "_" or has no underscore is
            // returned whole.
            i = this.key.indexOf("_");
            if (i>0) return this.key.substring(i+1);
        }
        return this.key;
    }

    public void setBody(String body){
        // Each non-overlapping pair of newlines becomes one, so a run of three, as in "a\n\n\nb",
        // becomes "a\n\nb".
        this.body = body.replace("\n\n","\n");
    }
    public void setImageUrl(String imageUrl){
        // Every "http:" becomes "https:"; an address already on https holds no "http:" and stays
        // as it is.
        this.imageUrl = imageUrl.replace("http:","https:");
    }

    public void setDescription(String description){
        // Trimming runs first, so for "x ⠀" the literal character is removed but the space before
        // it stays, giving "x ".
        this.description = description.trim().replace("⠀","");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Parcelling
    public static final Parcelable.Creator<Post> CREATOR=new Parcelable.Creator<Post>(){
        public Post createFromParcel(Parcel source){
            Post item = new Post();

            item.date = null;
            item.key = "";
            item.headline = "";
            item.description = "";
            item.subheader = "";
            item.speaker = "";
            item.room = "";
            item.location = "";
            item.body = "";
            item.link = "";
            item.imageUrl = "";
            item.likes = 0;
            item.comments = 0;
            item.sourceType = 6;
            // The formats are not in the parcel, so they are rebuilt here.
            item.timeFormat = new SimpleDateFormat("MMMM d, HH:mm");
            item.dateFormat = new SimpleDateFormat("MMMM d, yyyy");

            // readValue matches writeValue, which also carries a null date; every later read must
            // follow the order used in writeToParcel.
            item.date        =  (Date) source.readValue(Date.class.getClassLoader());
            item.key         =  source.readString();
            item.headline    =  source.readString();
            item.description =  source.readString();
            item.subheader   =  source.readString();
            item.speaker     =  source.readString();
            item.room        =  source.readString();
            item.location    =  source.readString();
            item.body        =  source.readString();
            item.link        =  source.readString();
            item.imageUrl    =  source.readString();
            item.likes       =  source.readInt();
            item.comments    =  source.readInt();
            item.sourceType  =  source.readInt();
            return item;
        }
        public Post[] newArray(int size){
            return new Post[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeValue(this.date);
        parcel.writeString(this.key);
        parcel.writeString(this.headline);
        parcel.writeString(this.description);
        parcel.writeString(this.subheader);
        parcel.writeString(this.speaker);
        parcel.writeString(this.room);
        parcel.writeString(this.location);
        parcel.writeString(this.body);
        parcel.writeString(this.link);
        parcel.writeString(this.imageUrl);
        parcel.writeInt(this.likes);
        parcel.writeInt(this.comments);
        parcel.writeInt(this.sourceType);
    }
}
