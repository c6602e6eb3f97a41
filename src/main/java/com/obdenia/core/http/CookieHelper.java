/*
 * Holds the cookies and session id that requests send, taken from Set-Cookie response headers and
 * saved in shared preferences. Requests hand response headers to extractHeaderInfo, which runs on
 * the handler's thread. It either replaces the whole cookie list when an ss cookie arrives or
 * swaps only the appdbaj entry. getCookieString returns the concatenated list, reloading it from
 * storage when empty. Each session id parsed from an ss cookie goes into mSessionId and is
 * announced to the registered UpdateSessionListener instances; clearCookie wipes both memory and
 * storage.
 */
package com.obdenia.core.http;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.obdenia.core.Debuger;
import com.obdenia.core.GlobalInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 功能: 存储cookie的类<br>
 * 需要配合com.android.volley.*使用
 *
 */
public class CookieHelper {

	public static final String CONFIG_COOKIE_NAME = "cookie_with_ss";
	/**
	 * Prefix written before each entry in the stored string, and used as the split marker when
	 * reading it back.
	 */
	private final static String COOKIE_DIVIDER = "Set-Cookie:";

	// form token key in the header
	public final static String FORM_TOKEN_KEY = "__form_token__";

	private static CookieHelper mInstance = null;
	private String mCookieString = null;
	/**
	 * Each entry is one Set-Cookie value. mCookieString is these entries joined with no separator.
	 */
	private List<String> mStrCookieList = new ArrayList<String>();
	private String mFormToken = "";
	public String mSessionId = "";

	private Context mContext;

	private List<UpdateSessionListener> mUpdateSessionListeners = new ArrayList<>();

	//用于将接口请求回调从Http请求线程切换到UI线程用~
	private Handler mHandlerOnUiThread = new Handler();

	/**
	 * 构造函数
	 */
	private CookieHelper() {
	}

	/**
	 * 获取单件
	 * @return
	 */
	public static CookieHelper getInstance() {
		// Created on the first call; every later call returns the same instance.
		if (mInstance == null) {
			mInstance = new CookieHelper();
		}
		return mInstance;
	}

	/**
	 * 设置context
	 * @param context
	 */
	public void setCookieContext(Context context) {
		mContext = context;
	}

	/**
	 * 抽取form token
	 * @param headers
	 */
	private void extractToken(Header[] headers) {
		for (int i = 0; i < headers.length; i++) {
			String key = headers[i].getName();
			String value = headers[i].getValue();
			if (key.compareTo(FORM_TOKEN_KEY) == 0) {
				mFormToken = value;
			}
		}
	}

	/**
	 * 得到 form token
	 * @return token
	 */
	public String getFormToken() {
		return mFormToken;
	}

	/**
	 * 把服务器返回的 cookie 存储到本地
	 * @param headers 响应的 cookie内容
	 */
	public void extractHeaderInfo(final Header[] headers) {
		// Parsing happens in the posted Runnable, so the held cookies change only after this
		// method returns and the handler's thread runs it.
		mHandlerOnUiThread.post(new Runnable() {
			@Override
			public void run() {
				String cookies = "";
				String subCookieOf_appdbaj = "";
				List<String> cookieList = new ArrayList<String>();
				boolean is_ss_existed = false;

				for (int i = 0; i < headers.length; i++) {
					String key = headers[i].getName();
					String value = headers[i].getValue();
					if (key.compareTo("Set-Cookie") == 0) {
						// A value containing "ss=" marks a new session, and its id is parsed at
						// once.
						if (-1 != value.indexOf("ss=")) {
							extractSessionId(value);
							is_ss_existed = true;
						}
						if (-1 != value.indexOf("appdbaj=")) {
							subCookieOf_appdbaj = value;
						}

						// Each value gets a trailing ';' so joined values stay apart, e.g. "a=1"
						// and "b=2" become "a=1;b=2;".
						cookieList.add(value + ";");
						cookies += value;
						cookies += ";";

					}
				}

				Debuger.printfLog("============== received cookie ===============\n" + cookies);

				// With appdbaj but no ss, the held list keeps its other entries, only that one is
				// replaced, and nothing is saved. With ss, the received set replaces the list and
				// is saved. Headers with neither change nothing.
				if (!is_ss_existed && subCookieOf_appdbaj.length() > 0) {
					updateAppdbaj(mStrCookieList, subCookieOf_appdbaj);
					mCookieString = combineCookieString(mStrCookieList);
					Debuger.printfLog("update the appdbaj only...");
				} else if (is_ss_existed && cookieList.size() != 0) {
					Debuger.Verifier.getInstance().verify(!TextUtils.isEmpty(cookies));
					mStrCookieList = cookieList;
					mCookieString = combineCookieString(cookieList);
					if (is_ss_existed) {
						saveCookieConfig();
					}
				}
			}
		});

	}

	/**
	 * 存储 cookie
	 */
	private void saveCookieConfig() {
		// 把cookie的值存储到本地中
		Context context = GlobalInfo.getInstance().getContext();

		String cookieString = "";
		for (int i = 0; i < mStrCookieList.size(); ++i) {
			String subCookie = mStrCookieList.get(i);
			cookieString += COOKIE_DIVIDER;
			cookieString += subCookie;
		}
		Debuger.printfLog("response cookieString put:" + cookieString);
		GlobalInfo.setSharePreference(context, CONFIG_COOKIE_NAME, cookieString);
	}

