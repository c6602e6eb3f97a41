/*
 * Robolectric smoke test: a launch through the app's launcher intent must open the batch search
 * screen with its brand, batch-number, search and help views shown. The start must also set the
 * global context and analytics, and a later start must report the startup time the first one
 * stored.
 */
package com.obdenia.beautybatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.obdenia.beautybatch.ui.BatchSearchActivity;
import com.obdenia.core.GlobalInfo;
import com.umeng.commonsdk.UMConfigure;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.endProcess();
    }

    @Test
    public void launcherOpensSearchScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BeautyBatchApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        BatchSearchActivity activity = Robolectric.buildActivity(BatchSearchActivity.class, launch).setup().get();
        for (int id : new int[]{R.id.tv_choose_brand, R.id.et_batch, R.id.tv_commit_search, R.id.iv_batch_help}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertNotNull(activity.findViewById(R.id.tv_history));
        assertEquals(app, GlobalInfo.getInstance().getContext());
        assertTrue("analytics initialised", UMConfigure.getInitStatus());

        String started = GlobalInfo.getSharePreference(app, "LAST_APP_STARTUP_TIME");
        assertEquals("the first start has no earlier one", 0, GlobalInfo.getInstance().getLastAppStartupTime());
        // Dropping the singletons and calling onCreate again acts as a second launch that reads
        // the same stored preferences, so the earlier startup time read above must come back.
        TestSupport.endProcess();
        app.onCreate();
        assertEquals("the next start reports the last one", Long.parseLong(started), GlobalInfo.getInstance().getLastAppStartupTime());
    }
}
