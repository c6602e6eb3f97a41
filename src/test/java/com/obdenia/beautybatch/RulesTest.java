/*
 * Checks the core networking and widget rules that the screens depend on by feeding inputs
 * straight to one class at a time and asserting on its outputs, toasts or callbacks. Recorder
 * captures what BaseResponseListener delivers, so answer-code handling becomes visible. The other
 * tests call VolleyResponseErrorListener, ApiSignChecker, CookieHelper, ChoosePhotoView,
 * UploadRequest and STSGetter directly. Toasts are read through TestSupport.toast and reset
 * between steps, so each assertion sees only the toasts raised after the reset.
 */
package com.obdenia.beautybatch;

import static com.obdenia.beautybatch.TestSupport.toast;
import static com.obdenia.beautybatch.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.obdenia.core.entity.ImageItem;
import com.obdenia.core.http.ApiSignChecker;
import com.obdenia.core.http.BaseResponseListener;
import com.obdenia.core.http.CookieHelper;
import com.obdenia.core.http.UploadRequest;
import com.obdenia.core.http.VolleyResponseErrorListener;
import com.obdenia.core.widget.ChoosePhotoView;
import com.solnelin.upload.STSGetter;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The rules the screens and requests rest on: answer codes, error chain, signature, session parsing, the photo
 * grid's limit, upload completion and the token server's failures.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.endProcess();
    }

    /**
     * Keeps the last data or error code handed to the listener's hooks; the fields start as null
     * and 0, so an unset field shows that its hook was not called.
     */
    static class Recorder extends BaseResponseListener {
        JSONObject data;
        int error;

        @Override
        public void onDataDelivery(JSONObject d) {
            data = d;
        }

        @Override
        public void onError(int code) {
            error = code;
        }
    }

    @Test
    public void answerCodeRule() throws Exception {
        Recorder ok = new Recorder();
        // An apiCode of 1200 counts as success, and the data object reaches onDataDelivery.
        ok.onResponse(new JSONObject("{\"apiCode\":1200,\"msg\":\"\",\"data\":{\"x\":1}}"));
        assertEquals(1, ok.data.getInt("x"));

        Recorder refused = new Recorder();
        // Any other code goes to onError, and by default its msg is also shown as a toast.
        refused.onResponse(new JSONObject("{\"apiCode\":1403,\"msg\":\"请求签名无效\",\"data\":{}}"));
        assertEquals(1403, refused.error);
        assertNull(refused.data);
        assertEquals("请求签名无效", toast());

        ShadowToast.reset();
        Recorder quiet = new Recorder();
        // With interception turned off, onError still gets the code but no toast is shown.
        quiet.setInterceptError(false);
        quiet.onResponse(new JSONObject("{\"apiCode\":1500,\"msg\":\"x\"}"));
        assertEquals(1500, quiet.error);
        assertNull("no toast when errors are not intercepted", toast());

        // An answer without an apiCode falls back to a generic network-error toast.
        new Recorder().onResponse(new JSONObject("{\"msg\":\"no code\"}"));
        assertEquals("网络通信错误", toast());
    }

    @Test
    public void errorChain() {
        // A 503 status with an empty body and no headers, wrapped in a NetworkError.
        NetworkResponse unavailable = new NetworkResponse(503, new byte[0], new HashMap<>(), false);
        new VolleyResponseErrorListener().onErrorResponse(new NetworkError(unavailable));
        assertEquals("服务器开小差了，请稍后再试吧", toast());
        // A single toast shows that the 503 branch stops before the generic network-error message
        // would also be shown.
        assertEquals("a 503 ends the chain", 1, ShadowToast.shownToastCount());

        // A NetworkError with no response at all gives the generic network message.
        new VolleyResponseErrorListener().onErrorResponse(new NetworkError());
        assertEquals("网络错误", toast());
        ShadowToast.reset();
        // A ServerError with status 500 shows no toast; the reset just before makes the count
        // start at zero.
        new VolleyResponseErrorListener().onErrorResponse(new ServerError(new NetworkResponse(500, new byte[0], new HashMap<>(), false)));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void requestSignature() throws Exception {
        long now = System.currentTimeMillis();
        // timeCheck accepts a time 299 s in the past and rejects one 301 s in the future.
        assertTrue(ApiSignChecker.timeCheck(now - 299 * 1000));
        assertFalse(ApiSignChecker.timeCheck(now + 301 * 1000));

        // The value is 7003 ms, so the session digest is taken over the text "device7003".
        long time = 7 * 1000 + 3;
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] session = md5.digest(("device" + time).getBytes("UTF-8"));
        byte[] token = md5.digest("/lot/queryLot".getBytes("UTF-8"));
        // The expected 19 bytes are built as follows. First come bytes 13 to 15 of the path
        // digest. Then come 13 bytes session[i] XOR token[i-3] for i from 3 to 15, for example
        // expected[3] = session[3]^token[0]. Last come session bytes 0 to 2.
        byte[] expected = new byte[19];
        System.arraycopy(token, 13, expected, 0, 3);
        for (int i = 3; i < 16; i++) {
            expected[i] = (byte) (session[i] ^ token[i - 3]);
        }
        System.arraycopy(session, 0, expected, 16, 3);
        // Each byte becomes two lowercase hex digits, giving a 38-character string to compare with
        // hash.
        StringBuilder hex = new StringBuilder();
        for (byte b : expected) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), ApiSignChecker.hash("device", time, "/lot/queryLot"));
    }

    @Test
    public void sessionParsing() throws Exception {
        // Waiting for requests in flight keeps a session from their answers from overwriting the
        // cookies set here.
        TestSupport.awaitRequests();
        CookieHelper cookies = CookieHelper.getInstance();
        cookies.clearCookie();
        // This header name differs only in case from the one used below, and the session id stays
        // empty.
        cookies.extractHeaderInfo(new Header[]{new BasicHeader("Set-cookie", "ss=\"wrong\"; Path=/")});
        waitUntil(() -> true);
        assertEquals("the name is compared exactly", "", cookies.getSessionId());

        // Only the Set-Cookie headers are used. The ss cookie's quoted value becomes the session
        // id without its quotes, and the cookie string joins each Set-Cookie value, each followed
        // by a semicolon.
        cookies.extractHeaderInfo(new Header[]{new BasicHeader("Date", "x"), new BasicHeader("Set-Cookie", "ss=\"abc\"; Path=/"), new BasicHeader("Set-Cookie", "lang=zh")});
        waitUntil(() -> !cookies.getSessionId().isEmpty());
        assertEquals("abc", cookies.getSessionId());
        assertEquals("ss=\"abc\"; Path=/;lang=zh;", cookies.getCookieString());
    }

    @Test
    public void photoGridLimit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is built directly on a plain activity; its recycler shows the photos plus one
        // add tile.
        ChoosePhotoView photos = new ChoosePhotoView(activity);
        RecyclerView grid = photos.findViewById(com.obdenia.core.R.id.recycler);
        assertEquals("the add tile alone", 1, grid.getAdapter().getItemCount());
        for (int i = 0; i < 8; i++) {
            assertTrue(photos.addPhoto("/p" + i + ".jpg"));
        }
        // Eight photos plus the add tile give 9 items.
        assertEquals(9, grid.getAdapter().getItemCount());
        // The ninth photo reaches the limit, so the add tile is dropped and the count stays 9; a
        // tenth photo is refused with false.
        assertTrue(photos.addPhoto("/p8.jpg"));
        assertEquals("nine photos and no add tile", 9, grid.getAdapter().getItemCount());
        assertFalse(photos.addPhoto("/p9.jpg"));
        // Removing a photo brings the add tile back: 8 photos plus 1 tile.
        assertTrue(photos.removePhoto("/p0.jpg"));
        assertEquals("the add tile is back", 9, grid.getAdapter().getItemCount());
        assertEquals(8, photos.getPhotos().size());
    }

    @Test
    public void uploadCompletesOnlyWhenAllSucceed() throws Exception {
        // One real 3-byte file and one path that does not exist, so one upload can succeed and the
        // other must fail.
        File picture = new File(Files.createTempDirectory("up").toFile(), "a.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        ImageItem good = new ImageItem();
        good.setImageLocalPath(picture.getPath());
        ImageItem missing = new ImageItem();
        missing.setImageLocalPath("/nowhere/b.jpg");

        // The list is synchronized and the counters live in an array because the callbacks may
        // arrive from upload threads.
        List<Float> progress = Collections.synchronizedList(new ArrayList<>());
        int[] calls = new int[2];
        UploadRequest.IUploadImagesCallback callback = new UploadRequest.IUploadImagesCallback() {
            @Override
            public void onSuccess(List<UploadRequest.UploadImage> result) {
                calls[0]++;
            }

            @Override
            public void onFail() {
                calls[1]++;
            }

            @Override
            public void onProgress(float p) {
                progress.add(p);
            }
        };
        new UploadRequest().uploadImageByMultiThread(Arrays.asList(good, missing), callback);
        // Each finished image reports progress, and with two images each report is 0.5, whether
        // that image succeeded or failed.
        waitUntil(() -> progress.size() == 2);
        assertEquals(Arrays.asList(0.5f, 0.5f), progress);
        // One failed image gives one onFail call and no onSuccess call.
        assertEquals("one failure, no success", 0, calls[0]);
        assertEquals(1, calls[1]);

        // An empty list calls onSuccess straight away, with no wait, raising calls[0] to 1.
        new UploadRequest().uploadImageByMultiThread(new ArrayList<ImageItem>(), callback);
        assertEquals("nothing to upload completes at once", 1, calls[0]);
    }

    @Test
    public void tokenServerFailuresGiveNull() {
        // getFederationToken returns null both for an error status and for an answer whose body
        // does not report success.
        assertNull("an error status", new STSGetter("https://sts.example/unknown").getFederationToken());
        assertNull("an answer without success", new STSGetter("https://app.example/time").getFederationToken());
    }
}
