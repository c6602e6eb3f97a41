/*
 * Drives the shared picture viewer and the app's batch-help picture screen under Robolectric,
 * checking that pictures load, save to the public Pictures directory and close on the right
 * gestures. Each test builds its activity from an intent and polls with waitUntil until a loading
 * indicator is gone. It then acts through clicks or synthetic touches built by press, and counts
 * saved files with savedPictures. TestSupport.endProcess runs after every test.
 */
package com.obdenia.beautybatch;

import static com.obdenia.beautybatch.TestSupport.toast;
import static com.obdenia.beautybatch.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obdenia.beautybatch.ui.BatchSearchActivity;
import com.obdenia.beautybatch.ui.WholePictureViewActivity;
import com.obdenia.core.ui.PictureViewerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * The picture viewer and the batch-number help picture, loaded from the stand-in picture host.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.endProcess();
    }

    /**
     * listFiles returns null when the Pictures directory does not exist or cannot be listed, and
     * that case counts as zero, so a test that has saved nothing sees 0.
     */
    static int savedPictures() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        return files == null ? 0 : files.length;
    }

    /** Touches the view for the given time, then lets its gestures settle. */
    static void press(View view, long ms) {
        // MotionEvent times are on the uptime clock; reusing the same down time on ACTION_UP ties
        // both events into one gesture whose length is the idled time.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advancing the main looper's clock lets time-based gesture detection fire while the
        // finger is down: 1000 ms passes the platform long-press timeout, while 50 ms ends as a
        // plain tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // The extra 500 ms after release lets delayed callbacks run before the caller checks the
        // result, such as a single-tap confirmation that waits out the double-tap window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void viewerShowsAndSavesPictures() {
        // The picture is a relative path that the viewer combines with the imageDomain extra, and
        // canDownload is set so the save control is offered.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureViewerActivity.class)
                .putExtra("pictures", new ArrayList<>(List.of("system/app/img/pihaoguize.png")))
                .putExtra("imageDomain", "https://assets.example")
                .putExtra("canDownload", true);
        PictureViewerActivity viewer = Robolectric.buildActivity(PictureViewerActivity.class, intent).setup().get();
        // After setup the ViewPager has the first page as child 0; that page holds its own photo
        // view and loading progress bar.
        View page = ((ViewPager) viewer.findViewById(com.obdenia.core.R.id.viewpager)).getChildAt(0);
        PhotoView photo = page.findViewById(com.obdenia.core.R.id.photoview);
        // Loading is asynchronous, so the drawable is only checked once the page's progress bar is
        // GONE.
        waitUntil(() -> page.findViewById(com.obdenia.core.R.id.progressbar_loading).getVisibility() == View.GONE);
        assertNotNull(photo.getDrawable());

        View save = viewer.findViewById(com.obdenia.core.R.id.iv_save_photo);
        assertEquals(View.VISIBLE, save.getVisibility());
        // Saving finishes in the background, so the test waits for the success toast before
        // expecting exactly one file.
        save.performClick();
        waitUntil(() -> "保存成功".equals(toast()));
        assertEquals(1, savedPictures());

        // A long press opens a dialog whose first item saves the picture again, so the count must
        // reach 2.
        press(photo, 1000);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitUntil(() -> savedPictures() == 2);

        press(photo, 50);
        assertTrue("a tap closes the viewer", viewer.isFinishing());
    }

    @Test
    public void failedSaveSaysSo() {
        // The full URL names a file the host does not have, and no imageDomain or canDownload
        // extras are given.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureViewerActivity.class)
                .putExtra("pictures", new ArrayList<>(List.of("https://assets.example/missing.png")));
        PictureViewerActivity viewer = Robolectric.buildActivity(PictureViewerActivity.class, intent).setup().get();
        View page = ((ViewPager) viewer.findViewById(com.obdenia.core.R.id.viewpager)).getChildAt(0);
        waitUntil(() -> page.findViewById(com.obdenia.core.R.id.progressbar_loading).getVisibility() == View.GONE);
        // Clearing toasts first keeps any toast from loading from satisfying the wait for the
        // failure text below.
        ShadowToast.reset();
        viewer.findViewById(com.obdenia.core.R.id.iv_save_photo).performClick();
        waitUntil(() -> "保存失败".equals(toast()));
        assertEquals(0, savedPictures());
    }

    @Test
    public void helpPictureLoads() {
        // Robolectric only records the activity the help icon starts, so the recorded intent is
        // used to build the picture screen by hand.
        BatchSearchActivity searchScreen = SearchTest.launch();
        searchScreen.findViewById(R.id.iv_batch_help).performClick();
        Intent help = shadowOf(searchScreen).getNextStartedActivity();
        WholePictureViewActivity picture = Robolectric.buildActivity(WholePictureViewActivity.class, help).setup().get();
        waitUntil(() -> picture.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertNotNull(((ImageView) picture.findViewById(R.id.iv_picture)).getDrawable());

        Toolbar toolbar = picture.findViewById(R.id.toolbar);
        // The toolbar's navigation icon is an ImageButton child, and clicking every ImageButton
        // found is expected to finish the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue("the back icon closes the screen", picture.isFinishing());
    }
}
