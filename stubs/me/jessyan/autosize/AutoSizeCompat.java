package me.jessyan.autosize;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Stand-in for AndroidAutoSize's AutoSizeCompat: sets the density of the given resources and of
 * the application so that the screen width is the design width in dp. Does nothing before
 * AutoSize.checkAndInit.
 */
public class AutoSizeCompat {

    public static void autoConvertDensityOfGlobal(Resources resources) {
        if (AutoSize.application == null) {
            return;
        }
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        float density = (float) system.widthPixels / AutoSize.designWidthInDp;
        float scaledDensity = density * (system.scaledDensity / system.density);
        for (Resources target : new Resources[]{resources, AutoSize.application.getResources()}) {
            DisplayMetrics metrics = target.getDisplayMetrics();
            metrics.density = density;
            metrics.scaledDensity = scaledDensity;
            metrics.densityDpi = (int) (density * 160);
            Configuration configuration = target.getConfiguration();
            configuration.screenWidthDp = (int) (system.widthPixels / density);
            configuration.screenHeightDp = (int) (system.heightPixels / density);
        }
    }
}
