/*
 * Sends a POST whose multipart body is built once from a HttpRequestHelper.Builder: either a
 * single file or an indexed list of files, plus each key of the builder's JSON data as a UTF-8
 * text part. Body and content type come from the same entity, so their boundary matches; extra
 * headers are merged in when the request is sent, and the JSON reply is parsed with the charset
 * named in the response headers. Success and failure both hide the builder's dialog and stop its
 * refresh view before reaching the listeners.
 */
package com.obdenia.core.http;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdenia.core.Debuger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传文件专用请求
 */
public class MultipartRequest extends Request<JSONObject> {

    private HttpRequestHelper.Builder mBuilder;

    /**
     * Filled in the constructor and serialized again on every getBody call.
     */
    private MultipartEntity entity = new MultipartEntity();

    private ExtraHeaderJsonRequest.ExtraHeaderInfo mExtraHeaderInfo = null;

    public MultipartRequest(HttpRequestHelper.Builder builder) {
        // The builder's error listener becomes Volley's, which super.deliverError below calls.
        super(Method.POST, builder.getUrl(), builder.getErrorListener());
        mBuilder = builder;
        buildMultipartEntity();
    }

    private void buildMultipartEntity() {
        // The single file wins; the list is used only when no single file is set.
        if (mBuilder.getFile() != null) {
            entity.addPart(mBuilder.getFilePartName(), new FileBody(mBuilder.getFile()));
        } else if (mBuilder.getFiles() != null && mBuilder.getFiles().size() > 0) {
            for (int i = 0; i < mBuilder.getFiles().size(); i++) {
                entity.addPart(mBuilder.getFilePartNames().get(i), new FileBody(mBuilder.getFiles().get(i)));
            }
        }

        try {
            if (mBuilder.getData() != null) {
                Iterator<String> it = mBuilder.getData().keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object value = mBuilder.getData().get(key);
                    // Every value, including numbers and nested objects, is sent as its toString
                    // text.
                    entity.addPart(key, new StringBody(value.toString(), Charset.forName("UTF-8")));
                }
            }
        } catch (UnsupportedEncodingException e1) {
            // An encoding or JSON failure stops adding data parts but keeps the parts already
            // added.
            VolleyLog.e("UnsupportedEncodingException");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getBodyContentType() {
        // Includes the boundary generated by the entity, which must match the one written by
        // getBody.
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            entity.writeTo(bos);
        } catch (IOException e) {
            // On an IOException the bytes written so far are still returned and sent.
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }

        return bos.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(
            NetworkResponse response) {

        Response<JSONObject> ret;
        try {
            // The charset comes from the Content-Type header, with Volley's default when none is
            // given, and the cache headers of the reply are kept.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            ret = Response.success(
                    new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            ret = Response.error(new ParseError(e));
        } catch (JSONException je) {
            ret = Response.error(new ParseError(je));
        }
        return ret;
    }

    public void setExtraHeaderInfo(ExtraHeaderJsonRequest.ExtraHeaderInfo extraHeaderInfo) {
        mExtraHeaderInfo = extraHeaderInfo;
    }

    @Override
    public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {

        Map<String, String> headers = super.getHeaders();

        // Volley's base getHeaders returns an empty immutable map, so a new HashMap is needed
        // before extra headers can be added.
        if (headers.isEmpty()) {
            headers = new HashMap<String, String>();
        }
        if (mExtraHeaderInfo != null) { //增加额外的头部信息
            mExtraHeaderInfo.appendHeaders(headers);
        }
        return headers;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (response != null) {
            if (Debuger.getDebugMode()) {
                Log.d("postJsonInfo", "服务器返回:" + response.toString());
            }
        }

        if (mBuilder.getDialog() != null) {
            mBuilder.getDialog().hide();
        }
        if (mBuilder.getSwipeRefreshLayout() != null) {
            mBuilder.getSwipeRefreshLayout().setRefreshing(false);
        }
        // Requires a response listener; unlike deliverError, this path does not notify the
        // load-more view.
        mBuilder.getResponseListener().onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        if (mBuilder.getDialog() != null) {
            mBuilder.getDialog().hide();
        }
        if (mBuilder.getSwipeRefreshLayout() != null) {
            mBuilder.getSwipeRefreshLayout().setRefreshing(false);
        }
        if (mBuilder.getLoadMoreRecyclerView() != null) {
            mBuilder.getLoadMoreRecyclerView().loadError();
        }
        // After the views are reset, the error goes on to the listener given to the constructor.
        super.deliverError(error);
    }
}
