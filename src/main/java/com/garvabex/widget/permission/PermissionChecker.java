/*
 * Requests Android runtime permissions for an activity and reports one combined result through
 * PermissionRequestCallback. request first filters out permissions that are already granted; if
 * none remain it answers right away, otherwise it gets a UI-less PermissionFragment by tag,
 * installs a callback on it, and asks it to request only the missing ones. When the fragment
 * delivers the system result, the callback merges it with the permissions that were already
 * granted before deciding overall success. The static helpers check device features and grant
 * state without involving the fragment.
 */
package com.garvabex.widget.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionChecker {
    /**
     * Tag used to look up an existing helper fragment, so repeated requests reuse one instance
     * instead of adding another.
     */
    private static final String FRAGMENT_TAG = "PermissionFragment";

    private final Activity activity;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * isGranted is true only when every requested permission ended up granted; the two lists say
     * which ones were and were not.
     */
    public interface PermissionRequestCallback {
        void onResult(boolean isGranted, List<String> grantedList, List<String> deniedList);
    }


    /**
     * callback may be null at every exit; in that case the request still runs but nobody hears the
     * result.
     */
    public void request(PermissionRequestCallback callback, String... permissions) {
        //参数不合法，直接 return 掉 ，同时回调 isGranted true
        if (activity == null || permissions == null || permissions.length == 0) {
            if (callback != null) {
                callback.onResult(true, new ArrayList<String>(), new ArrayList<String>());
            }
            return;
        }

        //找到所有未赋权的权限
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            //还没赋权的，去申请
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // Only this subset goes to the fragment, so the system's result arrays cover just
                // these permissions and not the ones granted earlier.
                permissionList.add(permission);
            }
        }

        //如果没有未赋权的，直接回调结果为 true
        if (permissionList.isEmpty()) {
            if (callback != null) {
                //此时 permissions 各个权限都是赋权的，回调中的权限结果可以用
                callback.onResult(true, Arrays.asList(permissions), new ArrayList<String>());
            }
            return;
        }

        //如果有未赋权的，用帮助 fragment 去赋权，最终需要给外层回调结果
        setupPermissionFragment((requestCode, grantedPermissions, grantResults) -> {
            if (callback == null) {
                return;
            }
            List<String> grantedList = new ArrayList<>();
            List<String> deniedList = new ArrayList<>();
            // grantedPermissions and grantResults are parallel arrays from the system, so index i
            // in one belongs to index i in the other.
            for (int i = 0; i < grantedPermissions.length; i++) {
                //赋权结果是 PERMISSION_GRANTED 的，才算 granted
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedList.add(grantedPermissions[i]);
                } else {
                    deniedList.add(grantedPermissions[i]);
                }
            }

            //部分权本身已经是 granted 了，但是没有回调到上面，这里做下补齐
            for (int i = 0; i < permissions.length; i++) {
                //已经赋权了，并且 grantedList 中不包含
                if (ContextCompat.checkSelfPermission(activity, permissions[i]) == PackageManager.PERMISSION_GRANTED
                        && !grantedList.contains(permissions[i])) {
                    grantedList.add(permissions[i]);
                }
            }
            //只有当拒绝的权限列表为空且赋权的权限列表与申请的权限列表数量一致时，才能说明所有权限都赋权成功了
            boolean isGranted = deniedList.isEmpty() && (grantedList.size() == permissions.length);
            callback.onResult(isGranted, grantedList, deniedList);

        }).requestPermissionsFromFragment(permissionList.toArray(new String[0]), 100);


    }

    /**
     * Reuses the fragment registered under FRAGMENT_TAG or adds a new UI-less one; either way the
     * passed callback replaces any earlier one, so only the latest request's callback sees the
     * next result.
     */
    private PermissionFragment setupPermissionFragment(PermissionFragment.PermissionCallback permissionCallback) {
        //找到对应tag 的 fragment
        PermissionFragment permissionFragment = (PermissionFragment) activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (permissionFragment == null) {
            permissionFragment = PermissionFragment.newInstance();
            //commitNow 失败时改用 commitAllowingStateLoss
            try {
                // commitNow attaches the fragment synchronously so it can request immediately; if
                // the manager throws IllegalStateException, commitAllowingStateLoss queues the add
                // and the fragment stores the request until onAttach.
                activity.getFragmentManager().beginTransaction().add(permissionFragment, FRAGMENT_TAG).commitNow();
            } catch (IllegalStateException exception) {
                activity.getFragmentManager().beginTransaction().add(permissionFragment, FRAGMENT_TAG).commitAllowingStateLoss();
            }
        }
        //设置本次申请的回调，覆盖之前的回调
        permissionFragment.setPermissionCallback(permissionCallback);
        return permissionFragment;
    }


    /**
     * 是否有麦克风
     */
    public static boolean hasMicrophone(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * 是否有摄像头
     */
    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * 判断权限是否赋权
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null array counts as all granted; an empty array also returns true because the loop
        // never runs.
        if (permissions == null) {
            return true;
        }

        for (String permission : permissions) {
            // Returns false at the first missing permission without checking the rest.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


}
