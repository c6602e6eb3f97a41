/*
 * String counterpart of ExtraHeaderJsonRequest, built from a HttpRequestHelper.Builder. It decodes
 * the body as UTF-8, applies the same cookie capture and extra-header merge, and hides the
 * builder's dialog when a reply succeeds.
 */
package com.obdenia.core.http;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class ExtraHeaderStringRequest extends StringRequest {
    private ExtraHeaderJsonRequest.ExtraHeaderInfo mExtraHeaderInfo = null;

    private HttpRequestHelper.Builder mBuilder;

    public ExtraHeaderStringRequest(HttpRequestHelper.Builder builder) {
        // This StringRequest constructor uses GET whatever method the builder holds, and the
        // builder supplies its string listener rather than the JSON one.
        super(builder.getUrl(), builder.getResponseStringListener(), builder.getErrorListener());
        this.mBuilder = builder;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        Response<String> result;
        try {
            parsed = new String(response.data, "UTF-8");

            // Unlike the JSON request, there is no fallback to the headers map. With no raw
            // headers, CookieHelper gets an empty array and stores nothing.
            Header[] rawHeader = ExtraHeaderJsonRequest.rawHeaders(response);

            // The cache lifetime comes only from the response's own headers; the builder's cache
            // time is not applied here.
            Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
            if (TextUtils.isEmpty(CookieHelper.getInstance().getCookieString())) {
                CookieHelper.getInstance().extractHeaderInfo(rawHeader);
            }

            result = Response.success(parsed, entry);
        } catch (Exception e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    @Override
    protected void deliverResponse(String response) {
        // Runs on the main thread, where a loading view may be taken away.
        if (mBuilder.getDialog() != null) {
            // The dialog is hidden even if the owning Activity is finishing. Only successful
            // replies reach this step.
            mBuilder.getDialog().hide();
        }
        super.deliverResponse(response);
    }


    public void setExtraHeaderInfo(ExtraHeaderJsonRequest.ExtraHeaderInfo extraHeaderInfo) {
        mExtraHeaderInfo = extraHeaderInfo;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Same empty-map swap as in ExtraHeaderJsonRequest.getHeaders, done before the extra
        // headers are merged in.
        Map<String, String> headers = super.getHeaders();
        if (headers.isEmpty()) {
            headers = new HashMap<String, String>();
        }
        if (mExtraHeaderInfo != null) {
            mExtraHeaderInfo.appendHeaders(headers);
        }
        return headers;
    }
}
