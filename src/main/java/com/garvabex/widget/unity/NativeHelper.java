/*
 * A process-wide singleton that holds the Unity host activity and its player view, and schedules
 * work on the main thread or on Unity's GL thread. setContext keeps only the first activity. On
 * the main thread it sets up AutoSize, the default texts, the HTTP and upload clients and two
 * typefaces, and caches the player view. The player view is found by reflecting on a field named
 * mUnityPlayer in the activity's class hierarchy. runGLThread reflects into that view to queue
 * work, and when the field or method is missing it logs and gives up. Named tasks can be scheduled
 * and cancelled through a tag map.
 */
package com.garvabex.widget.unity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.garvabex.upload.HTUploadManager;
import com.garvabex.upload.UploadConfig;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.http.HttpsRequestHelper;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.util.TypefaceUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import me.jessyan.autosize.AutoSize;

public class NativeHelper {
    private static volatile NativeHelper instance;
    /**
     * Bound to the main looper, so anything posted runs on the main thread whichever thread posts
     * it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private ContextWrapper context;
    private Activity unityActivity;
    private ViewGroup unityPlayer;
    /**
     * One runnable per tag: reusing a tag replaces the stored runnable, so cancelTask can reach
     * only the latest one.
     */
    private Map<String, Runnable> taskMap = new HashMap<>();

    private NativeHelper() {
    }

    public static NativeHelper getInstance() {
        if (instance == null) {
            synchronized (NativeHelper.class) {
                if (instance == null) {
                    instance = new NativeHelper();
                }
            }
        }
        return instance;
    }

    public void setContext(Activity activity) {
        WidgetLog.INSTANCE.i("设置Context," + activity);
        // Later calls are ignored, even with a different activity.
        if (unityActivity != null) return;
        unityActivity = activity;
        context = unityActivity;
        // The fields above are set at once. Off the main thread, the setup below is posted and
        // runs later.
        runUIThread(() -> {
            AutoSize.checkAndInit(unityActivity.getApplication());
            ViewTextManage.getInstance().setDefaultTextContent(IMUtils.readTextContent(unityActivity, "w_view_text.json"));
            //初始化网络请求
            HttpsRequestHelper.getInstance().init(unityActivity);

            UploadConfig config = new UploadConfig.Builder("", "")
                    .setDebug(false)
                    .setToken("xxxx")
                    .setSceneId("AndroidPad_OnlineClass")
                    .build();

            HTUploadManager.getInstance().init(config, getContext());
            // Caches the player view. runGLThread reads the cached field directly, so GL events
            // are dropped until this succeeds.
            getUnityPlayer();
            TypefaceUtils.replaceTypefaceField("SERIF", TypefaceUtils.getTypeface(unityActivity, TypefaceUtils.FONTS_TYPE.MEDIUM));
            TypefaceUtils.replaceTypefaceField("MONOSPACE", TypefaceUtils.getTypeface(unityActivity, TypefaceUtils.FONTS_TYPE.REGULAR));
        });
    }

    public ViewGroup getUnityPlayer() {
        if (unityActivity == null) {
            WidgetLog.INSTANCE.i("获取unityplayer错误,contetxt 为空");
            return null;
        }
        // Only a success is cached, so a failed lookup is retried on the next call.
        if (unityPlayer != null) return unityPlayer;
        unityActivity.getClass().getSimpleName();
        try {
            // findField returns null when no class declares the field. The following setAccessible
            // call then throws, the catch below handles it, and null is returned.
            Field mUnityPlayerField = findField(unityActivity.getClass(), "mUnityPlayer");
            mUnityPlayerField.setAccessible(true);
            unityPlayer = (ViewGroup) mUnityPlayerField.get(unityActivity);
            return unityPlayer;
        } catch (Exception e) {
            WidgetLog.INSTANCE.i("获取unityplayer错误," + e.getMessage());
            return null;
        }
    }

    private Field findField(Class<?> objClass, String fieldName) {
        // 获取自身以及父类所有的字段，根据字段名判断是否存在，直到找到或所有父类都找遍为止
        Field field = null;
        // Walks from the runtime class up through each superclass, and the first declaration found
        // wins.
        for (Class<?> clazz = objClass; clazz != null; clazz = clazz.getSuperclass()) {
            try {
                field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // 在当前类中找不到就去父类，都找不到就返回null
            }
        }
        return field;
    }

    private SurfaceView getSurfaceView() {
        try {
            ViewGroup unityPlayer = getUnityPlayer();
            Field mGlViewField = unityPlayer.getClass().getDeclaredField("mGlView");
            mGlViewField.setAccessible(true);
            return (SurfaceView) mGlViewField.get(unityPlayer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    public Context getContext() {
        return this.context;
    }

    public Activity getActivity() {
        return this.unityActivity;
    }


    public void runGLThread(Runnable runnable) {
        if (unityPlayer == null) {
            WidgetLog.INSTANCE.i("无法运行在GL线程,unityplayer 为空");
            return;
        }
        try {
            // getDeclaredMethod looks only at the player's own runtime class, so the method must
            // be declared there and not only in a superclass.
            Method queueGLThreadEvent = unityPlayer.getClass().getDeclaredMethod("queueGLThreadEvent", Runnable.class);
            queueGLThreadEvent.setAccessible(true);
            queueGLThreadEvent.invoke(unityPlayer, runnable);
        } catch (Exception e) {
            WidgetLog.INSTANCE.i("无法运行在GL线程" + e.getMessage());
        }
    }

    public void runUIThread(Runnable runnable) {
        runUIThread(runnable, 0);
    }

    public void runUIThread(Runnable runnable, long delayMills) {
        // With no delay on the main thread the runnable runs before this returns. Otherwise it is
        // queued, for example a delay of 0 from a Unity thread still posts.
        if (delayMills <= 0 && Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.postDelayed(runnable, delayMills);
        }
    }

    public void runTask(String tag, Runnable runnable, long delayMills) {
        // The tag is stored even when runUIThread then runs the task inline.
        taskMap.put(tag, runnable);
        runUIThread(runnable, delayMills);
    }

    public void cancelTask(String tag) {
        Runnable task = taskMap.get(tag);
        if (task != null) {
            // Only a still-pending post is removed, and the tag entry stays in the map.
            handler.removeCallbacks(task);
        }
    }
}
