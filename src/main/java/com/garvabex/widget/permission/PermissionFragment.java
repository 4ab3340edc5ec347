/*
 * UI-less framework Fragment that issues the runtime permission request and hands the system
 * result to one stored callback. If asked to request before it is attached, it keeps the
 * permissions and request code and issues the request from onAttach instead. After delivering a
 * result it removes itself from the activity, so a later lookup by tag finds nothing and a fresh
 * instance is added. setRetainInstance keeps the callback and pending data across activity
 * re-creation.
 */
package com.garvabex.widget.permission;

import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * 权限申请帮助类 fragment
 */
public class PermissionFragment extends Fragment {
    private static final String TAG = "PermissionFragment";

    //存储权限回调
    private PermissionCallback permissionCallback;

    //权限申请时，发现宿主环境还没准备好，存储申请的临时信息，当 attach 时来最终发起权限申请
    private boolean hasPendingRequest = false;
    private String[] pendingPermissions;
    private int pendingRequestCode;

    /**
     * Receives the system's arguments unchanged from onRequestPermissionsResult.
     */
    public interface PermissionCallback {
        void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }
    public static PermissionFragment newInstance() {
        return new PermissionFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保证页面重建后，此 fragment 的数据不丢失
        setRetainInstance(true);
    }

    // 设置权限回调
    public void setPermissionCallback(PermissionCallback callback) {
        this.permissionCallback = callback;
    }

    // 请求权限
    public void requestPermissionsFromFragment(String[] permissions, int requestCode) {
        // 检查Fragment是否已经attach到Activity
        if (isAdded()) {
            //发起权限申请
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Below API level M nothing is requested and onRequestPermissionsResult is not
                // reached, so the stored callback is not called.
                requestPermissions(permissions, requestCode);
            }
        } else {
            //存储待申请权限的临时信息
            pendingPermissions = permissions;
            pendingRequestCode = requestCode;
            // Set after the data it guards, so onAttach never sees the flag without the
            // permissions.
            hasPendingRequest = true;
        }
    }

    @Override
    public void onAttach(@Nullable Context context) {
        super.onAttach(context);
        //有待申请的权限时，attach 后再发起申请
        if (hasPendingRequest && pendingPermissions != null) {
            //确保在 UI 线程中进行权限请求
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The request is issued and the pending fields cleared only while added;
                    // otherwise they stay for a later attach.
                    if (isAdded()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            //发起权限申请
                            requestPermissions(pendingPermissions, pendingRequestCode);
                        }

                        //清理临时信息
                        hasPendingRequest = false;
                        // pendingRequestCode is not reset because it is only read while
                        // hasPendingRequest is true.
                        pendingPermissions = null;
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //回调结果
        if (permissionCallback != null) {
            // The callback stays set after delivery; removing the fragment below is what ends its
            // use.
            permissionCallback.onPermissionResult(requestCode, permissions, grantResults);
        }
        //回调完后需要删除自己，避免重复回调的可能性
        removeFromActivity();
    }

    private void removeFromActivity() {
        // Skips removal once detached or without an activity; commitAllowingStateLoss lets the
        // removal go through even after the activity saved its state.
        if (getActivity() != null && this.isAdded()) {
            getActivity().getFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss();
        }
    }
}
