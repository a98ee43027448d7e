package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Part of the Google Play services Maps stand-in (the renderer is not on this machine): the view a
 * map fragment shows. It draws nothing; it tells its GoogleMap its size and passes taps on.
 */
@SuppressLint("ViewConstructor")
final class MapSurface extends View {
    final GoogleMap map;

    MapSurface(Context context) {
        super(context);
        map = new GoogleMap(context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.onSizeChanged(w, h);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (event.getAction() == MotionEvent.ACTION_UP) return map.onTap(event.getX(), event.getY());
        return super.onTouchEvent(event);
    }
}
