/*
 * Builds a square share card from a photo, a heading, a message and a tag, and hands it to the
 * system share chooser. onCreate parses share_data.xml into ContentParser.content, takes the stage
 * whose order equals shareType, and fills the texts from one of its first two rows, either through
 * the participant's template or through the countdown placeholders. The camera button asks for
 * CAMERA permission if needed and starts a fixed 1:1 crop. onActivityResult decodes the cropped
 * file into shareBitmap and shows it as the background. Sharing needs both shareBitmap and
 * shareItem, and writes either a render of the frame or the default image to share_image.png
 * before opening the chooser.
 */
package dk.jaldedex.common.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageView;

import dk.jaldedex.common.R;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.widget.AutoResizeTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageOptions;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.screens.NoOpClickListener;
import app.screens.SendImageClickListener;
import app.screens.ThemedActivity;

import app.feed.AppConfig;
import app.feed.ContentParser;
import app.feed.Day;
import app.feed.ImageLoader;
import app.feed.Item;
import app.feed.Result;
import app.feed.Section;
import app.feed.Stage;

import util.StringUtils;

import app.util.Analytics;
import util.HttpClient;
import util.RemoteConfig;
import util.TimeUtils;

import formats.Units;

/**
 * Gets the edited heading and message back from EditTextDialogFragment through
 * onEditTextDialogCallback.
 */
public class ImageShareActivity extends ThemedActivity implements EditTextDialogFragment.EditTextDialogCallback {
    /**
     * Participant passed in the start intent; when non-null it forces shareType 100, and its
     * formatTemplate fills the texts and the shared extra text.
     */
    public Result participant;
    /**
     * Row taken from the matched stage's first session; stays null when no stage matches or
     * parsing fails, which keeps the message block hidden and makes the share button show the
     * error alert.
     */
    public Item shareItem = null;
    /**
     * Decoded cropped photo; null until a crop succeeds, and the share button refuses to share
     * while it is null.
     */
    public Bitmap shareBitmap;
    /**
     * Compared with each Stage.order to choose the share template; read from the start intent with
     * a default of 0.
     */
    public int shareType = 0;
    public ImageView backgroundImage;
    public ImageView overlayImage;
    public AutoResizeTextView titleText;
    public AutoResizeTextView messageText;
    public TextView tagText;
    public View messageContainer;

    //================================================
    // Lifecycle methods
    //================================================

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLayout(R.layout.activity_image_share);
        setTitleIfEmpty(R.string.app_title_share);

        backgroundImage = findViewById(R.id.photo_background);
        overlayImage = findViewById(R.id.photo_overlay);
        titleText = findViewById(R.id.shareTextHeading);
        messageText = findViewById(R.id.shareTextView);
        tagText = findViewById(R.id.shareTextTag);

        titleText.setMinTextSize(getResources().getDimension(R.dimen.text_size_medium));
        messageText.setMinTextSize(getResources().getDimension(R.dimen.text_size_small));
        titleText.setAddEllipsis(false);
        messageText.setAddEllipsis(false);

        // Looked up by resource name rather than by id; both visibility updates use this view.
        messageContainer = findViewByName("shareMessageContainer");

