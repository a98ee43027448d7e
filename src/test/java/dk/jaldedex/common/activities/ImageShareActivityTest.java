package dk.jaldedex.common.activities;

import static dk.jaldedex.chm.HostState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.feed.Result;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageOptions;

import dk.jaldedex.common.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The photo share screen as a participant's screen opens it for a runner (share_data.xml's type 100 template). */
@RunWith(RobolectricTestRunner.class)
public class ImageShareActivityTest {
    private ImageShareActivity activity;

    @Before
    public void openForARunner() throws ReflectiveOperationException {
        dk.jaldedex.chm.HostState.resetFileProvider();
        Result runner = new Result();
        runner.firstName = "Anna";
        runner.lastName = "Thomsen";
        runner.bib = "77";
        runner.photoUrl = "https://timing.example/img/photo-1.png";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageShareActivity.class);
        intent.putExtra("dk.jaldedex.extra_participant_data", runner);
        intent.putExtra("dk.jaldedex.navigation.drawer", false);
        activity = Robolectric.buildActivity(ImageShareActivity.class, intent).setup().get();
    }


    @Test
    public void runnerTextsPhotoAndTheShareIntent() throws Exception {
        assertEquals("Anna Thomsen is running", activity.titleText.getText().toString());
        assertEquals("Bib 77 is out on the CPH Half course", activity.messageText.getText().toString());
        assertEquals("#CPHHalf", activity.tagText.getText().toString());
        assertEquals(View.VISIBLE, activity.messageContainer.getVisibility());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.share_download_message), shadowOf(offer).getMessage().toString());

        // nothing to share before there is a photo
        activity.onShareButtonClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.share_alert_no_image), shadowOf(alert).getMessage().toString());

        // the runner's photo, downloaded, becomes the background
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.shareBitmap != null);
        assertNotNull(activity.shareBitmap);

        activity.onShareButtonClick(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("CPHHalf", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(image.toString(), image.toString().endsWith("/share_image.png"));
    }

    @Test
    public void aSquareCropBecomesTheBackground() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onCameraButtonClick(null);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        CropImageOptions options = crop.getBundleExtra("CROP_IMAGE_EXTRA_BUNDLE").getParcelable("CROP_IMAGE_EXTRA_OPTIONS");
        assertTrue(options.fixAspectRatio);
        assertEquals(options.aspectRatioX, options.aspectRatioY);

        File photo = new File(activity.getCacheDir(), "cropped.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent answer = new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT", new CropImage.ActivityResult(null, Uri.fromFile(photo), null));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, answer);
        assertNotNull(activity.shareBitmap);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.take_photo_layout).getVisibility());
    }

    @Test
    public void editedTextsReachTheScreen() {
        activity.onMessageContainerClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        EditTextDialogFragment dialog = EditTextDialogFragment.activeDialog;
        assertEquals("Anna Thomsen is running", dialog.editText1.getText().toString());
        dialog.editText1.setText("Go Anna!");
        dialog.editText2.setText("Halfway there");
        dialog.getDialog().findViewById(R.id.btn_finish).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Go Anna!", activity.titleText.getText().toString());
        assertEquals("Halfway there", activity.messageText.getText().toString());
    }
}
