/*
 * Runs the Screen test through JUnitCore from a plain main method: it launches the app with follow
 * on, taps each comma-separated entry of the taps property, prints every shown non-empty TextView
 * and saves the top window as target/screen.png. Failure traces go to stderr and decide the exit
 * code.
 */
package ru.ralretec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: mvn -q test-compile exec:java [-Dtaps=open_settings,Apps]
 * Starts MainActivity under Robolectric, taps the given views (id names or texts) in order,
 * runs the services and activities the app starts, prints the visible texts of the top window
 * and writes target/screen.png.
 */
public class StartApp {
    public static void main(String[] args) {
        // Set before JUnitCore loads the Robolectric runner, which reads it when it starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Screen.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Robolectric leaves a non-daemon thread that exec:java would wait for.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics lets root.draw paint real pixels into the bitmap; the qualifiers fix a 400
     * by 780 dp screen so every run gives the same size.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h780dp")
    public static class Screen {
        @Test
        public void show() throws Exception {
            // Set before launch so every tap, and every pass after it, also runs started services
            // and activities.
            AppDriver.follow = true;
            AppDriver.launch();
            String taps = System.getProperty("taps", "");
            // An unset property yields one empty entry, skipped as blank; entries are trimmed, so
            // open_settings, Apps also works.
            for (String tap : taps.split(",")) {
                if (tap.isBlank()) continue;
                AppDriver.tap(tap.trim());
                // 40 steps of 50 ms give each tap two seconds of real and looper time, settling
                // after every step.
                for (int i = 0; i < 40; i++) AppDriver.pass(50);
            }
            View root = AppDriver.topWindow();
            printTexts(root);
            // Takes the root's laid-out size, which must be above zero for createBitmap.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        }

        private static void printTexts(View view) {
            if (!view.isShown()) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                // A view without an id prints nothing after #.
                String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
                System.out.println(view.getClass().getSimpleName() + "#" + id + ": " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
            }
        }
    }
}