        try {
            // Lookup information about the type of share we want to have
            Intent startIntent = getIntent();
            shareType = startIntent.getIntExtra("dk.jaldedex.extra_share_type", 0);
            participant = startIntent.getParcelableExtra("dk.jaldedex.extra_participant_data");

            // A participant overrides any share type given in the intent.
            if (participant != null) {
                shareType = 100;
            }

            // Obtain the stage for the requested share type
            XMLReader xr = javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // Keep external entities out of the parsed data
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // ContentParser leaves its result in the static ContentParser.content, which is read
            // right after parsing.
            ContentParser handler = new ContentParser();
            xr.setContentHandler(handler);

            // A share_data.xml supplied through AppConfig takes precedence; a null stream falls
            // back to the bundled raw resource.
            BufferedInputStream bis = AppConfig.openFile(this, "share_data.xml");

            if (bis != null) {
                xr.parse(new InputSource(bis));
            } else {
                xr.parse(new InputSource(getResources().openRawResource(R.raw.share_data)));
            }

            Day sch = ContentParser.content.findEntry(getString(R.string.schedule_id));
            Section share_items = null;
            // Only the first stage with a matching order is used, and only the rows of its first
            // session.
            for (Object entry : sch.stages) {
                Stage stage = (Stage) entry;
                if (stage.order == shareType) {
                    share_items = stage.getSession(0);
                    break;
                }
            }

            // Take either first or second item in [share_data.xml]
            if (share_items != null) {
                if (shareType == 100) {
                    // Participants with status 3 use the second template
                    if (participant.timing.getStatus() == 3) {
                        shareItem = share_items.getRow(1);
                    } else {
                        shareItem = share_items.getRow(0);
                    }

                    titleText.setText(participant.formatTemplate(shareItem.title));
                    messageText.setText(participant.formatTemplate(shareItem.details));
                } else {
                    // Same remaining-time computation as formatCountdown, in milliseconds; it
                    // stays 0 when no start time is set, which selects the second row.
                    long delta = 0;
                    if (App.getInstance().startTimeDate != null) {
                        delta = TimeUtils.secondsUntil(App.getInstance().startTimeDate) * 1000L;
                    }

                    // While the countdown is running use the first message, the second otherwise
                    if (delta > 0) {
                        shareItem = share_items.getRow(0);
                    } else {
                        shareItem = share_items.getRow(1);
                    }

                    titleText.setText(formatCountdown(shareItem.title));
                    messageText.setText(formatCountdown(shareItem.details));
                }

                // Update tag in view
                if (tagText != null) {
                    // The tag view's own layout text serves as the template, and its "[TAG]" is
                    // replaced with the item's extra field.
                    String tagTemplate = tagText.getText().toString();
                    tagTemplate = tagTemplate.replace("[TAG]", shareItem.extra);
                    tagText.setText(tagTemplate);
                }
            } else {
                // With no matching stage both texts are cleared and shareItem stays null.
                titleText.setText("");
                messageText.setText("");
            }

            // Show or hide message block
            if (shareItem == null || StringUtils.isEmpty(shareItem.getHeading())) {
                // Visibility follows the item's heading, not the texts set above; INVISIBLE keeps
                // the block's space in the layout.
                messageContainer.setVisibility(View.INVISIBLE);
            } else {
                messageContainer.setVisibility(View.VISIBLE);
            }
        } catch (Exception exception) {
            // Any parse or lookup failure is only printed, and the rest of onCreate still runs
            // with whatever was set before the failure.
            System.out.println(exception);
        }

