/*
 * Shows one drawable resource in a zoomable view fitted to the screen, taking the resource id from
 * an intent extra. The current event's category, when it is not blank, replaces the default title.
 */
package app.screens;

import android.os.Bundle;

import app.feed.Event;
import dk.jaldedex.common.data.App;
import util.StringUtils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public final class ImageViewerActivity extends ThemedActivity {

    public int imageRef;

    public ImageViewTouch imageView;

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.imageviewer_layout);
        setTitleIfEmpty(R.string.title_results);

        Event currentEvent = App.currentEvent;
        if ((currentEvent != null) && (!StringUtils.isBlank(currentEvent.category))) {
            setTitleText(App.currentEvent.category);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.imageRef = extras.getInt("dk.jaldedex.extra_image_ref", 0);
        }

        // imageRef stays 0 when the extras or the key are missing. In that case no drawable is
        // loaded and the view is left empty.
        if (this.imageRef > 0) {
            imageView = (ImageViewTouch) findViewById(R.id.image);
            imageView.setDisplayType(it.sephiroth.android.library.imagezoom.ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            imageView.setImageDrawable(getResources().getDrawable(imageRef));
        }
    }
}
