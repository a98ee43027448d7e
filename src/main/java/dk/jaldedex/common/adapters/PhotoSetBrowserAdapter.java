/*
 * Feeds a ViewPager one zoomable image page per post in a PostList. instantiateItem inflates a
 * page, asks ImageLoader to show the post's imageUrl with no_img as placeholder, adds the page to
 * the pager and returns the page itself as its key. isViewFromObject compares by identity, and
 * destroyItem removes that same page.
 */
package dk.jaldedex.common.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import dk.jaldedex.common.R;
import dk.jaldedex.common.objects.TouchImageView;

import app.feed.ImageLoader;
import app.feed.Post;
import app.feed.PostList;

public class PhotoSetBrowserAdapter extends PagerAdapter{

    private Activity mActivity;
    private PostList mPhotoData;
    
    private LayoutInflater mInflater; 
    /**
     * Holds only the image view of the most recently instantiated page.
     */
    private TouchImageView mImageView;

    private ImageLoader mImageLoader;
            

    public PhotoSetBrowserAdapter(Activity activity, PostList photoData, boolean isFullWidth) {
        mActivity = activity;
        mPhotoData = photoData;

        activity.getApplicationContext();
        mImageLoader = new ImageLoader(R.drawable.no_img, 100, 100);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager pager = (ViewPager) container;
        // The page root must be a RelativeLayout, since both this cast and isViewFromObject rely
        // on it.
        pager.removeView((RelativeLayout) object);
    }

    @Override
    public int getCount() {
        return mPhotoData.items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        mInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View imageLayout = mInflater.inflate(R.layout.zoomable_image_layout, container, false);

        mImageView = (TouchImageView) imageLayout.findViewById(R.id.touch_view);
        Post photo = (Post)mPhotoData.items.get(position);
        mImageLoader.displayImage(photo.imageUrl, 0, mImageView);

        ViewPager pager = (ViewPager) container;
        pager.addView(imageLayout);

        return imageLayout;
        
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }

}
