/*
 * Gives Unity a single static entry point into native Android code, backed by three pieces of
 * shared state: the host activity, a native host delegate, and a photo browser, each installed
 * through its setter. Calls from Unity that expect data check whether the delegate is present. If
 * it is missing they report failure at once through the callback; otherwise they pass the callback
 * on to the host. Event notifications are posted to the activity's UI thread before they reach the
 * host. Memory and storage queries read platform services directly and return 0 or -1 when the
 * activity or external storage is unavailable.
 */
package com.garvabex.unityide.controller;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.garvabex.unityide.tools.MemoryInfos;
import com.garvabex.unityide.unitycall.CallbackBool;
import com.garvabex.unityide.unitycall.CallbackDouble;
import com.garvabex.unityide.unitycall.CallbackInteger;
import com.garvabex.unityide.unitycall.CallbackObject;
import com.garvabex.unityide.unitycall.CallbackString;

import java.io.File;

/**
 * 供Unity调用的接口类
 */
public class BridgeIDECall {
    /**
     * Used for runOnUiThread and for system memory queries. The UI-posting methods dereference it
     * whenever ideCallNative is set, so it must be non-null while a delegate is installed.
     */
    private static Activity context;
    /**
     * When null, each method that uses it either does nothing or reports failure through its
     * callback.
     */
    private static IIDECallNativeInterface ideCallNative;
    private static IPhotoBrowserController photoBrowser;

    /**
     * 设置Activity对象
     */
    public static void setContext(Activity activity) {
        context = activity;
    }

    public static IIDECallNativeInterface getIdeCallNative() {
        return ideCallNative;
    }

    public static void setIdeCallNative(IIDECallNativeInterface ideCallNative) {
        BridgeIDECall.ideCallNative = ideCallNative;
    }

    public static IPhotoBrowserController getPhotoBrowser() {
        return photoBrowser;
    }

    public static void setPhotoBrowser(IPhotoBrowserController ideBrowser) {
        BridgeIDECall.photoBrowser = ideBrowser;
    }

    // ========== 以下接口供Unity调用 ==========

    /**
     * 获取用户信息和课程信息
     */
    public static void getChapterAndUserInfos(CallbackString callback) {
        // The (false, "") result is the shared signal for "no native host"; with a host, the
        // string is fetched and returned synchronously on the caller's thread.
        if (ideCallNative == null) {
            callback.CallFuncString(false, "");
        } else {
            callback.CallFuncString(true, ideCallNative.getChapterAndUserInfos());
        }
    }

    /**
     * When there is no host, the event is dropped without any signal to the caller.
     */
    public static void onDataCollection(String eventFlag,String funcName,String paramJson){
        if (ideCallNative != null) {
            ideCallNative.onDataCollection(eventFlag, funcName, paramJson);
        }
    }

    /**
     * 保存草稿
     */
    public static void saveLightDraft(String base64Draft, CallbackString callback) {
        if (ideCallNative == null) {
            callback.CallFuncString(false, "");
        } else {
            // The callback goes to the host unchanged, so the host decides when it fires and from
            // which thread.
            ideCallNative.saveLightDraft(base64Draft, callback);
        }
    }

    /**
     * 保存草稿
     */
    public static void saveDraft(byte[] draft, CallbackString callback) {
        if (ideCallNative == null) {
            callback.CallFuncString(false, "");
        } else {
            ideCallNative.saveDraft(draft, callback);
        }
    }

    /**
     * 保存快照
     */
    public static void saveSnapshot(byte[] snapshot, CallbackString progressCallback) {
        if (ideCallNative == null) {
            progressCallback.CallFuncString(false, "");
        } else {
            ideCallNative.saveSnapshot(snapshot, progressCallback);
        }
    }

    /**
     * 提交作业
     */
    public static void saveHomework(byte[] screenshot, String workData,CallbackString resultCallback, CallbackDouble progressCallback) {
        // Without a host, only resultCallback gets a failure; progressCallback is never invoked.
        if (ideCallNative == null) {
            resultCallback.CallFuncString(false, "");
        } else {
            ideCallNative.saveHomework(screenshot, workData,resultCallback, progressCallback);
        }
    }

    /**
     * 获取本地相册图片返回的数据
     */
    public static void openPhotoBrowser(int maxPickCount, int selectLimitCount, CallbackObject callback) {
        if (photoBrowser == null) {
            // Failure here carries a null object instead of an empty string.
            callback.CallFuncObject(false, null);
        } else {
            photoBrowser.openPhotoBrowser(maxPickCount, selectLimitCount, callback);
        }
    }

    /**
     * 获取当前应用已经使用的内存
     */
    public static void getUsedMemorySize(final CallbackInteger callbackInteger) {
        // The callback runs inside doInBackground, so Unity receives it on a worker thread, not
        // the UI thread. It always reports true.
        new AsyncTask<Void,Void,Long>(){
            @Override
            protected Long doInBackground(Void... params) {
                long usedSize = MemoryInfos.UsedMemorySize(context);
                callbackInteger.CallFuncInteger(true, usedSize);
                return usedSize;
            }
        }.execute();
    }

