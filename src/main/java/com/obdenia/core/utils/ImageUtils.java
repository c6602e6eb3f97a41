/*
 * Opens the system camera so that it writes a photo into a given file, but only after
 * PermissionManager confirms the CAMERA permission. The two takeCameraPhoto overloads differ only
 * in whether a FragmentActivity or a Fragment asks for the permission and receives the result
 * under the given request code. The Uri is built inside the grant callback, so nothing is launched
 * unless the permission is held.
 */
package com.obdenia.core.utils;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;

import java.io.File;

public class ImageUtils {
    public static void takeCameraPhoto(FragmentActivity fragmentActivity, File file, int code) {
        String[] permission = new String[]{Manifest.permission.CAMERA};
        PermissionManager.getInstance().requestPermission(fragmentActivity, permission, PermissionManager.getPermissionDesc(permission), new PermissionManager.PermissionGrantCallBack() {
            @Override
            public void grant(String[] permission) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(fragmentActivity, "com.obdenia.beautybatch.fileProvider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                fragmentActivity.startActivityForResult(intent, code);
            }
        });
    }

    public static void takeCameraPhoto(Fragment fragment, File file, int code) {
        String[] permission = new String[]{Manifest.permission.CAMERA};
        PermissionManager.getInstance().requestPermission(fragment, permission, PermissionManager.getPermissionDesc(permission), new PermissionManager.PermissionGrantCallBack() {
            @Override
            public void grant(String[] permission) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(fragment.getContext(), "com.obdenia.beautybatch.fileProvider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // Starting from the fragment sends the result to the fragment's own
                // onActivityResult with the same code, not only to its activity.
                fragment.startActivityForResult(intent, code);
            }
        });
    }
}
