/*
 * Launches UnityIdeActivity under Robolectric and drives it from tests. controller clears two
 * static singletons by reflection and stores the returning-user flag, then setup builds a fresh
 * activity; launch only unwraps that controller. idle runs the main looper once, and await repeats
 * it until a condition holds, which is what lets uploadPng block until its listener has been
 * called for work that ends on other threads. overlay and drag inspect and touch the resulting
 * view tree, and drag idles at the end so that whatever the gesture posted has run.
 */
package com.garvabex.widget.unity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garvabex.unityide.activity.UnityIdeActivity;
import com.garvabex.upload.HTUploadManager;
import com.garvabex.upload.SimpleUploadListener;
import com.garvabex.widget.util.ToastHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Test helper: launches UnityIdeActivity as a returning user (no consent dialogs) with a fresh
 * NativeHelper (it keeps the first activity of the process) and ToastHelper.
 */
public final class UnityLaunch {

    /**
     * Each call goes through controller, so the singletons are reset and a new activity is built
     * every time.
     */
    public static UnityIdeActivity launch() throws Exception {
        return controller().get();
    }

    /** As launch, with the controller that drives the activity's lifecycle. */
    public static ActivityController<UnityIdeActivity> controller() throws Exception {
        // process-wide singletons bound to the previous test's activity and main looper
        for (Field instance : new Field[]{NativeHelper.class.getDeclaredField("instance"), ToastHelper.class.getDeclaredField("helper")}) {
            instance.setAccessible(true);
            // set with a null target works only because both fields are static; an instance field
            // would throw NullPointerException here.
            instance.set(null, null);
        }
        // The flag is stored before setup runs, so the activity starts with it already false;
        // commit writes synchronously, where apply would finish in the background.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.garvabex.scratch.pass", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirstIn", false).commit();
        // setup takes the activity through create, start, postCreate, resume and visible, so the
        // controller returned holds a resumed activity.
        return Robolectric.buildActivity(UnityIdeActivity.class).setup();
    }

    public static void idle() {
        // Runs the main looper's tasks that are due now; tasks posted for later stay queued, since
        // idle does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done, for work that ends on other threads. */
    public static void await(BooleanSupplier done) throws Exception {
        // Wall-clock time is used because Robolectric's SystemClock stays still unless the looper
        // clock is advanced. done is tested first, so a condition true on entry never idles;
        // otherwise each round idles, checks the 20-second deadline and sleeps 20 ms, so work
        // finishing after 150 ms takes about eight rounds.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            idle();
            if (System.currentTimeMillis() > end) {
                throw new TimeoutException();
            }
        }
    }

    /** The view of the given type that the activity's content frame holds, or null. */
    public static <T extends View> T overlay(UnityIdeActivity activity, Class<T> type) {
        // Only direct children of the content frame are searched, so a view nested deeper gives
        // null; the first match in child order wins.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                return type.cast(content.getChildAt(i));
            }
        }
        return null;
    }

    /** A finger put down at (x, y) of the view, moved by (dx, dy) and lifted. */
    public static void drag(View view, float x, float y, float dx, float dy) {
        // Every event shares t as its down time; the moves are 10 ms apart and the up comes at t +
        // 60, after the last move at t + 50.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Move i of 5 covers i fifths of the way: with x 0 and dx 100 the moves land at 20,
            // 40, 60, 80 and 100, and the up repeats 100.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /** Uploads a PNG image of the given size through the upload SDK and returns its URL. */
    public static String uploadPng(Context context, int width, int height) throws Exception {
        StandInServer.start();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A blank RGB image of width by height, encoded as PNG in memory; BufferedImage throws
        // IllegalArgumentException when either size is zero or less.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        java.util.concurrent.CompletableFuture<String> url = new java.util.concurrent.CompletableFuture<>();
        // Both outcomes complete the future, so await ends either way; a failure comes back as the
        // text "error " plus the message rather than as an exception.
        HTUploadManager.getInstance().upload(context, "img", "im/images", png.toByteArray(), "png", new SimpleUploadListener() {
            @Override
            public void onSuccess(String tag, String result) {
                url.complete(result);
            }

            @Override
            public void onError(String tag, int code, String msg) {
                url.complete("error " + msg);
            }
        });
        // await idles the main looper while it waits, so listener calls posted there can run;
        // url.get then returns at once because the future is already done.
        await(url::isDone);
        return url.get();
    }

    private UnityLaunch() {
    }
}
