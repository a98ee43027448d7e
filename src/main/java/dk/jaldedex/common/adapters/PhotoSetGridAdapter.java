/*
 * Binds a PostList to a three-column photo grid, loading each post's imageUrl through ImageLoader
 * with no_img as placeholder. Cell height is fixed once from the screen width, and reload replaces
 * the list and refreshes the grid.
 */
package dk.jaldedex.common.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import dk.jaldedex.common.R;

import app.feed.ImageLoader;
import app.feed.Item;
import app.feed.Post;
import app.feed.PostList;

public class PhotoSetGridAdapter extends BaseAdapter {

    private Activity mContext;

    private final LayoutInflater mInflater;

    private PostList mData;

    private ImageLoader mImageLoader;

    private int mGridSize;

    public PhotoSetGridAdapter(Context context, Item menuItem, PostList data){
        // The context must be an Activity, since its window manager is read for the screen width.
        mContext = (Activity)context;
        mData = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mImageLoader = new ImageLoader(R.drawable.no_img, 120, 120);

        DisplayMetrics metrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Cell size is the screen width minus 20 dp, divided by three. At 1080 px and density 3
        // that is (1080 - 60) / 3 = 340 px.
        mGridSize = (metrics.widthPixels - (int)(20.0f * metrics.density)) / 3;
    }

    @Override
    public int getCount() {
        // A null list counts as zero photos.
        return mData == null ? 0 : mData.items.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.photogrid_item, parent, false);

            ImageView imageView = (ImageView)convertView.findViewById(R.id.imgApp2);
            // The height is set only when a cell is first inflated; recycled cells keep it.
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mGridSize));
            
        }

        Post photo = (Post)getItem(position);

        // The image view is looked up again on every bind, since no holder is cached.
        ImageView image = (ImageView)convertView.findViewById(R.id.imgApp2);
        mImageLoader.displayImage(photo.imageUrl, 0, image);

        return convertView;
    }

    /**
     * A null list invalidates the grid and counts as no photos.
     */
    public void reload(PostList data) {
        mData = data;
        if (mData != null)
            notifyDataSetChanged();
        else
            notifyDataSetInvalidated();
    }
}
