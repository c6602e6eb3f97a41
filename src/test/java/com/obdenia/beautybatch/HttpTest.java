package com.obdenia.beautybatch;

import static com.obdenia.beautybatch.TestSupport.toast;
import static com.obdenia.beautybatch.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obdenia.core.GlobalInfo;
import com.obdenia.core.helper.TimeSychronizeHelper;
import com.obdenia.core.http.BaseResponseListener;
import com.obdenia.core.http.CookieHelper;
import com.obdenia.core.http.HttpRequestHelper;
import com.obdenia.core.widget.LoadingDataView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The request helper, session cookie, server time and loading views, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestSupport.endProcess();
    }

    /** Delivers the data of a 1200 answer, or the failing apiCode. */
    static class Answer extends BaseResponseListener {
        final AtomicReference<JSONObject> data = new AtomicReference<>();
        volatile int error;

        @Override
        public void onDataDelivery(JSONObject d) {
            data.set(d);
        }

        @Override
        public void onError(int code) {
            error = code;
        }

        JSONObject await() {
            waitUntil(() -> data.get() != null || error != 0);
            assertEquals("apiCode", 0, error);
            return data.get();
        }
    }

    static JSONObject post(Context context, String url, JSONObject body) {
        Answer answer = new Answer();
        HttpRequestHelper.request(new HttpRequestHelper.Builder(context, url).method(Request.Method.POST).data(body).response(answer));
        return answer.await();
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void signedRequestsWithLoadingDialog() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDataView loading = new LoadingDataView(activity);
        Answer answer = new Answer();
        HttpRequestHelper.request(new HttpRequestHelper.Builder(activity, "/lot/queryHistory").method(Request.Method.POST).dialog(loading).response(answer));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue("the stand-in checks Request-Sign and Request-Time", answer.await().has("list"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        TextView target = new TextView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(target);
        LoadingDataView.EmbeddedLoadingView overlay = new LoadingDataView.EmbeddedLoadingView(activity);
        overlay.setTarget(target);
        AtomicReference<String> text = new AtomicReference<>();
        HttpRequestHelper.requestString(new HttpRequestHelper.Builder(activity, "time").dialog(overlay).responseString(text::set));
        assertTrue(overlay.isShown());
        waitUntil(() -> text.get() != null);
        assertEquals(1200, new JSONObject(text.get()).getInt("apiCode"));
        assertFalse("the overlay is taken away on the main thread", overlay.isShown());

        AtomicReference<JSONObject> sync = new AtomicReference<>();
        Thread worker = new Thread(() -> sync.set(HttpRequestHelper.requestSync(new HttpRequestHelper.Builder(app, "categoryV2"))));
        worker.start();
        waitUntil(() -> sync.get() != null);
        assertTrue(sync.get().getJSONObject("data").getJSONObject("result").has("A"));
    }

    @Test
    public void getCacheAndOfflineBranch() throws Exception {
        Answer first = new Answer();
        assertNull("nothing cached yet", HttpRequestHelper.request(new HttpRequestHelper.Builder(app, "categoryV2").cache(60).response(first)));
        first.await();
        Answer second = new Answer();
        JSONObject cached = HttpRequestHelper.request(new HttpRequestHelper.Builder(app, "categoryV2").cache(60).response(second));
        assertEquals(1200, cached.getInt("apiCode"));

        setOnline(false);
        AtomicReference<VolleyError> failed = new AtomicReference<>();
        assertNull(HttpRequestHelper.request(new HttpRequestHelper.Builder(app, "categoryV2").cache(60).error(failed::set)));
        assertTrue(failed.get() instanceof NetworkError);
        assertNotNull("forceCache answers from the cache", HttpRequestHelper.request(new HttpRequestHelper.Builder(app, "categoryV2").cache(60).forceCache(true)));
        assertEquals("网络错误", toast());
        failed.set(null);
        assertNull(HttpRequestHelper.request(new HttpRequestHelper.Builder(app, "time").error(failed::set)));
        assertTrue(failed.get() instanceof NetworkError);
    }

    @Test
    public void multipartUpload() throws Exception {
        File cache = app.getCacheDir();
        File one = new File(cache, "one.txt");
        File two = new File(cache, "two.txt");
        Files.writeString(one.toPath(), "first file");
        Files.writeString(two.toPath(), "second file");
        JSONObject fields = new JSONObject().put("feedbackType", "multipart").put("contact", "upload@example").put("feedbackContent", "两个文件").put("pictures", "");
        Answer answer = new Answer();
        HttpRequestHelper.uploadImage(new HttpRequestHelper.Builder(app, "feedback").data(fields).files(List.of("a", "b"), List.of(one, two)).response(answer));
        assertEquals(0, answer.await().length());

        List<String> stored = Files.readAllLines(new File("stubs/work/feedback.jsonl").toPath(), StandardCharsets.UTF_8);
        JSONObject last = new JSONObject(stored.get(stored.size() - 1));
        assertEquals("两个文件", last.getString("feedbackContent"));
        String[] files = last.getString("files").split(";");
        assertEquals("second file", Files.readString(new File("stubs/work/uploads/" + files[1]).toPath()));
        assertTrue(files[0].endsWith("-one.txt"));
    }

    @Test
    public void sessionKeptAcrossRestart() throws Exception {
        waitUntil(() -> !CookieHelper.getInstance().getSessionId().isEmpty());
        String session = CookieHelper.getInstance().getSessionId();
        post(app, "lot/queryLot", new JSONObject().put("brandId", 201).put("lotNo", "B7K2").put("brandName", "Benefit"));
        assertEquals("ss=\"" + session + "\"; Path=/;", CookieHelper.getInstance().getCookieString());
        assertTrue(GlobalInfo.getSharePreference(app, CookieHelper.CONFIG_COOKIE_NAME).contains(session));

        TestSupport.endProcess();
        app.onCreate();
        assertEquals("the stored cookie is sent plain", "ss=\"" + session + "\"; Path=/;", CookieHelper.getInstance().getCookieString());
        JSONArray history = post(app, "lot/queryHistory", new JSONObject()).getJSONArray("list");
        assertEquals("B7K2", history.getJSONObject(0).getString("lotNo"));
        assertEquals(session, CookieHelper.getInstance().getSessionId());

        CookieHelper.getInstance().clearCookie();
        assertEquals("a cleared session is not reloaded", 0, post(app, "lot/queryHistory", new JSONObject()).getJSONArray("list").length());
        waitUntil(() -> !CookieHelper.getInstance().getSessionId().isEmpty());
        assertNotEquals(session, CookieHelper.getInstance().getSessionId());
    }

    @Test
    public void serverTimeAndRetry() throws Exception {
        waitUntil(() -> TimeSychronizeHelper.getInstance().isSynchronized());
        assertTrue(Math.abs(TimeSychronizeHelper.getInstance().getTime() - System.currentTimeMillis()) < 5000);

        TestSupport.endProcess();
        setOnline(false);
        app.onCreate();
        setOnline(true);
        int[] told = new int[1];
        TimeSychronizeHelper.getInstance().setSynchronizedListener(() -> ++told[0]);
        assertFalse(TimeSychronizeHelper.getInstance().isSynchronized());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(TimeSychronizeHelper.getInstance().isSynchronized());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> TimeSychronizeHelper.getInstance().isSynchronized());
        assertEquals("the listener hears of the sync", 1, told[0]);
    }

    @Test
    public void loadingViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDataView dialog = new LoadingDataView(activity);
        dialog.show();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        dialog.hide();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        LinearLayout parent = new LinearLayout(activity);
        TextView target = new TextView(activity);
        parent.addView(new View(activity));
        parent.addView(target, new LinearLayout.LayoutParams(100, 50));
        LoadingDataView.EmbeddedLoadingView overlay = new LoadingDataView.EmbeddedLoadingView(activity);
        overlay.setTarget(target);
        overlay.show();
        FrameLayout container = (FrameLayout) parent.getChildAt(1);
        assertSame(target, container.getChildAt(0));
        assertSame(overlay, container.getChildAt(1));
        assertTrue(overlay.isShown());
        overlay.hide();
        assertSame(target, parent.getChildAt(1));
        assertEquals(50, ((ViewGroup.LayoutParams) target.getLayoutParams()).height);
        assertFalse(overlay.isShown());

        int dialogs = ShadowDialog.getShownDialogs().size();
        LoadingDataView inPlace = new LoadingDataView(activity, target, LoadingDataView.VIEW);
        inPlace.show();
        assertTrue("the view mode covers its target", target.getParent() instanceof FrameLayout && target.getParent() != parent);
        assertEquals("and shows no dialog", dialogs, ShadowDialog.getShownDialogs().size());
        inPlace.hide();
        assertSame(target, parent.getChildAt(1));
    }
}
