/*
 * Routes Volley errors through a static chain of handlers shared by every instance. A static block
 * registers the 503 handler first, then the network handler. Each error passes down the chain
 * until a handler returns true.
 */
package com.obdenia.core.http;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.obdenia.core.GlobalInfo;
import com.obdenia.core.utils.ToastUtils;

import java.util.ArrayList;

public class VolleyResponseErrorListener implements Response.ErrorListener{
	/**
	 * 所有实例共享的Error处理器
	 */
	private static ArrayList<ErrorHandler> errorHandlers;
	
	static{
		// 加载处理器
		VolleyResponseErrorListener instance = new VolleyResponseErrorListener();
		instance.addErrorHandler(instance.new Error503Handler());
		instance.addErrorHandler(instance.new NetworkErrorHandler());// 网络错误处理器
	}
	
	public void addErrorHandler(ErrorHandler requestListener){
		if(errorHandlers == null)
			errorHandlers = new ArrayList<ErrorHandler>();
		// Duplicates are found with equals, which these handlers inherit from Object, so only the
		// very same instance is skipped.
		if(!errorHandlers.contains(requestListener))
			errorHandlers.add(requestListener);
	}
	
	public void onErrorResponse(VolleyError error) {
		// 处理器链式处理error
		if(errorHandlers != null){
			for(ErrorHandler handler : errorHandlers){
				if(handler.process(error))
					break;// 被处理器处理掉，则阻止继续传递
			}
		}
	}
	
	/**
	 * 通用错误处理器接口
	 * 
	 */
	interface ErrorHandler {
		/**
		 * @return 是否中断传递
		 */
	    public boolean process(VolleyError error);
	}
	
	/**
	 * 503错误处理器
	 * 
	 */
	class Error503Handler implements ErrorHandler{
		public boolean process(VolleyError error) {
			// Returns true for a 503, so the network handler never sees that error.
			boolean missed = false;
			if (error.networkResponse != null && error.networkResponse.statusCode == 503) {
				missed = true;
				ToastUtils.showToastLong(GlobalInfo.getInstance().getContext(), "服务器开小差了，请稍后再试吧");
			}
			return missed;
		}
	}
	
	/**
	 * 网络错误处理器
	 * 
	 */
	class NetworkErrorHandler implements ErrorHandler{
		public boolean process(VolleyError error) {
			// Always returns false. It calls onNetworkError on the instance made in the static
			// block, not on the listener that received the error.
			if(error instanceof NetworkError || error instanceof TimeoutError)
				onNetworkError(error);
			return false;
		}
	}
	
	public void onNetworkError(VolleyError error){
		ToastUtils.showToastShort(GlobalInfo.getInstance().getContext(), "网络错误");
	}
}
