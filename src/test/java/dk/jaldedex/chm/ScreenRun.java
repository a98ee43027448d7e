/*
 * Starts one activity under Robolectric from system properties and lets its main looper run for a
 * settle time. It then prints the texts the user would see to standard output and draws the decor
 * view into a PNG. run builds the Intent and launches the activity. collect walks the view tree
 * depth first and appends each visible, non-empty text. The fixed qualifiers give every run the
 * same 360x640 dp xhdpi screen, and native graphics mode makes draw produce real pixels.
 */
package dk.jaldedex.chm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The run command (README), not a test: Robolectric is the app's host here. It starts the app
 * (CHMApp from the manifest) and a screen (-Dscreen, default MainActivity) with the extras of
 * -Dextras in am start's form ("--es key text --ei key 3 --ez key true"), lets the loaders and the
 * main looper settle, prints the screen's visible texts in order and writes target/screen.png.
 * Left out of the test run by surefire's excludes; run with -Dtest=ScreenRun.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenRun {

    @Test
    public void run() throws Exception {
        String screen = System.getProperty("screen", "dk.jaldedex.chm.MainActivity");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(screen));
        // Extras are read as triples of flag, key and value, and a trailing pair or single word is
        // ignored. An empty property splits into one empty word, so the loop does not run.
        // Example: "--ei count 3 --es label x" puts the int 3 and the string "x".
        String[] words = System.getProperty("extras", "").trim().split("\\s+");
        for (int i = 0; i + 2 < words.length; i += 3) {
            switch (words[i]) {
                case "--ei": intent.putExtra(words[i + 1], Integer.parseInt(words[i + 2])); break;
                case "--ez": intent.putExtra(words[i + 1], Boolean.parseBoolean(words[i + 2])); break;
                // Any flag other than --ei or --ez, --es included, stores the value as a String.
                default: intent.putExtra(words[i + 1], words[i + 2]);
            }
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(screen), intent).setup().get();
        // The settle time is real time in milliseconds from -Dsettle, 3000 by default. Each idle
        // drains the paused main looper, and the sleeps give background loaders time to post their
        // results.
        long until = System.currentTimeMillis() + Long.getLong("settle", 3000);
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("---- " + screen + " ----\n" + texts + "----");
        // createBitmap needs a laid-out root with non-zero width and height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static void collect(View view, StringBuilder texts) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole, texts included.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
