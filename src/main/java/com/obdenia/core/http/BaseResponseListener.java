/*
 * Base Volley listener for JSON replies that carry an integer apiCode, a msg and a data object.
 * onResponse checks apiCode against 1200, sends failures to onError and passes the data of
 * successful replies to the subclass's onDataDelivery. The isInterceptError flag, true by default,
 * decides whether a failure also shows msg as a short toast.
 */
package com.obdenia.core.http;

import com.android.volley.Response;
import com.obdenia.core.Debuger;
import com.obdenia.core.GlobalInfo;
import com.obdenia.core.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有代理商和用户网络回调监听基类
 */
public abstract class BaseResponseListener implements Response.Listener<JSONObject> {

    public static final int SUCCEDD_CODE = 1200;
    public boolean isInterceptError = true;

    @Override
    public void onResponse(JSONObject response) {
        // A missing apiCode, a missing msg on failure, or a data value that is not an object
        // raises JSONException. The catch then shows a generic toast, and neither onError nor
        // onDataDelivery runs.
        try {
            if (isInterceptError()) {
                int code = response.getInt("apiCode");
                if (code != SUCCEDD_CODE) {
                    String msg = response.getString("msg");
                    ToastUtils.showToastShort(GlobalInfo.getInstance().getContext(), msg);
                    onError(code);
                    return;
                }
            } else {
                int code = response.getInt("apiCode");
                if(SUCCEDD_CODE != code){
                    onError(code);
                    return;
                }
            }
            JSONObject data = response.getJSONObject("data");
            onDataDelivery(data);
        } catch (JSONException e) {
            ToastUtils.showToastShort(GlobalInfo.getInstance().getContext(), "网络通信错误");
        }
    }

    /**
     * The default handler only logs the code; subclasses override it to react to a non-1200
     * apiCode.
     */
    public void onError(int code) {
        Debuger.printfError("error code = " + code);
    }

    public abstract void onDataDelivery(JSONObject data);

    public boolean isInterceptError() {
        return isInterceptError;
    }

    /**
     * 设置为true时code不等于1200会提示msg并回调onError，设置为false时只回调onError
     * @param interceptError
     */
    public void setInterceptError(boolean interceptError) {
        isInterceptError = interceptError;
    }
}
