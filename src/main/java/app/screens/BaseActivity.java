/*
 * Supplies the app's screens with toolbar and title setup from the launching intent, alerts,
 * progress dialogs, toasts and Analytics reporting. Alerts go through showAlertMessage, which
 * posts to the main thread and, once state has been saved, parks the dialog in pendingDialog until
 * onResume shows it. stateSaved is set in onSaveInstanceState and cleared in onStart and onResume.
 * onResume also tracks the screen and, while the app settings flag a pending reset, shows a dialog
 * whose button runs ResetDialogListener. Static log helpers build fallback event names from an id
 * and an index.
 */
package app.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.ConnectionResult;

import app.feed.Item;
import app.feed.Stage;
import util.StringUtils;
import app.util.Analytics;
import util.RemoteConfig;

import dk.jaldedex.common.data.App;

import java.util.Map;

public class BaseActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * True between onSaveInstanceState and the next onStart or onResume; while true,
     * showAlertMessage stores its dialog in pendingDialog instead of showing it.
     */
    public boolean stateSaved;
    /**
     * Holds at most one deferred alert: a later deferred alert replaces an earlier one, and
     * onResume shows and clears it.
     */
    public AlertDialog.Builder pendingDialog;
    /**
     * Created lazily by showProgress, reused by later calls, and closed through
     * dismissProgressDelayed.
     */
    public ProgressDialog progressDialog;
    /**
     * Cache filled on the first getScreenName call.
     */
    public String screenName;
    /**
     * Set from the launching intent's title extra in setupLayout, possibly to null; setTitleText
     * does not update it, so setTitleIfEmpty only sees the intent title.
     */
    public String title;
    public boolean logInitialContent;
    public Toolbar toolbar;

    public BaseActivity() {
        this.stateSaved = false;
        // Read once per instance from remote config at construction.
        this.logInitialContent = RemoteConfig.getBoolean("BL_LOG_INITIAL_CONTENT");
    }

    /**
     * Logs under id with the name "<id>_<n>", e.g. id "menu" and n 2 give "menu_2".
     */
    public static void logIndexedEvent(String id, int n, String title) {
        Analytics.logEvent(id, String.format("%s_%d", id, n), title);
    }

    public static void logProgramEvent(String id, int n, Stage stage) {
        // Prefers the stage subtitle; an empty subtitle falls back to "<id>_<n>". The stage's date
        // text is logged as the title.
        String name = !StringUtils.isEmpty(stage.subtitle) ? stage.subtitle : String.format("%s_%d", id, n);
        String title = stage.dateText;
        Analytics.logEvent(id, name, title);
    }

    public static void logItemEvent(String id, int n, Item item) {
        // The item's globalId is the name when not empty, else "<id>_<n>"; the item title is
        // logged as the title.
        String name = !StringUtils.isEmpty(item.globalId) ? item.globalId : String.format("%s_%d", id, n);
        String title = item.title;
        Analytics.logEvent(id, name, title);
    }

    public static void logInfoItem(int n, int n2, Item item) {
        // The fallback name carries two indices, e.g. n 1 and n2 4 give "info_item_1_4".
        String name = !StringUtils.isEmpty(item.globalId) ? item.globalId : String.format("%s_%d_%d", "info_item", n, n2);
        String title = item.title;
        Analytics.logEvent("info_item", name, title);
    }

    public static void logIndexedEventSecondary(String id, int n, String title) {
        // Same name format as logIndexedEvent, but sent through the secondary analytics call.
        String name = String.format("%s_%d", id, n);
        Analytics.logEventSecondary(id, name, title);
    }

    public static void logBrowserEvent(String key, String title) {
        // "Browser" fills the first three screen fields; callers in this code pass a sanitized URL
        // as the key.
        Analytics.logScreen("Browser", "Browser", "Browser", key, title);
    }

    public void setupLayout(int layoutId) {
        setContentView(layoutId);
        // The layout may or may not contain a toolbar; both branches enable up navigation, which
        // onOptionsItemSelected handles by finishing.
        this.toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        androidx.appcompat.app.ActionBar actionBar;
        if (this.toolbar != null) {
            this.setSupportActionBar(this.toolbar);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
            actionBar = this.getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
        } else if ((actionBar = this.getSupportActionBar()) != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // The intent title is stored even when absent, so a subclass calling setTitleIfEmpty after
        // setupLayout falls back to a resource title.
        title = this.getIntent().getStringExtra("android.intent.extra.TITLE");
        if (title != null) {
            setTitleText(title);
        }
    }

    /**
     * n is a delay in milliseconds. Nothing happens when no dialog exists or it is not showing; n
     * of zero or less dismisses at once.
     */
    public final void dismissProgressDelayed(int n) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            if (n > 0) {
                // Handler() binds to the calling thread's looper, so a positive delay needs a
                // thread with a looper, normally the main thread.
                new Handler().postDelayed(new Runnable() {
                    public final void run() {
                        // Checked again because the dialog may have been closed during the delay.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }, (long)n);
            } else {
                this.progressDialog.dismiss();
            }
            return;
        }
    }

    public final View findViewByName(String name) {
        // getIdentifier returns 0 for an unknown name, which leads to the null result below.
        int n = this.getResources().getIdentifier(name, "id", this.getPackageName());
        if (n > 0) {
            return this.findViewById(n);
        }
        return null;
    }

    public final String simpleClassName() {
        final String name = this.getClass().getName();
        // Keeps the text after the last dot, e.g. "app.screens.PostListActivity" gives
        // "PostListActivity"; with no dot, lastIndexOf gives -1 and the whole name is kept.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public final String getScreenName() {
        // Computed once. A missing mapping falls back to the simple class name, which is cached
        // too, so the error is logged only once per instance.
        if (this.screenName == null) {
            final Class<?> c = this.getClass();
            String name = c.getName().substring(c.getName().lastIndexOf('.') + 1);
            final Map<String, String> screenNames = Analytics.screenNames;
            if (screenNames.containsKey(name)) {
                name = screenNames.get(name);
            } else {
                Log.e("FIRAnalytics", "No screen name defined for " + name);
            }
            this.screenName = name;
        }
        return this.screenName;
    }

    public final boolean isNetworkAvailable() {
        // "connectivity" names the connectivity system service; having no active network counts as
        // unavailable.
        NetworkInfo n = ((ConnectivityManager)this.getSystemService("connectivity")).getActiveNetworkInfo();
        return n != null && n.isConnected();
    }

    /**
     * The screen alerts may be shown on, null once it is finishing.
     */
    public BaseActivity getAlertHost() {
        return this.isFinishing() ? null : this;
    }

    /**
     * b only decides whether a failure is shown to the user; the result is false for any status
     * other than success either way.
     */
    public final boolean checkPlayServices(boolean b) {
        int n = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (n != ConnectionResult.SUCCESS) {
            if (b) {
                // Resolvable errors show the library's own error text; all others use the app's
                // unsupported-services strings.
                if (GoogleApiAvailability.getInstance().isUserResolvableError(n)) {
                    this.showAlertMessage(null, GoogleApiAvailability.getInstance().getErrorString(n), "google_api_error");
                } else {
                    this.showAlert(R.string.play_services_unsupported_title, R.string.play_services_unsupported_message, "google_play_services_unsupported_text");
                }
            }
            return false;
        }
        return true;
    }

    public void trackScreen() {
        // Called on every onResume; the class name goes in the second field and the rest are null.
        Analytics.logScreen(this.getScreenName(), this.simpleClassName(), null, null, null);
    }

    public final void setTitleIfEmpty(int n) {
        // Only takes effect when setupLayout found no intent title.
        if (StringUtils.isEmpty(this.title)) {
            this.setTitleText(this.getString(n));
        }
    }

    /**
     * A null title is ignored. Upper-casing depends on a boolean resource. The support action bar is preferred over
     * the platform action bar, and nothing changes when neither exists.
     */
    public final void setTitleText(String s) {
        String upperCase = s;
        if (s == null) {
            return;
        } else {
            if (this.getResources().getBoolean(R.bool.uppercase_titles)) {
                // toUpperCase uses the default locale.
                upperCase = upperCase.toUpperCase();
            }
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setTitle(upperCase);
                return;
            }
            if (this.getActionBar() != null) {
                this.getActionBar().setTitle(upperCase);
            }
            return;
        }
    }

    public final void showAlert(final int titleResId, final int messageResId, final String alertId) {
        // Resolves both string resources on the calling thread before delegating.
        this.showAlertMessage(this.getString(titleResId), this.getString(messageResId), alertId);
    }

    public final void showAlertMessage(final String alertTitle, final String message, final String alertId) {
        // Posting to the main looper lets callers on any thread use this; the dialog is built
        // later, when the runnable runs.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs rather than when it is posted, since the activity
                // may start finishing in between.
                if (!BaseActivity.this.isFinishing()) {
                    final android.app.AlertDialog.Builder builder;
                    // Each "[App]" in both texts is replaced by the app name. message must not be
                    // null because replace is called on it directly, while a null title stays
                    // null.
                    builder = new android.app.AlertDialog.Builder(BaseActivity.this, R.style.AlertDialogTheme);
                    // the title is optional; callers may pass null
                    builder.setMessage(message.replace("[App]", BaseActivity.this.getString(R.string.app_name))).setTitle(alertTitle != null ? alertTitle.replace("[App]", BaseActivity.this.getString(R.string.app_name)) : null).setPositiveButton(BaseActivity.this.getResources().getString(R.string.OK), null);
                    // After onSaveInstanceState the dialog is kept for onResume instead of being
                    // shown now.
                    if (BaseActivity.this.stateSaved) {
                        BaseActivity.this.pendingDialog = builder;
                    }
                    else {
                        builder.show();
                    }
                    // Analytics is sent whether the dialog was shown or deferred, but only for a
                    // non-empty alertId and only when the analytics flag checked here is on.
                    if (!StringUtils.isEmpty(alertId)) {
                        if (Analytics.isEnabled(128)) {
                            // The debug line reads "Alert: <current screen> -> app_dialog ->
                            // <alertId> (<title>)"; a null title is appended as "null".
                            final StringBuilder sb = new StringBuilder();
                            sb.append("Alert: ");
                            sb.append(Analytics.currentScreen);
                            sb.append(" -> app_dialog -> ");
                            sb.append(alertId);
                            sb.append(" (");
                            sb.append(alertTitle);
                            sb.append(")");
                            Log.d("FIRAnalytics", sb.toString());
                            final Bundle bundle = new Bundle();
                            bundle.putString("alert_type", "app_dialog");
                            bundle.putString("alert_id", Analytics.sanitize(alertId));
                            bundle.putString("alert_title", Analytics.sanitize(alertTitle));
                            Analytics.firebaseAnalytics.logEvent("alert", bundle);
                        }
                    }
                }
            }
        });
    }

    public final void showProgress(final String message) {
        // The first call builds the dialog with its fixed settings; later calls only change the
        // message.
        if (this.progressDialog == null) {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this);
            }
            else {
                this.progressDialog.dismiss();
            }
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setMessage((CharSequence)message);
            // Back cancels the dialog but touches outside it do not, and the window behind is not
            // dimmed.
            this.progressDialog.setCancelable(true);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        else {
            this.progressDialog.setMessage((CharSequence)message);
            // If the dialog is already visible, the new message is enough and show is skipped.
            if (this.progressDialog.isShowing()) {
                return;
            }
        }
        this.progressDialog.show();
    }

    /**
     * n is a string resource id and n2 is the duration passed on to Toast.makeText.
     */
    public final void showToast(final int n, final int n2) {
        this.showToastText(this.getResources().getString(n), n2);
    }

    public final void showToastText(final String s, final int n) {
        Toast.makeText(this.getApplicationContext(), (CharSequence)s, n).show();
    }

    @Override
    public void onBackPressed() {
        // Finishes with the same transition pair that the home button uses in
        // onOptionsItemSelected.
        this.finish();
        this.overridePendingTransition(2130772002, 2130772000);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        Log.d("DEBUG", "onCreate(" + this.getLocalClassName() + ")");
    }

    @Override
    public void onDestroy() {
        // Dismisses immediately rather than after a delay, before the activity is torn down.
        this.dismissProgressDelayed(0);
        super.onDestroy();
        Log.d("DEBUG", "onDestroy(" + this.getLocalClassName() + ")");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Only the home (up) button enabled in setupLayout is handled here, and it finishes this
        // screen; all other items go to the superclass.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        this.finish();
        this.overridePendingTransition(2130772002, 2130772000);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("DEBUG", "onPause(" + this.getLocalClassName() + ")");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.d("DEBUG", "onRestart(" + this.getLocalClassName() + ")");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("DEBUG", "onResume(" + this.getLocalClassName() + ")");
        // Runs on every resume, including returns from other screens.
        this.trackScreen();
        // Cleared before the pending dialog is shown, so alerts posted from now on appear at once.
        this.stateSaved = false;
        if (this.pendingDialog != null) {
            // The deferred dialog is shown once and then dropped.
            this.pendingDialog.show();
            this.pendingDialog = null;
        }
        // Shown on each resume for as long as the settings report a pending reset; its button runs
        // ResetDialogListener, which deletes the data directory and restarts the app.
        if (App.getSettings() != null && App.getSettings().resetPending) {
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setMessage(this.getString(R.string.reset_dialog_message)).setTitle(this.getString(R.string.reset_dialog_title)).setPositiveButton(this.getString(R.string.reset_dialog_button), new ResetDialogListener(this));
            builder.show();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // From here until onStart or onResume, alerts are deferred.
        this.stateSaved = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("DEBUG", "onStart(" + this.getLocalClassName() + ")");
        this.stateSaved = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("DEBUG", "onStop(" + this.getLocalClassName() + ")");
    }

    @Override
    public final void setTitle(int n) {
        // Routes resource titles through setTitleText so the upper-casing rule and the action bar
        // choice apply to them as well.
        this.setTitleText(this.getString(n));
    }
}
