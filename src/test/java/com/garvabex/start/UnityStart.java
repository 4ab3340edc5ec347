/*
 * Launches UnityIdeActivity with StandInServer running and clicks through the two first-launch
 * dialogs. It then calls BridgeIDECall methods and shows a CommonDialogInterface dialog, printing
 * each answer. The run ends by rendering the activity window, plus any dialog on top, into a PNG.
 * Nothing is asserted. Native graphics mode makes drawing produce real pixels.
 */
package com.garvabex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.garvabex.unityide.activity.UnityIdeActivity;
import com.garvabex.unityide.controller.BridgeIDECall;
import com.garvabex.widget.unity.NativeViewCallback;
import com.garvabex.widget.unity.common.CommonDialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The start example (README): does Unity's part and no more. It starts the stand-in server,
 * launches UnityIdeActivity, agrees to the first-launch dialogs, makes the calls Unity makes,
 * prints what comes back and saves the window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class UnityStart {

    @Test
    public void start() throws Exception {
        // The server is started before the activity is built, so it is already running when the
        // activity starts.
        StandInServer.start();
        UnityIdeActivity activity = Robolectric.buildActivity(UnityIdeActivity.class).setup().get();
        // Printed before the dialogs are answered, when a first launch reports state "1".
        System.out.println("getState() -> " + activity.getState());
        // Two positive clicks accept the first consent dialog and then the one it leads to. Idling
        // after each click lets the next dialog appear before getLatestDialog reads it.
        for (int i = 0; i < 2; i++) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        System.out.println("getUserId_2() -> '" + activity.getUserId_2() + "', getUserToken() -> '" + activity.getUserToken() + "'");
        BridgeIDECall.getChapterAndUserInfos((ok, s) -> System.out.println("getChapterAndUserInfos -> " + ok + ", '" + s + "'"));
        BridgeIDECall.nativeInitFinished(ok -> System.out.println("nativeInitFinished -> " + ok));
        System.out.println("getTotalStorageSize() -> " + BridgeIDECall.getTotalStorageSize());

        CommonDialogInterface dialogs = new CommonDialogInterface(activity);
        // The id given to init is the key every later call on dialogs uses.
        dialogs.init("dialog", -1, -1);
        dialogs.setNativeViewCallback("dialog", new NativeViewCallback() {
            @Override
            public void onShow(String viewId) {
                System.out.println("Unity hears onShow(" + viewId + ")");
            }

            @Override
            public void onHide(String viewId, boolean isUserTouch) {
                System.out.println("Unity hears onHide(" + viewId + ", " + isUserTouch + ")");
            }
        });
        // The JSON gives the dialog's title, its body and the labels of its two buttons.
        dialogs.setData("dialog", "{\"title\":\"提交作业\",\"content\":\"确定要提交本节课的作业吗？\",\"cancelText\":\"取消\",\"confirmText\":\"提交\"}");
        dialogs.show("dialog");
        idle();
        System.out.println("isShow(dialog) -> " + dialogs.isShow("dialog"));
        save(activity, "target/start.png");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window and, over it, a dialog that is showing. */
    static void save(UnityIdeActivity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The qualifiers set a landscape screen of 960 by 540 dp, which at mdpi's one pixel per dp
        // is 960 by 540 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A dialog has its own window, outside the activity's decor view, so it is drawn in a
        // second pass over the same canvas.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Centres the dialog: for a 960-wide window and a 600-wide dialog the shift is (960 -
            // 600) / 2 = 180 pixels.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved to " + path);
    }
}
