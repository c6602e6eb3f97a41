/*
 * Requests runtime permissions through RxPermissions and reports success through a
 * PermissionGrantCallBack, with explanatory dialogs when the user refuses. Both requestPermission
 * overloads bind an RxPermissions to their host and funnel into realRequestPermission, which skips
 * the system prompt when everything is already granted. After a refusal it either sends the user
 * to the app's settings page, if any permission can no longer be prompted for, or explains the
 * need and retries through showNeedPermissionDialog, which calls realRequestPermission again. The
 * static map supplies the descriptions that getPermissionDesc lines up with a permission array.
 */
package com.obdenia.core.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PermissionManager {
    private static PermissionManager mInstance;
    /**
     * Maps a permission name to its description; coarse and fine location share one text, as do
     * read and write contacts.
     */
    private static HashMap<String, String> mPermissionDescMap = new HashMap<>();

    static {
        mPermissionDescMap.put(Manifest.permission.CAMERA, "访问照相机");
        mPermissionDescMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "访问存储文件");
        mPermissionDescMap.put(Manifest.permission.READ_PHONE_STATE, "访问电话信息");
        mPermissionDescMap.put(Manifest.permission.ACCESS_COARSE_LOCATION, "访问位置信息");
        mPermissionDescMap.put(Manifest.permission.ACCESS_FINE_LOCATION, "访问位置信息");
        mPermissionDescMap.put(Manifest.permission.RECORD_AUDIO, "访问麦克风");
        mPermissionDescMap.put(Manifest.permission.WRITE_CONTACTS, "访问通讯录");
        mPermissionDescMap.put(Manifest.permission.READ_CONTACTS, "访问通讯录");
    }

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        // Double-checked locking: the outer check avoids taking the lock once the instance exists,
        // and the inner check stops two threads that both saw null from each creating an instance.
        if (mInstance == null) {
            synchronized (PermissionManager.class) {
                if (mInstance == null) {
                    mInstance = new PermissionManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 请求权限
     *
     * @param flagActivity 申请权限的Activity
     * @param permission   权限
     * @param permissionDesc 权限说明，必须和permission数组对应，不需要显示文字的传""
     * @param callBack     请求权限回调，告诉调用者对应权限都获取了，可以调用了。
     */
    public void requestPermission(final FragmentActivity flagActivity, final String[] permission, String[] permissionDesc, final PermissionGrantCallBack callBack) {
        RxPermissions rxPermissions = new RxPermissions(flagActivity);
        realRequestPermission(flagActivity, rxPermissions, permission, permissionDesc, callBack);
    }

    /**
     * 请求权限
     *
     * @param fragment     申请权限的fragment
     * @param permission   权限
     * @param permissionDesc 权限说明，必须和permission数组对应，不需要显示文字的传""
     * @param callBack     请求权限回调，告诉调用者对应权限都获取了，可以调用了。
     */
    public void requestPermission(final Fragment fragment, final String[] permission, String[] permissionDesc, final PermissionGrantCallBack callBack) {
        RxPermissions rxPermissions = new RxPermissions(fragment);
        // Permission checks and dialogs need an Activity, so the fragment's host is passed; the
        // fragment must be attached, or getActivity() returns null.
        realRequestPermission(fragment.getActivity(), rxPermissions, permission, permissionDesc, callBack);
    }

    /**
     * @param flagActivity 申请权限的Activity
     * @param permission   权限
     * @param callBack     请求权限回调，告诉调用者对应权限都获取了，可以调用了。
     */
    private void realRequestPermission(final FragmentActivity flagActivity, final RxPermissions rxPermissions, final String[] permission, final String[] permissionDesc, final PermissionGrantCallBack callBack) {
        // If either array is null or their lengths differ, the request is dropped without a word
        // and callBack is never invoked.
        if (permission != null && permissionDesc != null && permission.length == permissionDesc.length) {
            List<String> needList = new ArrayList<>();  //记录需要申请的权限
            // Only permissions not yet held are requested; for example, with CAMERA granted and
            // WRITE_EXTERNAL_STORAGE not, needList holds just the storage permission.
            for (int i = 0; i < permission.length; i++) {
                if (ContextCompat.checkSelfPermission(flagActivity, permission[i]) != PackageManager.PERMISSION_GRANTED) {
                    needList.add(permission[i]);
                }
            }
            if (needList.isEmpty()) {
                if (callBack != null) {
                    // The callback receives the full requested array, not just needList.
                    callBack.grant(permission);
                }
                return;
            }

            // RxPermissions emits a single Boolean here, which is true only if every requested
            // permission was granted.
            rxPermissions.request(needList.toArray(new String[needList.size()])).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    if (aBoolean) {
                        if (callBack != null) {
                            callBack.grant(permission);  //授权了
                        }
                    } else {
                        //当选择不再提示，shouldShowRequestPermissionRationale返回值是false，
                        if (limitShowRequestPermissionRationale(flagActivity, permission)) {
                            showOpenPermissionDialog(flagActivity, permissionDesc);
                        } else {
                            // The retry dialog re-enters realRequestPermission, so this cycle
                            // repeats until the user grants everything or taps cancel, which
                            // finishes the activity.
                            showNeedPermissionDialog(flagActivity, rxPermissions, permission, permissionDesc, callBack);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true at the first permission that is both ungranted and has
     * shouldShowRequestPermissionRationale false, which after a refusal means the system will no
     * longer show its prompt; an empty array returns false.
     */
    public boolean limitShowRequestPermissionRationale(Activity flagActivity, String[] permission) {
        for (String aPermission : permission) {
            if (ContextCompat.checkSelfPermission(flagActivity, aPermission) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(flagActivity, aPermission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dialog cannot be cancelled, so it has only two exits: open this app's details page in
     * system settings, or cancel. Both finish the activity.
     */
    private void showOpenPermissionDialog(final FragmentActivity flagActivity, String[] permissionDesc) {
        StringBuffer message = new StringBuffer("已禁用权限，请手动授予以下权限：\n\n");
        for (String aPermissionDesc:permissionDesc){
            message.append(aPermissionDesc+"\n");
        }
        AlertDialog dialog = new AlertDialog.Builder(flagActivity)
                .setMessage(message.toString())
                .setCancelable(false)
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri packageURI = Uri.parse("package:" + flagActivity.getPackageName());
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                        flagActivity.startActivity(intent);
                        flagActivity.finish();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        flagActivity.finish();
                    }
                }).create();
        dialog.show();
    }

    /**
     * The result has the same length as the input, so it passes realRequestPermission's length
     * check; for example, getPermissionDesc(CAMERA, SEND_SMS) yields the camera text and null,
     * because SEND_SMS is not in the map.
     */
    public static String[] getPermissionDesc(String... permission) {
        String[] result = new String[permission.length];
        for (int i = 0; i < permission.length; i++) {
            result[i] = mPermissionDescMap.get(permission[i]);
        }
        return result;
    }

    public interface PermissionGrantCallBack {
        /**
         * Called only once every requested permission is held, and it receives the caller's
         * original array.
         */
        void grant(String[] permission);
    }

    private void showNeedPermissionDialog(final FragmentActivity flagActivity, final RxPermissions rxPermissions, final String[] permission, final String[] permissionDesc, final PermissionGrantCallBack callBack) {
        StringBuffer message = new StringBuffer("唯美美妆需要以下权限才能正常使用哦:\n\n");
        for (String aPermissionDesc:permissionDesc){
            message.append(aPermissionDesc+"\n");
        }
        AlertDialog dialog = new AlertDialog.Builder(flagActivity)
                .setTitle("权限提醒")
                .setMessage(message.toString())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Asks again with the same arguments, so realRequestPermission rechecks
                        // which permissions are still missing.
                        realRequestPermission(flagActivity, rxPermissions, permission, permissionDesc, callBack);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                flagActivity.finish();
            }
        }).setCancelable(false).create();
        dialog.show();
    }
}
