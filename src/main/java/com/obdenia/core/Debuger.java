/*
 * Debug helpers gated by a static debug flag: Log output under one shared tag, short toasts, and
 * an assertion through the Verifier singleton. On a false condition, Verifier logs a marker and a
 * stack trace. If the failing call is not on the thread that first created the Verifier, it also
 * posts a toast request to that thread. It then keeps the calling thread in a sleep loop with no
 * exit.
 */
package com.obdenia.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.obdenia.core.utils.ToastUtils;

public class Debuger
{
	static final String LogTag = "LogTag";

	public static class Verifier
	{
		public static final String VARIFY_FAILURE = "Varify failure!";
		public static Verifier mInstance = null;
		/**
		 * These record the creating thread. A no-argument Handler binds to that thread's Looper,
		 * so the first getInstance call must come from a thread that has one, or the Handler
		 * constructor throws.
		 */
		private long mUIThreadId = -1l;
		private Handler mMessageHandler = null;
		private Verifier()
		{
			mMessageHandler = new MessageHandler();
			mUIThreadId = Thread.currentThread().getId();
		}

		class MessageHandler extends Handler
		{
			public static final int ERROR_MSG  = 1;
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case ERROR_MSG:
						ToastUtils.showToastShort(GlobalInfo.getInstance().getContext(), VARIFY_FAILURE);
						break;
					default:
						break;
				}
				super.handleMessage(msg);
			}
		}

		public void verify(boolean correct)
		{
			if (getDebugMode() == true)
			{
				if (correct == false)
				{
					try
					{
						// Throwing and catching here yields an exception whose stack trace shows
						// the call path into verify.
						throw new Exception();
					}
					catch (Exception e)
					{
						printfError("============== VARIFY_FAILURE ==============");
						e.printStackTrace();
						
						// On the creating thread the failure is only logged and verify returns.
						// Other threads send the toast through the Handler, so it runs on the
						// thread that owns it.
						if (mUIThreadId != Thread.currentThread().getId())
						{
							Message msg = new Message();
							msg.what = MessageHandler.ERROR_MSG;
							mMessageHandler.sendMessage(msg);
							// 程序等待，不再继续
							while (true)
							{
								try
								{
									Thread.sleep(1000);
								}
								catch (Exception e1)
								{
								}
							}
						}
					}
				}
			}
		}

		/**
		 * The instance is created lazily without locking, and whichever thread calls this first
		 * becomes the thread that verify compares against.
		 */
		public static Verifier getInstance()
		{
			if (mInstance == null)
				mInstance = new Verifier();
			return mInstance;
		}

	}

	/**
	 * Both flags are private and nothing here assigns them, so they stay true.
	 */
	private static boolean mIsDebugMode = true;
	public static boolean getDebugMode()
	{
		return mIsDebugMode;
	}

	private static boolean mShowVersionInfo = true;
	public static boolean getShowVersion()
	{ 
		return mShowVersionInfo;
	}

	public static void Assert(boolean correct)
	{
		Debuger.Verifier.getInstance().verify(correct);
	}

	public static void printfLog(String tag, String log)
	{
		if (mIsDebugMode == true) 
		{
			if (log != null) 
			{
				Log.i(tag, log); 
			}
		}
	}

	public static void printfLog(String log)
	{
		printfLog(LogTag,log);
	}

	/**
	 * This overload logs even when debug mode is off, unlike the one below.
	 */
	public static void printfError(String log)
	{
		Log.e(LogTag, log); 
	}

	public static void Toast(Context activity ,String log)
	{
		if (mIsDebugMode == true)
		{
		   Toast.makeText(activity, log, Toast.LENGTH_SHORT).show();
		}
	}

	public static void printfError(String log, Exception e)
	{
		if (mIsDebugMode  == true)
		{
			Log.e(LogTag, log); 
			e.printStackTrace();
		}

	}


	/**
	 * stacks[0] is the frame where the Throwable was created, which is this method. The result is
	 * 0 whenever debug mode is off.
	 */
	public int getLine()
	{
		int line = 0;
		
		if (mIsDebugMode)
		{
			StackTraceElement[] stacks = new Throwable().getStackTrace();
			line = stacks[0].getLineNumber();
		}
		
		return line;
	}
}
