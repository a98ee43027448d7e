package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.io.File;
import java.util.List;

/**
 * Part of the Google Play services Maps stand-in (the renderer is not on this machine): the view a
 * map fragment shows. It tells its GoogleMap its size, passes taps on, and draws what is on the
 * map (overlays, lines, circles, markers with their icons) on a plain background, without tiles.
 */
@SuppressLint("ViewConstructor")
final class MapSurface extends View {
    final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MapSurface(Context context) {
        super(context);
        map = new GoogleMap(context.getResources().getDisplayMetrics().density);
        map.onChange = this::postInvalidate;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.onSizeChanged(w, h);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps reach the map, with no pan, zoom or rotate gestures as the real map has; any
        // down then up counts as a tap.
        if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (event.getAction() == MotionEvent.ACTION_UP) return map.onTap(event.getX(), event.getY());
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xEE, 0xEB, 0xE3));
        for (GroundOverlay overlay : map.getGroundOverlays()) {
            Bitmap image = bitmap(overlay.getImage());
            double[] nw = map.toScreen(new LatLng(overlay.getBounds().northeast.latitude, overlay.getBounds().southwest.longitude));
            double[] se = map.toScreen(new LatLng(overlay.getBounds().southwest.latitude, overlay.getBounds().northeast.longitude));
            if (image != null) canvas.drawBitmap(image, null, new RectF((float) nw[0], (float) nw[1], (float) se[0], (float) se[1]), null);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : map.getPolylines()) {
            List<LatLng> points = line.getPoints();
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                double[] p = map.toScreen(points.get(i));
                if (i == 0) path.moveTo((float) p[0], (float) p[1]);
                else path.lineTo((float) p[0], (float) p[1]);
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Circle circle : map.getCircles()) {
            double[] c = map.toScreen(circle.getCenter());
            paint.setColor(circle.getFillColor());
            // Radius is taken as pixels, at least 3, and no outline is drawn, whereas the real map
            // sizes the circle in metres and draws its stroke.
            canvas.drawCircle((float) c[0], (float) c[1], Math.max(3f, (float) circle.getRadius()), paint);
        }
        for (Marker marker : map.getMarkers()) {
            double[] p = map.toScreen(marker.getPosition());
            Bitmap icon = bitmap(marker.getIcon());
            if (icon != null) {
                canvas.drawBitmap(icon, (float) p[0] - marker.getAnchorU() * icon.getWidth(), (float) p[1] - marker.getAnchorV() * icon.getHeight(), null);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle((float) p[0], (float) p[1], 8 * getResources().getDisplayMetrics().density, paint);
            }
        }
    }

    private Bitmap bitmap(BitmapDescriptor descriptor) {
        if (descriptor == null) return null;
        if (descriptor.bitmap != null) return descriptor.bitmap;
        if (descriptor.resourceId != 0) return BitmapFactory.decodeResource(getResources(), descriptor.resourceId);
        if (descriptor.fileName != null) return BitmapFactory.decodeFile(new File(getContext().getFilesDir(), descriptor.fileName).getPath());
        return null;
    }
}
