/*
 * Checks the first-launch consent flow of UnityIdeActivity. A first dialog leads to a second, and
 * declining the second leads to a third. Declining the first or the third finishes the activity.
 * Agreement is stored, so a later launch shows no dialog and reports state "0" instead of "1".
 * Launches within one test share the application's stored data, which lets a relaunch observe it.
 */
package com.garvabex.unityide.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UnityIdeActivityTest {

    private UnityIdeActivity launch() {
        // Clearing the dialog record makes getLatestDialog return only this launch's dialogs, or
        // null if it shows none.
        ShadowDialog.reset();
        return Robolectric.buildActivity(UnityIdeActivity.class).setup().get();
    }

    private static AlertDialog dialog(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Titles are compared exactly, so each step also checks which dialog is showing.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs any work queued by the click, so the next dialog or the finish is in place
        // before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchAgreeAndAdultStoresTheFlag() {
        UnityIdeActivity activity = launch();
        assertEquals("1", activity.getState());
        AlertDialog guide = dialog("个人信息保护指引");
        // The first dialog carries a custom view besides its title.
        assertTrue(shadowOf(guide).getView() != null);
        tap(guide, AlertDialog.BUTTON_POSITIVE);
        tap(dialog("青少年保护"), AlertDialog.BUTTON_POSITIVE);

        UnityIdeActivity next = launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("0", next.getState());
    }

    @Test
    public void minorNeedsGuardianOrExits() {
        UnityIdeActivity activity = launch();
        tap(dialog("个人信息保护指引"), AlertDialog.BUTTON_POSITIVE);
        tap(dialog("青少年保护"), AlertDialog.BUTTON_NEGATIVE);
        tap(dialog("征求监护人意见"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        activity = launch();
        tap(dialog("个人信息保护指引"), AlertDialog.BUTTON_POSITIVE);
        tap(dialog("青少年保护"), AlertDialog.BUTTON_NEGATIVE);
        tap(dialog("征求监护人意见"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        // Agreeing through the third dialog is stored like the adult path, so the next launch asks
        // nothing.
        assertEquals("0", launch().getState());
    }

    @Test
    public void refusingFinishesAndAsksAgain() {
        UnityIdeActivity activity = launch();
        tap(dialog("个人信息保护指引"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Refusing stores nothing, so the next launch is again in state "1" and shows the first
        // dialog.
        assertEquals("1", launch().getState());
        dialog("个人信息保护指引");
    }

    @Test
    public void loginValuesComeFromPrefs() {
        UnityIdeActivity activity = launch();
        assertEquals("", activity.getUserId_2());
        assertEquals("", activity.getUserToken());
        // commit() writes synchronously, so the values are stored before the next launch reads
        // them; when they are absent both getters return empty strings.
        RuntimeEnvironment.getApplication().getSharedPreferences("pelvibex_login_file", Context.MODE_PRIVATE)
                .edit().putString("user_id", "42").putString("user_token", "tk").commit();
        activity = launch();
        assertEquals("42", activity.getUserId_2());
        assertEquals("tk", activity.getUserToken());
    }
}
