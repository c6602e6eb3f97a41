/*
 * Keeps an offset between the server clock and the device clock. synchronize() requests "/time".
 * On the success apiCode it stores the server time minus the local time, marks itself synchronized
 * and notifies the one listener. A different apiCode or a Volley error schedules synchronize()
 * again after 20 seconds, and this repeats until a success arrives. getTime adds the stored offset
 * to the current device time.
 */
package com.obdenia.core.helper;

import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdenia.core.Debuger;
import com.obdenia.core.GlobalInfo;
import com.obdenia.core.http.BaseResponseListener;
import com.obdenia.core.http.HttpRequestHelper;
import com.obdenia.core.http.VolleyResponseErrorListener;

import org.json.JSONObject;

/**
 * 时间同步
 */
public class TimeSychronizeHelper {
    private static TimeSychronizeHelper mInstance = null;
    /**
     * Positive when the server is ahead. Example: server 10000 against local 9400 gives 600.
     * Later, at local 9900, getTime returns 10500.
     */
    private long mDeltaTime = 0;
    /**
     * Once set to true, nothing here sets it back.
     */
    private boolean mIsSynchronized = false;

    /**
     * Only one listener is kept; each call to the setter replaces the previous one.
     */
    private SynchronizedListener mSynchronizedListener = null;

    public static TimeSychronizeHelper getInstance() {
        if (mInstance == null) {
            synchronized (TimeSychronizeHelper.class) {
                if (mInstance == null)
                    mInstance = new TimeSychronizeHelper();
            }
        }
        return mInstance;
    }

    /**
     * notifyListener ignores the int that onSynchronize returns.
     */
    public interface SynchronizedListener {

        /**
         * 同步完成后相应
         */
        public int onSynchronize();
    }

    private TimeSychronizeHelper() {
    }

    public long getDeltaTime() {
        return mDeltaTime;
    }

    public boolean isSynchronized() {
        return mIsSynchronized;
    }

    public void synchronize() {
        HttpRequestHelper.request(new HttpRequestHelper.Builder(GlobalInfo.getInstance().getContext(), "/time")
                .response(new TimeSynchroinizeListener())
                .error(new TimeSyncErrorListener())
        );
    }

    private void retryTimeSync() {
        Debuger.printfLog("=============== retryTimeSync ===============");
        // The Handler binds to the Looper of the thread that is delivering the Volley callback.
        // Volley uses the main thread for that by default, so the retry runs there 20000 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronize();
            }
        }, 20000);
    }

    private class TimeSynchroinizeListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            try {
                int code = response.getInt("apiCode");
                // Any code other than SUCCEDD_CODE retries. A missing apiCode or data field
                // throws, and the exception goes to the catch below, which schedules no retry.
                if (BaseResponseListener.SUCCEDD_CODE != code) {
                    retryTimeSync();
                }
                else {
                    long time = response.getJSONObject("data").getLong("time");
                    // The offset is measured at the moment the response is handled, so the
                    // request's travel time is part of it.
                    mDeltaTime = time - System.currentTimeMillis();
                    mServerTime = time;
                    Debuger.printfLog(">>>>>>>>> ServerTime: " + time);
                    mIsSynchronized = true;
                    notifyListener();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class TimeSyncErrorListener extends VolleyResponseErrorListener {


        public TimeSyncErrorListener() {
            super();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            retryTimeSync();
        }
    }

    public void setSynchronizedListener(SynchronizedListener synchronizedListener) {
        this.mSynchronizedListener = synchronizedListener;
    }

    private void notifyListener() {
        if (mSynchronizedListener != null) {
            mSynchronizedListener.onSynchronize();
        }
    }

    /**
     * This keeps the last raw server time; only the log line in getTime reads it.
     */
    private long mServerTime = 0;
    public long getTime() {
        long currentTime = System.currentTimeMillis();

        Debuger.printfLog(">>>>>>>>> currnetTime: " + currentTime + " deltaTime:" + getDeltaTime() + " serverTime" + mServerTime);
        // Before the first successful sync the offset is 0, so this returns plain device time.
        return getDeltaTime() + currentTime;
    }
}
