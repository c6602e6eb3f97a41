/*
 * Boots the app as its manifest declares under Robolectric with native graphics. It waits until
 * the clock is synchronized and outstanding requests have finished, then prints every visible text
 * on the launcher screen and saves a 1080 by 1920 PNG screenshot. printTexts walks the view tree
 * depth first, printing each TextView's text, or its hint in brackets when the text is empty. The
 * process is ended at the end of the method itself, since the class has no @After hook.
 */
package com.obdenia.beautybatch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdenia.core.helper.TimeSychronizeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start with Robolectric as its host (./start): the application and the launcher
 * activity from the manifest, its first requests answered by the stand-ins; prints what the screen
 * shows and writes a screenshot. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is resolved by name from the manifest's launch intent, so whichever
        // activity is declared there gets started.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TestSupport.waitUntil(() -> TimeSychronizeHelper.getInstance().isSynchronized());
        TestSupport.awaitRequests();

        View screen = activity.getWindow().getDecorView();
        // Nothing has sized the window, so the decor view is measured and laid out at the bitmap's
        // 1080 by 1920 px before it is drawn.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        System.out.println("== " + app.getClass().getName() + " started " + launcher.getName());
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates target/start when it
        // is missing.
        File png = new File("target/start/screen.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
        TestSupport.endProcess();
    }

    static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text prints the hint in brackets, and a missing hint prints as [null].
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so texts print in the order of the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
