/*
 * Volley JSON request that adds caller-supplied headers, captures cookies from responses and
 * manages the loading views tied to a HttpRequestHelper.Builder. parseNetworkResponse runs on
 * Volley's network thread: it decodes the UTF-8 body, collects headers for CookieHelper and, for
 * successful GET calls with a cache time, sets the cache entry's lifetime. deliverResponse and
 * deliverError then hide the dialog and refresh indicators before handing over to the listeners.
 * rawHeaders is shared with ExtraHeaderStringRequest, and getHeaders merges in the headers held by
 * ExtraHeaderInfo.
 */
package com.obdenia.core.http;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obdenia.core.Debuger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class ExtraHeaderJsonRequest extends JsonObjectRequest{
	
	private ExtraHeaderInfo mExtraHeaderInfo = null;

	/**
	 * Null when built through the five-argument constructor; every builder-driven step below is
	 * then skipped.
	 */
	private HttpRequestHelper.Builder mBuilder;


	public ExtraHeaderJsonRequest(int method, String url, JSONObject jsonRequest,
								  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
	}

	public ExtraHeaderJsonRequest(HttpRequestHelper.Builder builder){
		super(builder.getMethod(),builder.getUrl(),builder.getData(),builder.getResponseListener(),builder.getErrorListener());
		this.mBuilder = builder;
	}
	
	@Override
	protected Response<JSONObject> parseNetworkResponse(
			NetworkResponse response) {

		JSONObject parsed;
		Response<JSONObject> result;
		try {
			String strParsed = new String(response.data, "UTF-8");
			parsed = new JSONObject(strParsed);

			Header[] rawHeader = rawHeaders(response);

			// The fallback map holds one value per name, so repeated headers such as several
			// Set-Cookie lines arrive as only one.
			if(rawHeader == null || rawHeader.length == 0){
				//rawHeaders为空时用headers构造原始的header数据
				Map<String,String> headers = response.headers;
				rawHeader = new Header[headers.size()];
				Set<String> keys = headers.keySet();
				int index = 0;
				for(String key :keys){
					String value = headers.get(key);
					rawHeader[index] = new BasicHeader(key,value);
					index++;
				}
			}

			Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
			if(mBuilder!=null){
				// For a GET, reading apiCode throws when the reply has no integer apiCode, and the
				// catch then turns the whole reply into a ParseError.
				if(mBuilder.getMethod() == Request.Method.GET &&
						parsed.getInt("apiCode") == BaseResponseListener.SUCCEDD_CODE &&
						mBuilder.getCacheTime()>0){

					// parseCacheHeaders can return null. A bare entry is then built from the body
					// and headers so the cache time can still apply.
					if(entry == null){
						entry = new Cache.Entry();
						entry.data = response.data;
						entry.responseHeaders = response.headers;

						//获取服务器返回的时间戳
						String headerValue = response.headers.get("Date");

						//如果服务器返回了时间戳则设置
						if(headerValue != null){
							entry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
						}
					}

					// E.g. a cache time of 60 seconds sets both softTtl and ttl to now + 60 000
					// ms.
					long now = System.currentTimeMillis();

					//按设置的缓存时间(秒)计算延伸过期时间
					entry.softTtl = now + mBuilder.getCacheTime() * 1000;

					//正常的过期时间与延伸过期时间相同，超过之后只能走网络请求
					entry.ttl = entry.softTtl;
				}
			}
			// Response cookies are taken only while CookieHelper holds none, even after trying
			// storage. Once a cookie string exists, later Set-Cookie headers here are ignored.
			if(TextUtils.isEmpty(CookieHelper.getInstance().getCookieString()))
				CookieHelper.getInstance().extractHeaderInfo(rawHeader);

			result = Response.success(parsed, entry);
		}
		catch (Exception e) {
			// A failed UTF-8 decode or a body that is not a JSON object ends here as a ParseError,
			// which Volley passes to deliverError.
			result = Response.error(new ParseError(e));
		}
		
		return result;
	}
	
	/*
	 * 接收服务器数据反馈
	 * */

	@Override
	protected void deliverResponse(JSONObject response) {
		if(response!=null&& Debuger.getDebugMode()){
			Log.d("postJsonInfo","服务器返回:"+response.toString());
		}

		if(mBuilder!=null) {
			//如果context销毁了 之前发出的请求被回调后就不需要执行下面的代码
			if (mBuilder.getContext() instanceof Activity &&
					((Activity)mBuilder.getContext()).isFinishing()) {
				return;
			}

			if (mBuilder.getDialog() != null) {
				if (mBuilder.getContext() instanceof Activity) {
					if (!((Activity) mBuilder.getContext()).isFinishing()) {
						mBuilder.getDialog().hide();
					}
				} else {
					mBuilder.getDialog().hide();
				}
			}

			if (mBuilder.getSwipeRefreshLayout() != null) {
				mBuilder.getSwipeRefreshLayout().setRefreshing(false);
			}
		}
		super.deliverResponse(response);
	}

	@Override
	public void deliverError(VolleyError error) {
		// Unlike deliverResponse, errors still reach the error listener when the Activity is
		// finishing; only hiding the dialog is skipped then.
		if (mBuilder != null) {

			if (mBuilder.getDialog() != null) {
				if (mBuilder.getContext() instanceof Activity) {
					if (!((Activity) mBuilder.getContext()).isFinishing()) {
						mBuilder.getDialog().hide();
					}
				} else {
					mBuilder.getDialog().hide();
				}
			}

			if (mBuilder.getSwipeRefreshLayout() != null) {
				mBuilder.getSwipeRefreshLayout().setRefreshing(false);
			}

			if (mBuilder.getLoadMoreRecyclerView() != null) {
				mBuilder.getLoadMoreRecyclerView().loadError();
			}
		}
		super.deliverError(error);
	}

	/**
	 * Every response header, repeated ones such as Set-Cookie included; empty, never null.
	 */
	static Header[] rawHeaders(NetworkResponse response) {
		List<com.android.volley.Header> all = response.allHeaders;
		Header[] raw = new Header[all == null ? 0 : all.size()];
		for (int i = 0; i < raw.length; i++) {
			raw[i] = new BasicHeader(all.get(i).getName(), all.get(i).getValue());
		}
		return raw;
	}

	public void setExtraHeaderInfo(ExtraHeaderInfo extraHeaderInfo){
		mExtraHeaderInfo = extraHeaderInfo;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = super.getHeaders();
		// Volley's default getHeaders returns an immutable empty map, so an empty result is
		// swapped for a HashMap before extra headers are put.
		if (headers.isEmpty()) {
            headers = new HashMap<String, String>();
        }
		if(mExtraHeaderInfo!=null){
			mExtraHeaderInfo.appendHeaders(headers);
		}
        return headers;
	}

	/**
	 * 扩展类型
	 */
	public static class ExtraHeaderInfo {

		/**
		 * Created on the first addExtraHeader call. While it is null, appendHeaders adds nothing.
		 */
		private Map<String,String> mExtraHeaderMap = null;

		public ExtraHeaderInfo(){}

		/**
		 * A repeated key overwrites its earlier value. The live map is returned, so changes made
		 * to it show in later appendHeaders calls.
		 */
		public Map<String,String> addExtraHeader(String key, String value){
			if(mExtraHeaderMap ==null){
				mExtraHeaderMap = new HashMap<>();
			}
			mExtraHeaderMap.put(key,value);
			return mExtraHeaderMap;
		}

		/**
		 * Copies every extra header into the given map, replacing any header of the same name, and
		 * always returns 0.
		 */
		public int appendHeaders(Map<String,String> originHeaderMap){
			if(mExtraHeaderMap!=null){
				Set<String> keys = mExtraHeaderMap.keySet();
				if(keys!=null){
					for(String key : keys){
						String value = mExtraHeaderMap.get(key);
						originHeaderMap.put(key, value);
					}
				}
			}
			return 0;
		}
	}
}
