package me.jessyan.autosize;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Stand-in for AndroidAutoSize (not served here): reads the design size from the manifest's
 * meta-data design_width_in_dp and design_height_in_dp, as the library does.
 */
public class AutoSize {
    static Application application;
    static int designWidthInDp;

    public static void checkAndInit(Application app) {
        if (application != null) {
            return;
        }
        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null || info.metaData.getInt("design_width_in_dp") <= 0
                    || info.metaData.getInt("design_height_in_dp") <= 0) {
                throw new IllegalArgumentException("design_width_in_dp and design_height_in_dp must be in the manifest");
            }
            designWidthInDp = info.metaData.getInt("design_width_in_dp");
            application = app;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