    /**
     * 加载完毕，首帧渲染完毕
     */
    public static void onFirstFrameRendered() {
        Log.d("Loading", "Loading Animation remove step 5");
        if (ideCallNative != null) {
            // runOnUiThread runs the task at once if already on the main thread, otherwise it
            // posts it, so the host method runs on the main thread whichever thread Unity called
            // from.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("Loading", "Loading Animation remove step 6");
                    ideCallNative.onFirstFrameRendered();
                }
            });
        }
    }

    /**
     * 显示全部任务View
     */
    public static void onShowAllTaskView() {
        if (ideCallNative != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.onShowAllTaskView();
                }
            });
        }
    }

    /**
     * 用户点击跳转章节
     */
    public static void sureToJumpChapter() {
        if (ideCallNative != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.sureToJumpChapter();
                }
            });
        }
    }

    /**
     * 课程完成
     */
    public static void onChapterComplete() {
        if (ideCallNative != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.onChapterComplete();
                }
            });
        }
    }

    /**
     * 加载场景页完毕
     */
    public static void onLoadChapterComplete() {
        if (ideCallNative != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.onLoadChapterComplete();
                }
            });
        }
    }

    // 退出课堂
    public static void quitClassroom() {
        if (ideCallNative != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.quitClassRoom();
                }
            });
        }
    }

    /**
     * 聊天面板切换
     */
    public static void onShowIM(boolean isShowIM) {
        if (ideCallNative != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // isShowIM is captured by the Runnable, so the value seen by the host is the
                    // one passed at call time.
                    ideCallNative.onShowIM(isShowIM);
                }
            });
        }
    }

    /**
     * 显示或者隐藏代码提示
     */
    public static void onShowPrompt() {
        if (ideCallNative != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.onShowPrompt();
                }
            });
        }
    }

    public static void onStageBtnClickTimes(int clickTime) {
        if (ideCallNative != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.onStageBtnClickTimes(clickTime);
                }
            });
        }
    }

    public static void onSendCapScreen(final byte[] jpgBytes) {

        if (ideCallNative != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The array reference is handed on without copying, so changes the caller
                    // makes before the Runnable runs are visible to the host.
                    ideCallNative.onSendCapScreen(jpgBytes);
                }
            });
        }
    }

    // 返回素材资源基础路径
    public static void getMaterialsBasePath(CallbackString callback) {
        // This has the same contract as getChapterAndUserInfos, with the branches in the opposite
        // order.
        if (ideCallNative != null) {
            callback.CallFuncString(true, ideCallNative.getMaterialsBasePath());
        } else {
            callback.CallFuncString(false, "");
        }
    }

    // 重做
    public static void redoIDE() {
        if (ideCallNative != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ideCallNative.redoIde();
                }
            });
        }
    }

    // 原生初始化是否完成
    public static void nativeInitFinished(final CallbackBool callbackBool) {
        if (ideCallNative != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The host receives the callback and decides when to answer.
                    ideCallNative.isInitFinished(callbackBool);
                }
            });
        } else {
            // With no host, initialization is reported as finished, so Unity does not wait for
            // native setup that will never happen.
            callbackBool.CallFuncBool(true);
        }
    }

    /**
     * 获取系统空闲内存
     */
    public static long getAvailableMemorySize() {
        // A result of 0 without a context cannot be told apart from a real reading of zero bytes.
        if (context == null)
            return 0;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);
        // availMem is the system-wide memory available, in bytes, not just this app's share.
        return outInfo.availMem;
    }

    /**
     * 获取系统总内存
     */
    public static long getTotalMemorySize() {
        if (context == null)
            return 0;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);
        // totalMem is the total memory the kernel can reach, in bytes.
        return outInfo.totalMem;
    }

    /**
     * 获取外部存储统计信息
     */
    public static StatFs getStatFs() {
        // Null comes back when external storage is not in the mounted state or when a lookup
        // throws.
        StatFs fs = null;
        try {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                File path = Environment.getExternalStorageDirectory();
                fs = new StatFs(path.getPath());
            }
        } catch (Exception ignore) {
            // The exception is printed and swallowed, so callers only ever see the null.
            ignore.printStackTrace();
        }
        return fs;
    }

    /**
     * 获取外部存储总大小
     */
    public static long getTotalStorageSize() {
        StatFs fs = getStatFs();
        // -1 tells "storage unavailable" apart from a real size of 0.
        if (fs == null)
            return -1;
        // On older releases the size is block count times block size; for example, 1,000,000
        // blocks of 4096 bytes give 4,096,000,000 bytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return fs.getTotalBytes();
        else
            return fs.getBlockCountLong() * fs.getBlockSizeLong();
    }

    /**
     * 获取外部存储剩余大小
     */
    public static long getFreeStrorageSize() {
        StatFs fs = getStatFs();
        if (fs == null)
            return -1;
        // getAvailableBytes counts only the space usable by apps, so it can be lower than the raw
        // free space.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return fs.getAvailableBytes();
        else
            return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
    }
}