        // Update size of the view
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        View shareContainer = findViewById(R.id.shareFrame);
        // Width matches the parent and height is set to the screen width in pixels, so on a
        // portrait screen the frame is square, like the 1:1 crop.
        shareContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, metrics.widthPixels));

        // Offer the participant's photo when one is available
        if (participant != null && participant.photoUrl.length() > 0) {
            // OK hands the activity to SendImageClickListener; cancel does nothing.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.ThemedAlertDialog);
            alertBuilder
                    .setMessage(getString(R.string.share_download_message))
                    .setTitle(getString(R.string.share_download_title))
                    .setPositiveButton(getString(R.string.ui_button_ok), new SendImageClickListener(this))
                    .setNegativeButton(getString(R.string.ui_button_cancel), new NoOpClickListener());
            alertBuilder.show();
        }

        // The frame starts with the default image until a photo has been cropped.
        showBackground(null);

        // Load a remote background when one is configured
        String backurl = RemoteConfig.getString("BL_SHARE_BACK");
        // Only values starting with "http" are loaded; any other value keeps the image already
        // set.
        if (backurl.startsWith("http")) {
            new ImageLoader(R.drawable.noimage, backgroundImage.getWidth(), backgroundImage.getHeight()).displayImage(backurl, 0, backgroundImage);
        }

        // Update the overlay as well
        String overlayurl = RemoteConfig.getString("BL_SHARE_OVERLAY");
        if (overlayurl.startsWith("http")) {
            new ImageLoader(R.drawable.share_overlay, overlayImage.getWidth(), overlayImage.getHeight()).displayImage(overlayurl, 0, overlayImage);
        }
    }

    //================================================
    // Internal helper methods
    //================================================

    /**
     * Replaces [CDAYS] and other placeholders in the provided text with the actual countdown times.
     * <p/>
     * This makes use of the [startTimeDate] for the remaining time.
     *
     * @param inputText The text that contains the placeholders
     * @return Text with the placeholders replaces or unchanged if the current time is after the
     * start.
     */
    public static String formatCountdown(String inputText) {
        long delta = 0;
        if (App.getInstance().startTimeDate != null) {
            delta = TimeUtils.secondsUntil(App.getInstance().startTimeDate) * 1000L;
        }

        // When the start has passed or no start time is set, delta is 0 or below and the text
        // comes back unchanged, placeholders included.
        if (delta > 0) {
            // Milliseconds per day. For example, delta 90,061,000 gives days 1, remainder
            // 3,661,000, hours 1, min 1 and sec 1, and each placeholder gets the plain number
            // without padding.
            long dayDelta = 24 * 60 * 60 * 1000;
            long days = delta / dayDelta;
            long hourDelta = delta % dayDelta;
            long hours = hourDelta / (60 * 60 * 1000);
            long min = (hourDelta % (60 * 60 * 1000)) / (60 * 1000);
            // The remainder of hourDelta by one minute equals that of delta, because a day is a
            // whole number of minutes.
            long sec = (hourDelta % (60 * 1000)) / (1000);
            inputText = inputText.replace("[CDAYS]", String.format("%d", days));
            inputText = inputText.replace("[CHOURS]", String.format("%d", hours));
            inputText = inputText.replace("[CMIN]", String.format("%d", min));
            inputText = inputText.replace("[CSEC]", String.format("%d", sec));
        }

        return inputText;
    }

    /**
     * Applies the edited heading and message to the overlay texts and updates the visibility of
     * the message block.
     */
    @Override
    public final void onEditTextDialogCallback(String heading, String message) {
        // Apply scaled sizes
        titleText.setTextSize(Units.pxToSp((int) this.getResources().getDimension(R.dimen.text_size_large)));
        messageText.setTextSize(Units.pxToSp((int) this.getResources().getDimension(R.dimen.text_size_normal)));

        // The dialog's texts replace the template texts as they are; the visibility below still
        // follows shareItem's heading.
        titleText.setText(heading);
        messageText.setText(message);

        // Show or hide message block
        if (shareItem == null || StringUtils.isEmpty(shareItem.getHeading())) {
            messageContainer.setVisibility(View.INVISIBLE);
        } else {
            messageContainer.setVisibility(View.VISIBLE);
        }

        Analytics.logEvent("photobooth_edit_message", "photobooth_edit_message_ok", getString(R.string.ui_button_ok));
    }

    /**
     * Given a photo, shows it and hides the take-photo prompt; given null, restores the default
     * drawable and leaves the prompt's visibility unchanged.
     */
    public final void showBackground(Bitmap background) {

        // Show the taken photo
        if (background != null) {
            backgroundImage.setImageBitmap(background);

            // Hide the take-photo view
            View takePhotoView = findViewById(R.id.take_photo_layout);
            takePhotoView.setVisibility(View.INVISIBLE);
        }
        // Show the default background
        else {
            backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.noimage));
        }
    }

    //================================================
    // Button click handlers
    //================================================

    public void onMessageContainerClick(View view) {
        // Find the texts that we are currently displaying
        TextView currentTitle = findViewById(R.id.shareTextHeading);
        TextView currentMessage = findViewById(R.id.shareTextView);

        // Setup fragment
        if (messageText.getVisibility() == View.VISIBLE) {
            // While the message is visible, the dialog edits both the heading and the message.
            EditTextDialogFragment.show(
                    getSupportFragmentManager(),
                    getString(R.string.share_button_edit),
                    getString(R.string.share_dialog_top),
                    currentTitle.getText().toString(),
                    getString(R.string.share_dialog_message),
                    currentMessage.getText().toString(),
                    this);
        } else {
            // While the message is hidden, only the heading is offered, and the message label and
            // text are passed as null.
            EditTextDialogFragment.show(
                    getSupportFragmentManager(),
                    getString(R.string.share_button_edit),
                    getString(R.string.share_dialog_top),
                    currentTitle.getText().toString(),
                    null,
                    null,
                    this);
        }
    }

    /**
     * Without CAMERA permission it only requests it with code 2011, and onRequestPermissionsResult
     * then starts the same crop. With permission it opens CropImageActivity with request code 203,
     * which onActivityResult handles.
     */
    public void onCameraButtonClick(View view) {
        Analytics.logEvent("photobooth_camera", "photobooth_camera", "Camera");

        // Check permissions
        int checkPermissionResult = checkSelfPermission(Manifest.permission.CAMERA);
        if (checkPermissionResult != PackageManager.PERMISSION_GRANTED) {
            // Ask for permission and finish
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 2011);
            return;
        }

        // Fixed 1:1 ratio with no initial padding and guidelines on, to match the square share
        // frame.
        CropImageOptions options = new CropImageOptions();
        options.initialCropWindowPaddingRatio = 0;
        options.guidelines = CropImageView.Guidelines.ON;
        options.aspectRatioX = 1;
        options.aspectRatioY = 1;
        options.fixAspectRatio = true;

        Intent intent = new Intent();
        intent.setClass(this, CropImageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", null);
        bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", options);
        intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
        startActivityForResult(intent, 203);
    }

    /**
     * Three outcomes: an alert when no photo has been cropped, the share chooser when a template
     * item exists, and a generic error alert otherwise.
     */
    public void onShareButtonClick(View view) {
        if (shareBitmap == null) {
            this.showAlert(R.string.share_alert_no_image_title, R.string.share_alert_no_image, "share_no_image");
        } else if (shareItem != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Build image with background and overlay
            Bitmap shareImageBitmap = null;

            // Share a screenshot of the share frame
            if (shareItem.thumb.equalsIgnoreCase("screenshot")) {
                // Map a capturable view to a bitmap
                View imageView = findViewById(R.id.shareFrame);
                // The bitmap takes the frame's current laid-out size, and draw() paints the frame
                // and its child views into it, so the shared image matches what is on screen.
                shareImageBitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(shareImageBitmap);
                imageView.draw(canvas);
            }
            // Otherwise share the default image
            else {
                // Any other thumb value shares the bundled default image instead of the frame.
                shareImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
            }

            // Store the file on disk
            String shareImagePath = "share_image.png";
            // Saved under a fixed name, so each share overwrites the previous file; HttpClient
            // supplies both the save and the matching URI.
            HttpClient.saveBitmap(shareImageBitmap, shareImagePath, Bitmap.CompressFormat.PNG);
            Uri imageUri = HttpClient.getFileUri(shareImagePath);
            shareIntent.setType("image/png");
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);

            // Configure the info that we want to pass on as well
            if (shareItem.details.length() > 0) {
                // Added only when the item has details; the text is the item's extra field, run
                // through the participant's template when there is a participant.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, participant != null ? participant.formatTemplate(shareItem.extra) : shareItem.extra);
            }

            // Create chooser intent
            Intent chooserIntent = Intent.createChooser(shareIntent, getResources().getText(R.string.app_title_share));

            // Take care about permission
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // Read and write URI permission is granted to the package of each activity the package
            // manager resolves for the chooser intent.
            for (ResolveInfo resolveInfo : resInfoList) {
                grantUriPermission(resolveInfo.activityInfo.packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // Show the sharing dialog
            startActivity(chooserIntent);

            Analytics.logEvent("photobooth_share", "photobooth_share", getString(R.string.share_tracking_other));

        } else {
            showAlert(R.string.app_unknown_error_title, R.string.app_unknown_error_alert, "app_unknown_error_alert");
        }
    }

    //================================================
    // Option menu handling
    //================================================

    /**
     * Routes the action bar items to the button click methods.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Both handlers get a null view, which neither of them reads; the item is still passed on
        // to the superclass.
        if (item.getItemId() == R.id.action_share) {
            onShareButtonClick(null);
        } else if (item.getItemId() == R.id.action_camera) {
            onCameraButtonClick(null);
        }
        return super.onOptionsItemSelected(item);
    }

    //================================================
    // Callback methods
    //================================================

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // handle result of crop image activity
        if (requestCode == 203) {
            // Request code 203 matches both crop launches; a null intent is ignored.
            if (intent != null) {
                CropImageView.CropResult result = (CropImage.ActivityResult) intent.getParcelableExtra("CROP_IMAGE_EXTRA_RESULT");
                // Only a successful result is used; any other outcome keeps the previous
                // shareBitmap and background.
                if (result != null && resultCode == RESULT_OK) {
                    Uri uri = result.getUriContent();

                    // Find the right full local path
                    String shareImagePath = null;
                    if (uri != null && uri.getPath() != null && uri.getPath().startsWith("file://")) {
                        shareImagePath = uri.getPath();
                    } else if (uri != null) {
                        // Create a file before using the content scheme uri
                        String type = getContentResolver().getType(uri);
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        String ext = mime.getExtensionFromMimeType(type);
                        // The extension comes from the MIME type, so image/jpeg gives
                        // temp_file.jpg and an unknown type gives a bare temp_file. The fixed name
                        // means each crop overwrites the previous copy.
                        String localPath = "temp_file" + (ext != null ? "." + ext : "");
                        File file = new File(getCacheDir(), localPath);
                        try {
                            file.createNewFile();

                            FileOutputStream fos = null;
                            InputStream is = null;
                            try {
                                fos = new FileOutputStream(file);
                                is = getContentResolver().openInputStream(uri);
                                if (is != null) {
                                    // Copies in 8 KB chunks until read returns zero or less.
                                    byte[] buffer = new byte[8192];
                                    int bytesCount = 0;
                                    while ((bytesCount = is.read(buffer)) > 0) {
                                        fos.write(buffer, 0, bytesCount);
                                    }
                                }
                                fos.flush();
                            } catch (Exception e) {
                                // Copy failures are only printed; the path is still set, and
                                // decoding a partial or empty file gives a null bitmap.
                                e.printStackTrace();
                            } finally {
                                if (is != null) is.close();
                                if (fos != null) fos.close();
                            }

                            shareImagePath = file.getPath();
                        } catch (IOException e) {
                            // Failures while creating or closing the file are rethrown as an
                            // unchecked exception.
                            throw new RuntimeException(e);
                        }
                    }

                    // An undecodable file yields null, which showBackground turns into the default
                    // image and which keeps the share button refusing to share.
                    shareBitmap = BitmapFactory.decodeFile(shareImagePath);
                    showBackground(shareBitmap);

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Object error = result.getError();
                }
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only the camera request made in onCameraButtonClick. A grant starts the same
        // square crop with request code 203; a denial shows the restricted alert.
        if (requestCode == 2011) {
            // Only the first result is checked because a single permission was requested; an empty
            // array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImageOptions options = new CropImageOptions();
                options.initialCropWindowPaddingRatio = 0;
                options.guidelines = CropImageView.Guidelines.ON;
                options.aspectRatioX = 1;
                options.aspectRatioY = 1;
                options.fixAspectRatio = true;

                Intent intent = new Intent();
                intent.setClass(this, CropImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", null);
                bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", options);
                intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
                startActivityForResult(intent, 203);
            } else {
                showAlert(R.string.permission_restricted_title, R.string.permission_restricted_message, "share_camera_restricted");
            }
        }
    }

}
