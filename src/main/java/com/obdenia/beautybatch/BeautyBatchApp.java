/*
 * Runs once per process start: sets up GlobalInfo with the application context, calls synchronize
 * on TimeSychronizeHelper, then initializes Umeng analytics as a phone device.
 */
package com.obdenia.beautybatch;

import android.app.Application;

import com.umeng.commonsdk.UMConfigure;
import com.obdenia.core.GlobalInfo;
import com.obdenia.core.helper.TimeSychronizeHelper;

public class BeautyBatchApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalInfo.getInstance().init(this);
        TimeSychronizeHelper.getInstance().synchronize();

        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "Office", UMConfigure.DEVICE_TYPE_PHONE, null);
    }
}
