/*
 * Builds and sends HTTP requests through one shared Volley queue, configured by the nested
 * Builder. Each of the four entry points validates the builder, creates the queue on first use,
 * strips leading slashes from the path, prefixes the domain and writes the full address back into
 * the builder, then attaches a Cookie header and signed device headers before queuing. request
 * also reads the Volley cache, and when offline it fails early; it may return cached JSON at once
 * while the network reply arrives later through listeners. requestSync blocks on a future instead,
 * while requestString and uploadImage only queue and return nothing.
 */
package com.obdenia.core.http;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.telneren.volleydemo.ssl.SslHttpStack;
import com.obdenia.core.Debuger;
import com.obdenia.core.GlobalInfo;
import com.obdenia.core.helper.TimeSychronizeHelper;
import com.obdenia.core.utils.NetWorkUtil;
import com.obdenia.core.widget.ILoadingDataView;
import com.obdenia.core.widget.LoadMoreRecyclerView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestHelper {

    /**
     * Created by the first call to any entry point, from that call's builder context and an
     * SslHttpStack built with false; every later request, whatever context its builder carries,
     * goes through this same queue and its cache.
     */
    private static RequestQueue mRequestQueue = null;

    /**
     * 执行网络请求
     *
     * @param builder Builder实例
     * @return 可能返回缓存的数据
     */
    public static JSONObject request(Builder builder) {
        // Runs first so that a missing builder, context or url throws before the queue is created
        // or any header is built.
        checkedBuilder(builder);
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(builder.context, new SslHttpStack(false));
        }
        // The stripped path is kept apart from the full address because appendDeviceInfo signs
        // this path, so the signature does not depend on which domain is used.
        String url_apipath = removeBackslash(builder.url);
        //添加域名
        String apiUrl = TextUtils.isEmpty(builder.domain) ? GlobalInfo.getInstance().getDomain() + url_apipath : builder.domain + url_apipath;
        // The constructor already fills domain with the global one, so the fallback only applies
        // when domain was set to null or empty; the path has lost its leading slash, so the domain
        // must end with the separator, as domain D and url "/user/info" give D + "user/info".
        // Passing the same Builder to a second call would prefix the domain again, since url now
        // holds the full address.
        builder.url = apiUrl;

        //手动的开启cookie
        ExtraHeaderJsonRequest.ExtraHeaderInfo extraHeaderInfo = new ExtraHeaderJsonRequest.ExtraHeaderInfo();
        // When the cookie helper has no cookie string, no Cookie header is sent.
        String cookie = CookieHelper.getInstance().getCookieString();
        if (cookie != null) {
            extraHeaderInfo.addExtraHeader("Cookie", cookie);
        }

        // Only feeds the debug log line below.
        String postJsonInfo = "";
        if (builder.getData() != null) {
            postJsonInfo = builder.getData().toString();
        }
        Debuger.printfLog("postJsonInfo", "请求地址:" + apiUrl + " 请求参数:" + postJsonInfo);
        ExtraHeaderJsonRequest request = new ExtraHeaderJsonRequest(builder);
        request.setExtraHeaderInfo(extraHeaderInfo);
        JSONObject result = null;
        //获取该URL是否存在cache
        Cache.Entry cacheEntry = mRequestQueue.getCache().get(builder.url);
        // The cache is keyed by the full address, so the same path under another domain is a
        // separate entry.
        if (cacheEntry != null) {
            if (builder.isForceRefresh) { //先清除缓存
                // Invalidating stops the queue from serving this entry, and the cached data is
                // not returned either.
                mRequestQueue.getCache().invalidate(builder.url, true);
            }
            // If decoding or parsing fails, result stays null and the connectivity check inside
            // this try is skipped, so the request is still queued.
            try {
                String jsonString = new String(cacheEntry.data, "UTF-8");
                // With forceRefresh the entry has just been invalidated, so nothing cached is
                // returned even though the bytes are still decoded.
                result = builder.isForceRefresh ? null : new JSONObject(jsonString);
                if (!NetWorkUtil.isNetworkAvailable(builder.context)) { //如果不存在网络，直接告诉界面有网络错误
                    // The error is delivered on the calling thread, before any dialog is shown and
                    // without queuing the request.
                    request.deliverError(new NetworkError()); //告诉失败
                    //因为存在缓存，而是强制返回缓存的数据。
                    if (builder.forceCache) {
                        // Example: with a cached entry, no network, forceCache true and
                        // forceRefresh false, the parsed JSON comes back; with forceRefresh true
                        // result is null, so null comes back either way.
                        return result;
                    } else {
                        return null;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // With no cache entry, being offline ends the call with an error and a null result.
            if (!NetWorkUtil.isNetworkAvailable(builder.context)) {//如果不存在网络，直接告诉界面有网络错误
                request.deliverError(new NetworkError());
                return null;
            }
        }
        // A finishing Activity skips the dialog so nothing is shown on a window that is going
        // away; any other context always shows it.
        if (builder.dialog != null && builder.context != null) {
            if (builder.context instanceof Activity) {
                if (!((Activity) builder.context).isFinishing()) { //结束了不能弹出
                    builder.dialog.show();
                }
            } else {
                builder.dialog.show();
            }
        }
        int retryTime = 0;
        // DefaultRetryPolicy takes a timeout, a retry count and a backoff multiplier, and Volley
        // grows the timeout by timeout × multiplier after each failed attempt, so with retry on
        // the three attempts get 75, 150 and 300 seconds.
        if (builder.isRetry) {
            retryTime = 2; //超时重试2次
        }
        //75秒
        request.setRetryPolicy(new DefaultRetryPolicy(75000, retryTime, 1.0f));

        // Signing happens last, just before the request is queued, so the signature time is taken
        // after all other setup.
        appendDeviceInfo(extraHeaderInfo, url_apipath);
        mRequestQueue.add(request);
        // Returns the cached JSON when a readable entry exists and no refresh is forced, otherwise
        // null. The network result arrives later through the builder's listeners, so a caller can
        // see both.
        return result;
    }

    /**
     * 执行String的网络请求
     *
     * @param builder Builder实例
     */
    public static void requestString(Builder builder) {
        // Same validation, address and header steps as request, but without the cache lookup,
        // offline check or debug log, and with no return value, so nothing comes back to the
        // caller directly.
        checkedBuilder(builder);
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(builder.context, new SslHttpStack(false));
        }
        String url_apipath = removeBackslash(builder.url);
        //添加域名
        String apiUrl = TextUtils.isEmpty(builder.domain) ? GlobalInfo.getInstance().getDomain() + url_apipath : builder.domain + url_apipath;
        builder.url = apiUrl;
        ExtraHeaderStringRequest stringRequest = new ExtraHeaderStringRequest(
                builder);
        // Shown whenever a dialog is set, with no check for a finishing Activity as in request.
        if (builder.dialog != null) {
            builder.dialog.show();
        }
        int retryTime = 0;
        if (builder.isRetry) {
            retryTime = 2; //超时重试2次
        }
        //75秒
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(75000, retryTime, 1.0f));

        //手动的开启cookie
        ExtraHeaderJsonRequest.ExtraHeaderInfo extraHeaderInfo = new ExtraHeaderJsonRequest.ExtraHeaderInfo();
        String cookie = CookieHelper.getInstance().getCookieString();
        if (cookie != null) {
            extraHeaderInfo.addExtraHeader("Cookie", cookie);
        }
        appendDeviceInfo(extraHeaderInfo, url_apipath);
        stringRequest.setExtraHeaderInfo(extraHeaderInfo);
        mRequestQueue.add(stringRequest);
    }

    /**
     * 执行同步的请求，会阻塞当前线程，需开启子线程执行
     *
     * @param builder Builder对象
     * @return 直接返回一个同步的结果
     */
    public static JSONObject requestSync(Builder builder) {
        // Shares the address and header steps of request but skips the cache, the connectivity
        // check, the dialog and the custom retry policy, so Volley's default retry policy applies.
        checkedBuilder(builder);
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(builder.context, new SslHttpStack(false));
        }
        String url_apipath = removeBackslash(builder.url);
        //添加域名
        String apiUrl = TextUtils.isEmpty(builder.domain) ? GlobalInfo.getInstance().getDomain() + url_apipath : builder.domain + url_apipath;
        builder.url = apiUrl;
        //手动的开启cookie
        ExtraHeaderJsonRequest.ExtraHeaderInfo extraHeaderInfo = new ExtraHeaderJsonRequest.ExtraHeaderInfo();
        String cookie = CookieHelper.getInstance().getCookieString();
        if (cookie != null) {
            extraHeaderInfo.addExtraHeader("Cookie", cookie);
        }
        String postJsonInfo = "";
        if (builder.getData() != null) {
            postJsonInfo = builder.getData().toString();
        }
        Debuger.printfLog("postJsonInfo", "请求地址:" + apiUrl + " 请求参数:" + postJsonInfo);
        // The future serves as both the success and the error listener; a VolleyError reaches the
        // caller of get() wrapped in an ExecutionException.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        ExtraHeaderJsonRequest request = new ExtraHeaderJsonRequest(builder.getMethod(), builder.getUrl(), builder.getData(), future, future);
        request.setExtraHeaderInfo(extraHeaderInfo);
        appendDeviceInfo(extraHeaderInfo, url_apipath);
        mRequestQueue.add(request);
        JSONObject response = null;
        try {
            // get() has no timeout here, so the wait ends only when Volley delivers; Volley posts
            // deliveries to the main thread by default, so calling this on the main thread would
            // never return.
            response = future.get(); // this will block
        } catch (Exception e) {
            // Any failure, including interruption or a server error, is printed and null is
            // returned.
            e.printStackTrace();
        }
        return response;
    }

    /**
     * 以multipart形式上传文件
     *
     * @param builder Builder对象
     */
    public static void uploadImage(Builder builder) {
        // Same address and cookie steps as request, with no cache lookup or offline check; the
        // multipart body is assembled in the MultipartRequest constructor from the builder's files
        // and data.
        checkedBuilder(builder);
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(builder.context, new SslHttpStack(false));
        }
        String url_apipath = removeBackslash(builder.url);
        //添加域名
        String apiUrl = TextUtils.isEmpty(builder.domain) ? GlobalInfo.getInstance().getDomain() + url_apipath : builder.domain + url_apipath;
        builder.url = apiUrl;
        //手动的开启cookie
        ExtraHeaderJsonRequest.ExtraHeaderInfo extraHeaderInfo = new ExtraHeaderJsonRequest.ExtraHeaderInfo();
        String cookie = CookieHelper.getInstance().getCookieString();
        if (cookie != null) {
            extraHeaderInfo.addExtraHeader("Cookie", cookie);
        }
        MultipartRequest request = new MultipartRequest(builder);
        // MultipartRequest keeps this reference and reads it in getHeaders when sending, so the
        // device and signature headers added below still go out.
        request.setExtraHeaderInfo(extraHeaderInfo);
        // Unlike request, the dialog is shown even when the Activity is finishing.
        if (builder.dialog != null && builder.context != null) {
            builder.dialog.show();
        }
        appendDeviceInfo(extraHeaderInfo, url_apipath);
        //150秒，不重试
        request.setRetryPolicy(new DefaultRetryPolicy(150000, 0, 1.0f));
        mRequestQueue.add(request);
    }

    /**
     * 追加设备信息和请求签名到请求头
     *
     * @param extraHeaderInfo
     * @param urlApi
     */
    public static void appendDeviceInfo(ExtraHeaderJsonRequest.ExtraHeaderInfo extraHeaderInfo, String urlApi) {
        //追加设备信息
        extraHeaderInfo.addExtraHeader("deviceId", GlobalInfo.getInstance().getAndroidId());
        // Each value is read from GlobalInfo at the moment of the call, so it reflects the state
        // when the request is set up.
        extraHeaderInfo.addExtraHeader("systemInfo", GlobalInfo.getInstance().getSystemInfo());
        extraHeaderInfo.addExtraHeader("deviceModel", GlobalInfo.getInstance().getDeviceModel());
        extraHeaderInfo.addExtraHeader("version", GlobalInfo.getInstance().getProductVersion());
        extraHeaderInfo.addExtraHeader("appLastStartTime", GlobalInfo.getInstance().getLastAppStartupTime() + "");
        // A failure reading the version name only drops the appVersion header; the signature
        // headers are still added.
        try {
            extraHeaderInfo.addExtraHeader("appVersion", GlobalInfo.getInstance().getVersionName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        //追加签名，防止攻击
        long time = TimeSychronizeHelper.getInstance().getTime();
        // Restores a leading slash for the hash; callers pass the output of removeBackslash, so
        // "user/info" becomes "/user/info" and an empty path becomes "/".
        urlApi = urlApi.isEmpty() || urlApi.charAt(0) != '/' ? "/" + urlApi : urlApi;
        // The same time value goes into the hash and into Request-Time, so the two headers
        // describe one instant; the Android ID used here is also sent as deviceId.
        String sign = ApiSignChecker.hash(GlobalInfo.getInstance().getAndroidId(), time, urlApi);
        extraHeaderInfo.addExtraHeader("Request-Sign", sign);
        extraHeaderInfo.addExtraHeader("Request-Time", time + "");
    }

    /**
     * 检查必要的参数
     *
     * @param builder
     */
    private static void checkedBuilder(Builder builder) {
        // Only presence is checked: a url made only of slashes passes here and later reduces to
        // the bare domain.
        if (builder == null) {
            throw new RuntimeException("builder must cannot be null");
        }
        if (builder.context == null) {
            throw new RuntimeException("builder's context must cannot be null");
        }
        if (TextUtils.isEmpty(builder.url)) {
            throw new RuntimeException("builder's url  must cannot be null");
        }
    }

    /**
     * Collects the settings for one call through chained setters; the helper reads its fields
     * directly and MultipartRequest reads them through the getters, and its url is replaced by the
     * full address once an entry point runs.
     */
    public static class Builder {
        private String url;

        private int method;

        private Response.ErrorListener errorListener;


        private Context context;

        /**
         * Logged by request and requestSync, and split into one text part per key by
         * MultipartRequest.
         */
        private JSONObject data = null;

        private ILoadingDataView dialog = null;

        //是否是字符的请求
        private boolean isStringRequest = false;
        //强制刷新不读取缓存的数据
        private boolean isForceRefresh = false;
        //缓存的时间 如果为0代表没有缓存
        private int cacheTime = 0;

        //是否强制返回缓存的数据(当请求失败却又缓存数据时)
        private boolean forceCache = false;

        //默认的请求TAG
        private String tagRequest = "REQUEST";

        //是否超时重试
        private boolean isRetry = false;

        /**
         * Null or empty makes the helper fall back to the global domain when the address is built.
         */
        private String domain;

        /**
         * MultipartRequest calls this on success without a null check, so uploads need it set.
         */
        private Response.Listener<JSONObject> responseListener;

        private Response.Listener<String> responseStringListener;

        //下拉刷新视图
        private SwipeRefreshLayout mSwipeRefreshLayout;

        //下拉加载视图
        private LoadMoreRecyclerView mLoadMoreRecyclerView;

        //文件上传相关
        private String mFilePartName;
        private File mFile;
        private List<File> mFiles;
        private List<String> mFilePartNames;

        /**
         * Defaults to GET, to the global domain as it is at construction time, and to a
         * VolleyResponseErrorListener until error() sets another.
         */
        public Builder(Context context, String url) {
            this.url = url;

            this.context = context;

            this.domain = GlobalInfo.getInstance().getDomain();

            this.errorListener = new VolleyResponseErrorListener();

            this.method = Request.Method.GET;
        }

        public Builder method(int method) {
            this.method = method;
            return this;
        }

        public Builder data(JSONObject data) {
            this.data = data;
            return this;
        }

        public Builder dialog(ILoadingDataView dialog) {
            this.dialog = dialog;
            return this;
        }

        /**
         * 是否是字符的请求
         *
         * @return
         */
        public Builder isStringRequest(boolean isStringRequest) {
            this.isStringRequest = isStringRequest;
            return this;
        }

        /**
         * 强制刷新不读取缓存的数据
         *
         * @return
         */
        public Builder forceRefresh(boolean isForceRefresh) {
            this.isForceRefresh = isForceRefresh;
            return this;
        }

        /**
         * 缓存的时间 如果为0代表没有缓存
         *
         * @return
         */
        public Builder cache(int second) {
            this.cacheTime = second;
            return this;
        }

        /**
         * 设置是否强制返回缓存的数据
         *
         * @return
         */
        public Builder forceCache(boolean forceCache) {
            this.forceCache = forceCache;
            return this;
        }

        /**
         * 默认的请求TAG
         *
         * @return
         */
        public Builder tag(String tag) {
            this.tagRequest = tag;
            return this;
        }

        /**
         * 是否超时重试
         *
         * @return
         */
        public Builder retry(boolean isRetry) {
            this.isRetry = isRetry;
            return this;
        }

        /**
         * 请求地址的域名，不加则默认是全局域名，GlobalInfo.getInstance().getDomain()的方法
         *
         * @return builder
         */
        public Builder domain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder error(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public Builder response(Response.Listener<JSONObject> response) {
            this.responseListener = response;
            return this;
        }

        public Builder responseString(Response.Listener<String> response) {
            this.responseStringListener = response;
            return this;
        }

        /**
         * 下拉刷新视图
         *
         * @param refreshView
         * @return
         */
        public Builder refreshView(SwipeRefreshLayout refreshView) {
            mSwipeRefreshLayout = refreshView;
            return this;
        }

        /**
         * 加载更多视图
         *
         * @param recyclerView 列表视图
         * @return builder
         */
        public Builder loadMoreView(LoadMoreRecyclerView recyclerView) {
            mLoadMoreRecyclerView = recyclerView;
            return this;
        }

        /**
         * 向服务器上传单个文件，需注意POST请求格式
         *
         * @param partName 标识名
         * @param file     文件
         * @return builder
         */
        public Builder file(String partName, File file) {
            // When a single file is set, MultipartRequest ignores any list given through files().
            mFilePartName = partName;
            mFile = file;
            return this;
        }

        /**
         * Paired by index: files.get(i) is sent under partNames.get(i), so partNames needs at
         * least as many entries as files.
         */
        public Builder files(List<String> partNames, List<File> files) {
            mFilePartNames = partNames;
            mFiles = files;
            return this;
        }

        public SwipeRefreshLayout getSwipeRefreshLayout() {
            return mSwipeRefreshLayout;
        }

        public LoadMoreRecyclerView getLoadMoreRecyclerView() {
            return mLoadMoreRecyclerView;
        }

        public String getUrl() {
            return url;
        }

        public int getMethod() {
            return this.method;
        }

        public Context getContext() {
            return context;
        }

        public JSONObject getData() {
            return data;
        }

        public ILoadingDataView getDialog() {
            return dialog;
        }

        public boolean isForceRefresh() {
            return isForceRefresh;
        }

        public int getCacheTime() {
            return cacheTime;
        }

        public String getTagRequest() {
            return tagRequest;
        }

        public boolean isRetry() {
            return isRetry;
        }

        public boolean isStringRequest() {
            return isStringRequest;
        }

        public String getDomain() {
            return domain;
        }

        public Response.ErrorListener getErrorListener() {
            return errorListener;
        }

        public Response.Listener<JSONObject> getResponseListener() {
            return responseListener;
        }

        public Response.Listener<String> getResponseStringListener() {
            return responseStringListener;
        }

        public String getFilePartName() {
            return mFilePartName;
        }

        public File getFile() {
            return mFile;
        }

        public List<String> getFilePartNames() {
            return mFilePartNames;
        }

        public List<File> getFiles() {
            return mFiles;
        }
    }

    /**
     * 移除字符串开始的斜杠
     *
     * @param urlApi url地址
     * @return 新的url
     */
    public static String removeBackslash(String urlApi) {
        // 去除前面的斜杠或反斜杠
        while (!urlApi.isEmpty() && (urlApi.charAt(0) == '/' || urlApi.charAt(0) == '\\')) {
            // Repeats until the first character is neither a slash nor a backslash, so two slashes
            // and a backslash in front of a/b leave a/b, and "/" becomes empty; inner slashes are
            // kept.
            urlApi = urlApi.substring(1);
        }
        return urlApi;
    }
}
