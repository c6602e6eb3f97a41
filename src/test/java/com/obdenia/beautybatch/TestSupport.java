package com.obdenia.beautybatch;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Waits for answers of the stand-in server, and gives each test a fresh process: the app's
 * singletons outlive a Robolectric test, so they are dropped after it.
 */
public final class TestSupport {

    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("timed out waiting");
    }

    /** The text of the last toast that ToastUtils showed. */
    public static String toast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) {
            return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        }
        return ((android.widget.TextView) toast.getView().findViewById(com.obdenia.core.R.id.tv_common_toast_normal)).getText().toString();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until every request the app sent has been answered and delivered. */
    public static void awaitRequests() throws Exception {
        Object requests = field(com.obdenia.core.http.HttpRequestHelper.class, "mRequestQueue").get(null);
        if (requests != null) {
            java.util.Set<?> current = (java.util.Set<?>) field(com.android.volley.RequestQueue.class, "mCurrentRequests").get(requests);
            waitUntil(current::isEmpty);
        }
    }

    /** Ends the app's "process": its request queue and singletons. */
    public static void endProcess() throws Exception {
        Field queue = field(com.obdenia.core.http.HttpRequestHelper.class, "mRequestQueue");
        com.android.volley.RequestQueue requests = (com.android.volley.RequestQueue) queue.get(null);
        if (requests != null) {
            // stopping interrupts the requests in flight, and an interrupted host lookup fails for
            // a while after: let them end first
            awaitRequests();
            requests.stop();
        }
        queue.set(null, null);
        field(com.obdenia.core.http.CookieHelper.class, "mInstance").set(null, null);
        field(com.obdenia.core.helper.TimeSychronizeHelper.class, "mInstance").set(null, null);
        field(com.obdenia.core.GlobalInfo.class, "mInstance").set(null, null);
        // FileProvider keeps each authority's roots, which lie in the test's own data dir
        ((java.util.Map<?, ?>) field(android.support.v4.content.FileProvider.class, "sCache").get(null)).clear();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
