/*
 * A Runnable that, when run after the menu exists, finds the live item's view in the toolbar and
 * plays a repeating fade on it. It checks the activity and the view again at run time, because it
 * may fire after the screen closed or when the item sits in the overflow.
 */
package util;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.appcompat.widget.Toolbar;

import dk.jaldedex.common.R;

/**
 * Posted to the toolbar once the menu is built: draws the eye to the live menu item by fading
 * its action view out and in a few times. Does nothing when the item is not shown as an action.
 */
public final class ToolbarHighlighter implements Runnable {
    public final Activity activity;
    public final Toolbar toolbar;

    public ToolbarHighlighter(Activity activity, Toolbar toolbar) {
        this.activity = activity;
        this.toolbar = toolbar;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || toolbar == null) return;
        View itemView = toolbar.findViewById(R.id.menu_live);
        if (itemView == null || !itemView.isShown()) return;
        AlphaAnimation blink = new AlphaAnimation(1f, 0.3f);
        blink.setDuration(400);
        blink.setRepeatMode(Animation.REVERSE);
        // A repeat count of 5 with REVERSE gives six passes of 400 ms: three fades out and three
        // back, 2.4 s in all.
        blink.setRepeatCount(5);
        itemView.startAnimation(blink);
    }
}
