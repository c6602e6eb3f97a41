/*
 * Shows a loading indicator as a dialog, as an overlay over a target view, or as both, chosen by
 * the bits of type. The constructor always builds the dialog but makes the embedded overlay only
 * when the VIEW bit is set. show() opens the dialog only when the DIALOG bit is set, then shows
 * the overlay if it exists, and hide() undoes both. EmbeddedLoadingView moves the target out of
 * its parent into a new FrameLayout with the overlay on top, at the same index and with the same
 * layout params, and hide puts the target back.
 */
package com.obdenia.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obdenia.core.Debuger;
import com.obdenia.core.R;

/**
 * 加载数据时显示的 View, 主要用于显示菊花...
 */
public class LoadingDataView extends LinearLayout implements ILoadingDataView {

	/**
	 * Bit flags: VIEW_DIALOG is DIALOG | VIEW, so both of the checks below match it.
	 */
	public static final int DIALOG = 0x01;
	public static final int VIEW = 0x02;
	public static final int VIEW_DIALOG = 0x03;

	private Context mContext;
	private Dialog mProgressDialog;
	private int mType;
	private EmbeddedLoadingView mEmbeddedView;

	public LoadingDataView(Context context) {
		this(context, DIALOG);
	}

	public LoadingDataView(Context context, int type) {
		this(context, null, type);
	}

	public LoadingDataView(Context context, View target, int type) {
		super(context);

		mContext = context;
		mType = type;
		// The modes are bits: VIEW covers the target in place, VIEW_DIALOG adds the dialog.
		if ((type & VIEW) != 0) {
			mEmbeddedView = new EmbeddedLoadingView(context);
			mEmbeddedView.setTarget(target);
		}

		// Built for every type, even VIEW alone, but shown only when the DIALOG bit is set.
		mProgressDialog = new Dialog(context, R.style.MyDialogTheme);
		initProgressDialog(mProgressDialog);
	}

	private void initProgressDialog(Dialog dialog) {
		// Transparent window with no dimming behind it, which outside touches do not close.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setCanceledOnTouchOutside(false);

		LayoutInflater inflater = dialog.getLayoutInflater();
		View v = inflater.inflate(R.layout.view_loading_data, null);
		dialog.setContentView(v);
	}

	private boolean init() {

		// The isShowing check keeps repeated show() calls from reopening a dialog that is already
		// up.
		if ((mType & DIALOG) != 0 && mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		if (mEmbeddedView != null) {
			mEmbeddedView.show();
		}

		return true;
	}

	@Override
	public void show() {
		init();
	}

	@Override
	public void hide() {
		// Exceptions from dismiss or the overlay are logged and swallowed, so hide() never throws.
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (mEmbeddedView != null) {
				mEmbeddedView.hide();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private int dipToPixels(int dip) {
		Resources resources = getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics());
		return (int) px;
	}

	/**
	 * The overlay is itself the loading view; mIsShown tracks whether it is currently wrapped
	 * around mTarget.
	 */
	public static class EmbeddedLoadingView extends LinearLayout implements ILoadingDataView {

		private View mTarget;
		private boolean mIsShown;

		private FrameLayout container = null;
		private Context mContext;

		public EmbeddedLoadingView(Context context) {
			this(context, null);
		}

		public EmbeddedLoadingView(Context context, @Nullable AttributeSet attrs) {
			super(context, attrs, 0);
			mContext = context;
		}

		@Override
		public void hide() {
			// recover layout
			if (mIsShown) {
				if (mTarget != null && container != null) {
					ViewGroup.LayoutParams lp = container.getLayoutParams();
					ViewGroup group = (ViewGroup) container.getParent();

					// If the container has already been detached, only the flag is cleared,
					// because there is no parent to put the target back into.
					if (group == null) {
						mIsShown = false;
						return;
					}

					// The container's index is read before it is removed so that the target
					// returns to the same slot.
					int index = group.indexOfChild(container);

					container.removeView(mTarget);
					container.removeView(EmbeddedLoadingView.this);
					group.removeView(container);

					container = null;

					if (mTarget.getParent() != null) {
						Debuger.printfError(">>>>>>>> mTarget parent view is not null >>>>>>>>");
					}

					// The container's params are the target's original ones, passed in applyTo, so
					// the target gets its old layout back.
					group.addView(mTarget, index, lp);
					group.invalidate();
				}
				mIsShown = false;
			}
		}

		@Override
		public void show() {

			Debuger.Verifier.getInstance().verify(mTarget != null);

			if (mTarget != null && !mIsShown) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				View rootView = inflater.inflate(R.layout.view_loading_data, null);
				// Clears any previous content so that repeated show and hide cycles do not stack
				// loading layouts.
				removeAllViews();

				setBackgroundColor(0);
				addView(rootView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// A clickable overlay takes the touches that land on it, so they do not reach the
				// target beneath.
				setClickable(true);
				setGravity(Gravity.CENTER);

				applyTo(mTarget);
				mIsShown = true;
			}
		}

		/**
		 * The target must already have a ViewGroup parent. It is removed from that parent before
		 * it is added to the container, because a view can have only one parent.
		 */
		private void applyTo(View target) {
			ViewGroup.LayoutParams lp = target.getLayoutParams();

			container = new FrameLayout(mContext);
			container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			ViewGroup group = (ViewGroup) target.getParent();
			int index = group.indexOfChild(target);
			group.removeView(target);
			container.addView(target);
			// The overlay is added after the target, so the FrameLayout draws it on top.
			container.addView(EmbeddedLoadingView.this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			group.addView(container, index, lp);
			setVisibility(VISIBLE);
			group.invalidate();
		}

		public void setTarget(View target) {
			this.mTarget = target;
		}

		public View getTarget() {
			return mTarget;
		}

		@Override
		public boolean isShown() {
			// Reports the overlay state rather than the view's visibility.
			return mIsShown;
		}
	}
}
