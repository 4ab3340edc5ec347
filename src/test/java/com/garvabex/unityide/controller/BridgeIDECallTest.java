/*
 * Exercises the static BridgeIDECall entry points against a UnityIdeActivity built for each test
 * and destroyed after it. A dynamic proxy registered with setIdeCallNative plays the native side:
 * it logs every call into calls and gives canned answers, which come back through the reply into
 * answers. Other tests clear the native side, drive the photo picker through the shadow activity's
 * started intents and results, and set memory and storage figures through Robolectric shadows.
 */
package com.garvabex.unityide.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garvabex.unityide.activity.UnityIdeActivity;
import com.garvabex.unityide.unitycall.CallbackString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeIDECallTest {
    private ActivityController<UnityIdeActivity> controller;
    private UnityIdeActivity activity;
    private final List<String> calls = new ArrayList<>();
    private final List<String> answers = new ArrayList<>();
    /**
     * Each answer is logged as ok:value, so a failure with an empty value reads "false:".
     */
    private final CallbackString reply = (ok, s) -> answers.add(ok + ":" + s);

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(UnityIdeActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** A native side that records each call with the thread it ran on, and answers. */
    private void registerNative() {
        // Proxy.newProxyInstance routes every interface method to this one handler, so any method
        // the bridge calls is recorded, even one with no case below.
        BridgeIDECall.setIdeCallNative((IIDECallNativeInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IIDECallNativeInterface.class}, (proxy, method, args) -> {
                    // "@ui" marks a call made on the main looper's thread.
                    boolean ui = Looper.myLooper() == Looper.getMainLooper();
                    // Only a Boolean or Integer first argument is shown, as in onShowIM(true) or
                    // onStageBtnClickTimes(4); strings and byte arrays are left out.
                    calls.add(method.getName() + (args != null && (args[0] instanceof Boolean || args[0] instanceof Integer) ? "(" + args[0] + ")" : "") + (ui ? "@ui" : ""));
                    switch (method.getName()) {
                        case "getChapterAndUserInfos": return "{\"chapter\":1}";
                        case "getMaterialsBasePath": return "/materials";
                        // isInitFinished answers through its CallbackBool argument, not through a
                        // return value.
                        case "isInitFinished": ((com.garvabex.unityide.unitycall.CallbackBool) args[0]).CallFuncBool(true); return null;
                        // The draft's answer carries its length, so saveDraft(new byte[3]) comes
                        // back as "draft:3".
                        case "saveDraft": ((CallbackString) args[1]).CallFuncString(true, "draft:" + ((byte[]) args[0]).length); return null;
                        default: return null;
                    }
                }));
    }

    @Test
    public void callsReachTheNativeSideAndAnswersComeBack() {
        registerNative();
        BridgeIDECall.getChapterAndUserInfos(reply);
        BridgeIDECall.getMaterialsBasePath(reply);
        BridgeIDECall.saveDraft(new byte[3], reply);
        BridgeIDECall.onDataCollection("e", "f", "{}");
        BridgeIDECall.onShowIM(true);
        BridgeIDECall.onStageBtnClickTimes(4);
        BridgeIDECall.quitClassroom();
        BridgeIDECall.nativeInitFinished(ok -> answers.add("init:" + ok));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("true:{\"chapter\":1}", "true:/materials", "true:draft:3", "init:true"), answers);
        // The native method is named quitClassRoom, the bridge's quitClassroom. Calls with no
        // answer add nothing to answers, so eight calls leave four answers.
        assertEquals(List.of("getChapterAndUserInfos@ui", "getMaterialsBasePath@ui", "saveDraft@ui", "onDataCollection@ui",
                "onShowIM(true)@ui", "onStageBtnClickTimes(4)@ui", "quitClassRoom@ui", "isInitFinished@ui"), calls);
    }

    @Test
    public void withoutNativeSideUnityGetsFalseOrInitDone() {
        BridgeIDECall.setIdeCallNative(null);
        BridgeIDECall.getChapterAndUserInfos(reply);
        BridgeIDECall.saveLightDraft("AA==", reply);
        BridgeIDECall.saveSnapshot(new byte[1], reply);
        BridgeIDECall.saveHomework(new byte[1], "{}", reply, null);
        BridgeIDECall.getMaterialsBasePath(reply);
        BridgeIDECall.onFirstFrameRendered();
        BridgeIDECall.nativeInitFinished(ok -> answers.add("init:" + ok));
        // Asserted without idling, so with no native side each answer arrives during the call.
        // Five calls fail with an empty value, onFirstFrameRendered answers nothing, and init
        // still reports true.
        assertEquals(List.of("false:", "false:", "false:", "false:", "false:", "init:true"), answers);
    }

    @Test
    public void photoBrowserAnswersThePickedImagesOrCancel() throws Exception {
        List<Object[]> results = new ArrayList<>();
        BridgeIDECall.openPhotoBrowser(2, 2, (ok, data) -> results.add(new Object[]{ok, data}));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        // peekNextStartedActivityForResult leaves the intent in place, so the result can later be
        // sent back to that same intent.
        Intent pick = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File a = File.createTempFile("pick", ".jpg"), b = File.createTempFile("pick", ".jpg");
        Files.write(a.toPath(), new byte[]{1, 2});
        Files.write(b.toPath(), new byte[]{3});
        Intent data = new Intent();
        // The two picks arrive as ClipData items, a first and b second, and the returned paths
        // must hold the same bytes in that order.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(a));
        clip.addItem(new ClipData.Item(Uri.fromFile(b)));
        data.setClipData(clip);
        shadow.receiveResult(pick, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, results.get(0)[0]);
        String[] paths = (String[]) results.get(0)[1];
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(new File(paths[0]).toPath()));
        assertArrayEquals(new byte[]{3}, Files.readAllBytes(new File(paths[1]).toPath()));

        BridgeIDECall.openPhotoBrowser(2, 2, (ok, d) -> results.add(new Object[]{ok, d}));
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled pick answers false with null data, with no idle needed.
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(false, results.get(1)[0]);
        assertNull(results.get(1)[1]);
    }

    @Test
    public void deviceFiguresAreReal() throws Exception {
        java.util.concurrent.CompletableFuture<Long> used = new java.util.concurrent.CompletableFuture<>();
        // get() blocks without idling the main looper, so the used-memory answer must arrive
        // within five seconds without it.
        BridgeIDECall.getUsedMemorySize((ok, value) -> used.complete(value));
        assertTrue(used.get(5, java.util.concurrent.TimeUnit.SECONDS) > 0);
        // the device's memory and a mounted external storage, as a device reports them
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        // 4096L << 20 is 4096 MiB, or 4294967296 bytes, and 1536L << 20 is 1610612736; both come
        // back unchanged.
        memory.totalMem = 4096L << 20;
        memory.availMem = 1536L << 20;
        shadowOf((android.app.ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(4096L << 20, BridgeIDECall.getTotalMemorySize());
        assertEquals(1536L << 20, BridgeIDECall.getAvailableMemorySize());
        // Before external storage is reported mounted, the total is -1.
        assertEquals(-1, BridgeIDECall.getTotalStorageSize());
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The stats give 1000 blocks in all, 400 free and 300 available. The free size follows the
        // 300 available blocks, so it is 300 * BLOCK_SIZE.
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000, 400, 300);
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, BridgeIDECall.getTotalStorageSize());
        assertEquals(300L * ShadowStatFs.BLOCK_SIZE, BridgeIDECall.getFreeStrorageSize());
    }
}
