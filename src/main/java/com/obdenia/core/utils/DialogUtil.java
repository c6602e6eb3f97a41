/*
 * Builds a bottom-anchored dialog with two choices and shows it only while its activity can still
 * host it. Each button dismisses the dialog first and then calls one method of a
 * CameraDialogListener. The shorter getCameraDialog overloads fill in default texts and delegate
 * to the five-argument one. That method inflates the layout, wires the clicks, places the window,
 * and passes the dialog to onShowDialog, which records every dialog it shows in arrayDialogs.
 */
package com.obdenia.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obdenia.core.R;

import java.util.ArrayList;

public class DialogUtil {

    /**
     * Static, process-wide list that onShowDialog appends to each time it actually shows a dialog.
     */
    public static ArrayList<Dialog> arrayDialogs = new ArrayList<Dialog>();

    public static Dialog getCameraDialog(Activity activity, CameraDialogListener dialogClickListener) {
        return getCameraDialog(activity, dialogClickListener, "相册", "拍照");
    }

    public static Dialog getCameraDialog(Activity activity, CameraDialogListener dialogClickListener, String text1, String text2) {
        return getCameraDialog(activity, dialogClickListener, text1, text2, "");
    }

    public static Dialog getCameraDialog(Activity activity, final CameraDialogListener cameraDialogListener, String text1, String text2, String text3) {
        final Dialog dialog = new Dialog(activity, R.style.MenuDialogStyle);
        final Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        dialog.setContentView(R.layout.dialog_open_camera);
        TextView pictureView = dialog.findViewById(R.id.sales_forward_type_picture_tv);
        TextView cameraView = dialog.findViewById(R.id.sales_forward_type_camera_tv);
        pictureView.setText(text1);
        cameraView.setText(text2);
        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the listener runs with this dialog already
                // closed, so it can open a picker, camera or another dialog.
                dialog.dismiss();
                cameraDialogListener.onOpenPicture();
            }
        });

        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cameraDialogListener.onOpenCamera();
            }
        });
        // The window is anchored to the bottom, and its width is taken from the first value
        // returned by DensityUtil.getDisplayMetrics; a tap outside cancels it.
        int screenW = DensityUtil.getDisplayMetrics(activity)[0];
        lp.width = screenW;
        window.setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is returned even when onShowDialog declined to show it, so callers may get a
        // dialog that is not on screen.
        onShowDialog(activity, dialog);
        return dialog;
    }

    public static void onShowDialog(Activity activity, Dialog dialog) {
        // Activity.isDestroyed exists only from API 17, so older devices are checked for a null
        // activity alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity != null && !activity.isDestroyed()) {

                dialog.show();

                arrayDialogs.add(dialog);
            }
        } else {
            if (activity != null) {
                dialog.show();
                arrayDialogs.add(dialog);
            }

        }
    }


    public interface CameraDialogListener {
        void onOpenCamera();

        void onOpenPicture();

        void onOther();
    }
}
