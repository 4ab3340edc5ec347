package com.garvabex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.garvabex.unityide.activity.UnityIdeActivity;
import com.garvabex.unityide.controller.BridgeIDECall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start example (README): does Unity's part and no more. It launches UnityIdeActivity, makes
 * the calls Unity makes, prints what comes back and saves the window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityStart {

    @Test
    public void start() throws Exception {
        UnityIdeActivity activity = Robolectric.buildActivity(UnityIdeActivity.class).setup().get();
        System.out.println("getState() -> " + activity.getState());
        System.out.println("getUserId_2() -> '" + activity.getUserId_2() + "', getUserToken() -> '" + activity.getUserToken() + "'");
        BridgeIDECall.getChapterAndUserInfos((ok, s) -> System.out.println("getChapterAndUserInfos -> " + ok + ", '" + s + "'"));
        BridgeIDECall.nativeInitFinished(ok -> System.out.println("nativeInitFinished -> " + ok));
        System.out.println("getTotalMemorySize() -> " + BridgeIDECall.getTotalMemorySize());
        System.out.println("getAvailableMemorySize() -> " + BridgeIDECall.getAvailableMemorySize());
        System.out.println("getTotalStorageSize() -> " + BridgeIDECall.getTotalStorageSize());
        shadowOf(Looper.getMainLooper()).idle();
        save(activity, "target/start.png");
    }

    /** Draws the activity's window and, over it, the dialog that is showing. */
    static void save(UnityIdeActivity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved to " + path);
    }
}
