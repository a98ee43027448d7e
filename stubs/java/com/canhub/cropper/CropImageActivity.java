// Stand-in for CanHub's Android Image Cropper (com.canhub.cropper), CropImageActivity: without a
// source it lets the user pick a photo (gallery, or the camera as an extra choice), shows it with a
// crop window of the requested aspect ratio and writes the crop to a cache file, answered as
// CropImage.ActivityResult under CROP_IMAGE_EXTRA_RESULT (RESULT_OK, or 204 with the error). Every
// served version of the library needs androidx newer than this build's aapt allows.
package com.canhub.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE_REQUEST = 200;
    private static final int MAX_SIDE = 2048;

    private CropImageView cropImageView;
    private CropImageOptions options;
    private Uri sourceUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE);
        if (bundle != null) {
            sourceUri = bundle.getParcelable(CropImage.CROP_IMAGE_EXTRA_SOURCE);
            options = bundle.getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        }
        if (options == null) {
            options = new CropImageOptions();
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        cropImageView = new CropImageView(this);
        root.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // Cropping happens only through this button; the library's crop screen also offers rotate
        // and flip actions, which this class lacks.
        Button cropButton = new Button(this);
        cropButton.setText("Crop");
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
        root.addView(cropButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        if (sourceUri != null) {
            showImage(loadBitmap(sourceUri));
        } else if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            Intent chooser = Intent.createChooser(pick, "Choose a photo");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
            startActivityForResult(chooser, PICK_IMAGE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST) {
            return;
        }
        Bitmap picked = null;
        if (resultCode == RESULT_OK && data != null) {
            if (data.getData() != null) {
                sourceUri = data.getData();
                picked = loadBitmap(sourceUri);
            } else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                // the camera without an output file answers with a small picture
                picked = (Bitmap) data.getExtras().get("data");
            }
        }
        if (picked == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        showImage(picked);
    }

    private void showImage(Bitmap bitmap) {
        if (bitmap == null) {
            answer(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, new IOException("Image could not be read: " + sourceUri));
            return;
        }
        cropImageView.setImageBitmap(bitmap, options);
    }

    /** Decodes the picture, halving it until its longest side is at most MAX_SIDE pixels. */
    private Bitmap loadBitmap(Uri uri) {
        // Sampling is the only change made to the picture; EXIF orientation is not applied, unlike
        // the library, which turns a photo by its EXIF tag before showing it.
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > MAX_SIDE) {
                decode.inSampleSize *= 2;
            }
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, decode);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes the crop window's part of the image to the cache and answers with its Uri. */
    public void crop() {
        try {
            Bitmap cropped = cropImageView.getCroppedImage();
            if (cropped == null) {
                throw new IOException("No image to crop");
            }
            File file = new File(getCacheDir(), "cropped.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Format and quality are fixed here, while the library takes them from its options
                // (outputCompressFormat, outputCompressQuality).
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            answer(RESULT_OK, Uri.fromFile(file), null);
        } catch (Exception e) {
            answer(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, e);
        }
    }

    private void answer(int resultCode, Uri result, Exception error) {
        Intent data = new Intent();
        data.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(sourceUri, result, error));
        setResult(resultCode, data);
        finish();
    }
}
