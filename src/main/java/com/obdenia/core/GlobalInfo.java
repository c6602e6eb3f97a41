/*
 * Process-wide singleton that holds the application Context and derives device, OS and package
 * details from it. It also offers a string store backed by one private SharedPreferences file.
 * init(Context) has to run before the methods that read mContext. It stores the context, swaps the
 * saved startup time for the current one, and passes the context to CookieHelper. The first
 * getInstance call also sets the bucket and endpoint on AppUtil, because the constructor does
 * that. The screen size is read once and then served from a cache.
 */
package com.obdenia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.solnelin.upload.AppUtil;
import com.obdenia.core.http.CookieHelper;

/**
 * 主要用来保存一些全局变量
 */
public class GlobalInfo {
    /**
     * This is assigned inside the class lock, with a second null check so two racing first callers
     * do not create two instances.
     */
    static GlobalInfo mInstance = null;
    private Context mContext = null;
    private Point mDeviceSize = null;
    /**
     * Only setGlobalInitedStatus changes this flag; init leaves it as it is.
     */
    private boolean mIsInited = false;
    private long mLastStartupTime = 0;

    public final static String NAME_OF_PREFERENCE_FILE = "preference"; // 生成的SharedPreference文件名称

    public static GlobalInfo getInstance() {
        if (mInstance == null) {
            synchronized (GlobalInfo.class) {
                if (mInstance == null)
                    mInstance = new GlobalInfo();
            }
        }
        return mInstance;
    }

    /**
     * This is public and static, so any code can replace the server address; getDomain returns
     * whatever value it holds at call time.
     */
    public static String DomainName = "https://app.example/"; // 设置默认的服务器地址

    private GlobalInfo() {
        AppUtil.bucketName = "example-ugc";
        AppUtil.endPoint = "oss-cn-hangzhou.aliyuncs.com";
    }

    /**
     * mContext must be set first, because initLastAppStartupTime reaches preferences through
     * getInstance().getContext().
     */
    public void init(Context cont) {
        mContext = cont;
        initLastAppStartupTime();
        CookieHelper.getInstance().setCookieContext(cont);
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isGlobalInited() {
        return mIsInited;
    }

    public void setGlobalInitedStatus(boolean isInit) {
        mIsInited = isInit;
    }

    /**
     * The first call after init reads the display metrics. Every later call returns the same
     * cached Point, even if the display later changes.
     */
    public Point loadDeviceWindowSize() {
        if (mDeviceSize != null) {
            return mDeviceSize;
        }

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        mDeviceSize = new Point(0, 0);
        mDeviceSize.x = dm.widthPixels;
        mDeviceSize.y = dm.heightPixels;
        return mDeviceSize;
    }

    public static void setSharePreference(Context context, String key, String value) {
        // Values always come from the stored global context and the shared preference file name.
        SharedPreferences sharedPreferences = GlobalInfo.getInstance().getContext().getSharedPreferences(
                NAME_OF_PREFERENCE_FILE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    public static String getSharePreference(Context context, String key) {
        SharedPreferences sharedPreferences = GlobalInfo.getInstance().getContext().getSharedPreferences(
                NAME_OF_PREFERENCE_FILE,
                Context.MODE_PRIVATE);
        // A key that was never set gives an empty string, which initLastAppStartupTime treats as
        // no previous launch.
        return sharedPreferences.getString(key, "");
    }


    /****************************************************************
     * 不向外提供getter和setter访问的属性
     **************************************************************/
    private static final String LAST_APP_STARTUP_TIME = "LAST_APP_STARTUP_TIME";

    public String getAndroidId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getSystemInfo() {
        // Build.VERSION.SDK is the API level as a string, so a device on API 28 yields text ending
        // in "API 28".
        return "Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK;
    }

    public int getSystemSDKAPI() {
        return Build.VERSION.SDK_INT;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Returns the integer versionCode as text. Without a context, or when the package lookup
     * throws, it returns an empty string.
     */
    public String getProductVersion() {
        String version = "";
        try {
            if (mContext == null) {
                return "";
            }
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            version = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 返回当前程序版本名
     */
    public String getVersionName() {
        // Returns an empty string when there is no context or the package lookup fails.
        String versionName = "";
        try {
            // ---get the package info---
            if (mContext == null) {
                return "";
            }
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Example: a stored "12345" sets mLastStartupTime to 12345, and then the current time is saved
     * for the next launch. On the first launch the value stays 0. If the stored text is not a
     * number, Long.valueOf throws before the write, so the saved time is left unchanged.
     */
    public void initLastAppStartupTime() {
        try {
            String lastTime = getSharePreference(mContext, LAST_APP_STARTUP_TIME);
            if (!TextUtils.isEmpty(lastTime)) {
                mLastStartupTime = Long.valueOf(lastTime);
            }

            setSharePreference(mContext, LAST_APP_STARTUP_TIME, "" + System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the startup time saved by the previous launch, or 0 if none was read.
     */
    public long getLastAppStartupTime() {
        return mLastStartupTime;
    }


    public String getDomain() {
        return DomainName;
    }
}
