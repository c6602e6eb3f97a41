/*
 * Shows short or long toasts in a custom centred layout, and cancels the previous toast first so
 * that only the newest is on screen.
 */
package com.obdenia.core.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obdenia.core.R;

public class ToastUtils {

    /**
     * The last toast created, kept so that the next call can cancel it before showing a new one.
     */
    private static Toast mCurrentToast = null;

    public static void showToastShort(Context context, String content) {
        Toast toast = createNormalToast(context, content);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToastLong(Context context, String content) {
        Toast toast = createNormalToast(context, content);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    private static Toast createNormalToast(Context context, String content) {
        if (mCurrentToast != null) {
            mCurrentToast.cancel();
        }

        // A null parent is used because the Toast itself hosts this view as its content.
        View v = LayoutInflater.from(context)
                .inflate(R.layout.common_toast_custom_normal, null);
        TextView textView = v.findViewById(R.id.tv_common_toast_normal);
        textView.setText(content);

        Toast toast = new Toast(context);
        toast.setView(v);

        toast.setGravity(Gravity.CENTER, 0, 0); // 中间显示

        mCurrentToast = toast;

        return toast;
    }
}