	/**
	 * 加载本地存储的 cookie
	 * @return cookie 内容
	 */
	public String loadCookieConfig() {
		Context context = GlobalInfo.getInstance().getContext();
		String cookieString = GlobalInfo.getSharePreference(context,
				CONFIG_COOKIE_NAME);// 读cookie的config
		Debuger.printfLog("response cookieString get:" + cookieString);
		List<String> cookieList = new ArrayList<String>();
		// E.g. "Set-Cookie:a=1;Set-Cookie:b=2;" splits into "", "a=1;" and "b=2;". The empty first
		// piece is dropped by the isEmpty test.
		String[] cookieArray = cookieString.split(COOKIE_DIVIDER);
		for (int i = 0; i < cookieArray.length; ++i) {
			String subCookie = cookieArray[i];
			subCookie = subCookie.trim();
			if (!subCookie.isEmpty()) {
				cookieList.add(subCookie);
				if (-1 != subCookie.indexOf("ss=")) {
					// Reading back also restores mSessionId and notifies the session listeners.
					extractSessionId(subCookie);
				}
			}
		}
		mStrCookieList = cookieList;
		mCookieString = combineCookieString(mStrCookieList);
		return mCookieString;
	}

	/**
	 * 更新 appdbaj
	 * @param cookieList cookie 记录表
	 * @param newAppdbaj 新的 appdbaj 值
	 */
	private void updateAppdbaj(List<String> cookieList, String newAppdbaj) {
		// Only the first matching entry is replaced, and the new one goes to the end of the list.
		// If nothing matches, the list is left as it was.
		for (int i = 0; i < cookieList.size(); ++i) {
			if (-1 != cookieList.get(i).indexOf("appdbaj=")) {
				cookieList.remove(i);
				cookieList.add(newAppdbaj);
				break;
			}
		}
	}

	/**
	 * 更新设置cookie项
	 * @param cookieList cookie 记录表
	 * @param newValue 值
	 * @param strSubType 设置类型
	 */
	private void updateSubItem(List<String> cookieList, String newValue,
			String strSubType) {
		for (int i = 0; i < cookieList.size(); ++i) {
			if (-1 != cookieList.get(i).indexOf(strSubType)) {
				cookieList.remove(i);
				cookieList.add(newValue);
				break;
			}
		}
	}

	/**
	 * cookie 表项合并
	 * @param cookieList cookie 记录表
	 * @return 合并后记录内容
	 */
	private String combineCookieString(List<String> cookieList) {
		String cookies = "";
		for (int i = 0; i < cookieList.size(); ++i) {
			String subCookie = cookieList.get(i);
			cookies += subCookie;
		}
		return cookies;
	}

	/**
	 * 返回存放cookie的string
	 * @return
	 */
	public String getCookieString() {
		// While nothing is held, each call reads storage again, so an empty stored value means a
		// reload on every call.
		if (TextUtils.isEmpty(mCookieString)) {
			loadCookieConfig();
		}
		return mCookieString;
	}

	/**
	 * 返回session的id
	 * @return 返回session id
	 */
	public String getSessionId() {
		return mSessionId;
	}

	/**
	 * 抽取 session id
	 * @param strCookie cookie字符串
	 */
	private void extractSessionId(String strCookie) {

		Debuger.printfLog(">>> extractSessionId >>>");
		Debuger.printfLog(strCookie);

		// Expects the quoted form ss="value", e.g. ss="ab12"; Path=/ yields ab12. Without the
		// closing quote and semicolon, the id and listeners are left untouched.
		String ss = "ss=\"";
		int startPos = strCookie.indexOf(ss);
		int endPos = strCookie.indexOf("\";", startPos + ss.length());
		if (-1 != startPos && -1 != endPos) {
			mSessionId = strCookie.substring(startPos + ss.length(), endPos);

			if (mUpdateSessionListeners != null) {
				// Every registered listener is called on each successful extraction, including
				// when cookies are reloaded from storage.
				for (UpdateSessionListener updateSessionListener : mUpdateSessionListeners)
					updateSessionListener.onUpdate();
				Debuger.printfLog(mSessionId);
			}
		}
	}

	public void setUpdateSessionListener(UpdateSessionListener updateSessionListener)
	{
		// contains uses equals, so a listener registered twice is kept once.
		if(!mUpdateSessionListeners.contains(updateSessionListener)) {
			mUpdateSessionListeners.add(updateSessionListener);
		}
	}
	
	public void clearCookie()
	{
		if(mStrCookieList.size()>0) {
			mStrCookieList.clear();
		}
		mCookieString = null;
		mSessionId = "";
		// Storage is cleared too, so a later getCookieString finds nothing to reload until a
		// response brings an ss cookie.
		GlobalInfo.setSharePreference(GlobalInfo.getInstance().getContext(), CONFIG_COOKIE_NAME, "");
	}

	/**
	 * session 更新接口
	 */
	public interface UpdateSessionListener{
		public void onUpdate();
	}
}
