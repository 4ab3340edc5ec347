/*
 * Reports how much memory the app is using at this moment.
 */
package com.garvabex.unityide.tools;

import android.content.Context;
import android.os.Debug;

public class MemoryInfos {
    /**
     * Memory this app uses, in bytes: the Java heap in use plus the native heap allocated.
     */
    public static long UsedMemorySize(Context context) {
        Runtime runtime = Runtime.getRuntime();
        // totalMemory minus freeMemory is the Java heap currently in use.
        return runtime.totalMemory() - runtime.freeMemory() + Debug.getNativeHeapAllocatedSize();
    }
}
