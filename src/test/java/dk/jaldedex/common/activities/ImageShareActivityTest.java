/*
 * Drives the photo share screen for one runner passed in as a Result extra. It checks the texts
 * built from the runner, the offer to download the runner's photo and the share chooser. It also
 * follows the camera path through the image cropper, and text editing through a dialog fragment
 * before and after a recreate. openForARunner builds a fresh activity before each test and keeps
 * its controller. A downloaded or cropped photo ends up in shareBitmap, and sharing writes the
 * frame as share_image.png wrapped in an ACTION_SEND chooser.
 */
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.feed.Result;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The photo share screen as a participant's screen opens it for a runner (share_data.xml's type 100 template). */
@RunWith(RobolectricTestRunner.class)
public class ImageShareActivityTest {
    private ImageShareActivity activity;
    /**
     * Kept so the rotation test can recreate this same activity.
     */
    private org.robolectric.android.controller.ActivityController<ImageShareActivity> controller;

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
        controller = Robolectric.buildActivity(ImageShareActivity.class, intent).setup();
        activity = controller.get();
    }


    @Test
    public void runnerTextsPhotoAndTheShareIntent() throws Exception {
        assertEquals("Anna Thomsen is running", activity.titleText.getText().toString());
        assertEquals("Bib 77 is out on the CPH Half course", activity.messageText.getText().toString());
        assertEquals("#CPHHalf", activity.tagText.getText().toString());
        assertEquals(View.VISIBLE, activity.messageContainer.getVisibility());
        // The download offer is captured now, because the no-image alert shown next becomes the
        // latest dialog.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.share_download_message), shadowOf(offer).getMessage().toString());

        // nothing to share before there is a photo
        activity.onShareButtonClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.share_alert_no_image), shadowOf(alert).getMessage().toString());

        // the runner's photo, downloaded, becomes the background
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download completes asynchronously, so waitFor polls until the bitmap is set.
        waitFor(() -> activity.shareBitmap != null);
        assertNotNull(activity.shareBitmap);

        activity.onShareButtonClick(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual share intent travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("CPHHalf", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the ending of the stream URI is checked, not its authority.
        assertTrue(image.toString(), image.toString().endsWith("/share_image.png"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedPhotoIsCroppedIntoTheSharedPicture() throws Exception {
        // Camera permission is granted first, because the test expects the click to start the
        // cropper for a result straight away.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onCameraButtonClick(null);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The cropper's options travel inside a bundle extra. fixAspectRatio with equal X and Y
        // means a square crop.
        CropImageOptions options = crop.getBundleExtra("CROP_IMAGE_EXTRA_BUNDLE").getParcelable("CROP_IMAGE_EXTRA_OPTIONS");
        assertTrue(options.fixAspectRatio);
        assertEquals(options.aspectRatioX, options.aspectRatioY);

        // the cropper lets the user pick a photo (a blue one), then crops it
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The cropper starts its own picker. The test answers it with a 300x200 JPEG filled with
        // BLUE.
        Intent pick = shadowOf(cropper).getNextStartedActivityForResult().intent;
        File photo = new File(activity.getCacheDir(), "picked.jpg");
        Bitmap blue = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        blue.eraseColor(BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            blue.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Returning the picked file and calling crop gives the cropper a result. That result is
        // then handed to the share activity as the answer to its crop request.
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        cropper.crop();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertNotNull(activity.shareBitmap);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.take_photo_layout).getVisibility());

        // the shared PNG is the frame: the photo under the overlay, the texts on it
        activity.onShareButtonClick(null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        // The shared PNG is read back from files/shared, the file the stream URI ends with.
        Bitmap shared = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "shared/share_image.png").getPath());
        View frame = activity.findViewById(R.id.shareFrame);
        assertEquals(frame.getWidth(), shared.getWidth());
        // A point a quarter across and a third down lies in the photo area. JPEG compression
        // shifts colours slightly, so near allows a tolerance.
        assertTrue(near(BLUE, shared.getPixel(shared.getWidth() / 4, shared.getHeight() / 3)));
        int textPixels = 0;
        // The scan covers a band as tall as the message container at the bottom of the frame,
        // where the texts are drawn. More than 50 near-white pixels there counts as text drawn on
        // the picture.
        for (int y = frame.getHeight() - activity.messageContainer.getHeight(); y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++) if (near(Color.WHITE, shared.getPixel(x, y))) textPixels++;
        assertTrue(textPixels > 50);
    }

    static final int BLUE = Color.rgb(30, 90, 200);

    /**
     * Compares red, green and blue separately and accepts a difference under 24 on each; alpha is
     * ignored. Example: BLUE (30, 90, 200) against (40, 100, 190) differs by 10 per channel and
     * matches, while (30, 90, 230) fails on the blue gap of 30.
     */
    static boolean near(int expected, int pixel) {
        return Math.abs(Color.red(expected) - Color.red(pixel)) < 24 && Math.abs(Color.green(expected) - Color.green(pixel)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(pixel)) < 24;
    }

    @Test
    public void editedTextsReachTheScreen() {
        activity.onMessageContainerClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is reached through the static activeDialog, and its first field starts out
        // holding the current title.
        EditTextDialogFragment dialog = EditTextDialogFragment.activeDialog;
        assertEquals("Anna Thomsen is running", dialog.editText1.getText().toString());
        dialog.editText1.setText("Go Anna!");
        dialog.editText2.setText("Halfway there");
        // The finish button copies the first field to the title and the second to the message.
        dialog.getDialog().findViewById(R.id.btn_finish).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Go Anna!", activity.titleText.getText().toString());
        assertEquals("Halfway there", activity.messageText.getText().toString());
    }

    @Test
    public void editedTextsReachTheScreenAfterARotation() {
        activity.onMessageContainerClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys the activity and builds a new one from saved state, and the field now
        // points at the new instance.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After the recreate the dialog is the restored fragment, found by its tag in the new
        // activity's fragment manager. Its finish button must write to the new activity's title.
        EditTextDialogFragment dialog = (EditTextDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EditTextDialogFragment");
        dialog.editText1.setText("Go Anna!");
        dialog.getDialog().findViewById(R.id.btn_finish).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Go Anna!", activity.titleText.getText().toString());
    }
}
