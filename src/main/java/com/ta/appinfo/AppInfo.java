/*
 * Static helpers that read this app's target SDK, package name and current process name from
 * PackageManager and ActivityManager. On failure they return 0, an empty string or null instead of
 * throwing. isMainProcess compares the process name with the package name and treats any empty
 * lookup as the main process.
 */
package com.ta.appinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class AppInfo {
    /**
     * 目标 SDK 版本
     */
    public static int getTargetSdkVersion(Context context) {
        // Stays 0 if the package lookup throws.
        int targetSdkVersion = 0;
        try {
            targetSdkVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (Exception e) {
            ExceptionLogger.log("", e);
        }
        return targetSdkVersion;
    }

    public static String getPackageName(Context context) {
        PackageInfo pi = getPackageInfo(context);
        return pi != null ? pi.packageName : "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            ExceptionLogger.log("", e);
        }
        return null;
    }

    /**
     * 进程信息
     */
    public static String getProcessName(Context context) {

        try {
            int pid = android.os.Process.myPid();

            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // Finds the entry whose pid matches this process; any exception here, including from a
            // null list, is swallowed and the method returns null.
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {

                    return appProcess.processName;
                }
            }
        } catch (Exception e) {

        }

        return null;
    }


    /**
     * 是否为主进程
     */
    public static boolean isMainProcess(Context context) {
        String process = getProcessName(context);
        String packageName = getPackageName(context);

        if (!TextUtils.isEmpty(process) && !TextUtils.isEmpty(packageName)) {
            // For example, a process named "pkg:worker" with package "pkg" is not the main
            // process, while "pkg" is.
            if (process.equals(packageName)) {
                return true;
            } else {
                return false;
            }

        }

        // 获取失败时默认视为主进程
        return true;
    }
}
