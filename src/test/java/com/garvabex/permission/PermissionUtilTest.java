/*
 * Drives PermissionUtil under Robolectric and logs which ResultCallBack method fires, in order,
 * into results. answer() plays the system's part in each request. It can first grant the
 * permission on the shadow application, then finds the PermissionFragment the request added and
 * feeds it the result. The shadow package manager's rationale flag decides whether a denial counts
 * as a plain refusal or as never asking again.
 */
package com.garvabex.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garvabex.widget.permission.PermissionFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private static final String[] MIC = {Manifest.permission.RECORD_AUDIO};
    private FragmentActivity activity;
    private final List<String> results = new ArrayList<>();
    /**
     * Each callback appends one word, so a test checks both which outcome came and how many times.
     */
    private final ResultCallBack callback = new ResultCallBack() {
        @Override
        public void successCallback() {
            results.add("success");
        }

        @Override
        public void refuseCallback() {
            results.add("refuse");
        }

        @Override
        public void neverAskAgainCallback() {
            results.add("never");
        }
    };

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can host fragments
        // and show dialogs.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** The system answers the pending request. */
    private void answer(boolean granted) {
        answer(granted, MIC);
    }

    private void answer(boolean granted, String[] permissions) {
        // Runs queued main-looper work first, so the request has added its fragment before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        if (granted) {
            // Granting before the result is delivered keeps later permission checks in line with a
            // granted answer.
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        PermissionFragment asking = null;
        // The fragment sits in the platform FragmentManager, not the support one; the loop keeps
        // the last PermissionFragment found, and a request must be pending.
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof PermissionFragment) {
                asking = (PermissionFragment) fragment;
            }
        }
        // Only one grant result is sent, so permissions must hold exactly one entry; request code
        // 0 is passed as is.
        asking.onRequestPermissionsResult(0, permissions, new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedRefusedAndRefusedForGood() {
        assertFalse(PermissionUtil.INSTANCE.isGranted(activity, MIC[0]));
        // the system would explain the permission again: a plain refusal
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MIC[0], true);
        PermissionUtil.INSTANCE.request(activity, MIC, callback);
        answer(false);
        assertEquals(List.of("refuse"), results);
        // the user chose not to be asked again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MIC[0], false);
        // No answer() follows: with the flag now false for a permission already refused, the
        // request reports never-ask-again at once, with no prompt.
        PermissionUtil.INSTANCE.request(activity, MIC, callback);
        assertEquals("never", results.get(1));
        // a permission not asked before gets the system's prompt, whatever was asked earlier
        String[] camera = {Manifest.permission.CAMERA};
        // CAMERA's rationale flag is false as well, so getting the prompt and a success shows that
        // a false flag alone does not mean never-ask-again.
        PermissionUtil.INSTANCE.request(activity, camera, callback);
        answer(true, camera);
        assertEquals("success", results.get(2));

        shadowOf(activity.getApplication()).grantPermissions(MIC);
        assertTrue(PermissionUtil.INSTANCE.isAllGranted(activity, MIC));
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so it has a context when the checks go through
        // it.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        assertTrue(PermissionUtil.INSTANCE.isGranted(fragment, MIC[0]));
        assertTrue(PermissionUtil.INSTANCE.isAllGranted(fragment, MIC));
    }

    @Test
    public void theDialogExplainsAndOnlyOkGoesOn() {
        PermissionUtil.INSTANCE.requestWithDialog(activity, MIC, callback);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the title's ending is asserted.
        assertTrue(((TextView) dialog.findViewById(R.id.titleText)).getText().toString().endsWith("申请使用录音权限"));
        assertEquals("以便于您通过移动设备的麦克录制声音", ((TextView) dialog.findViewById(R.id.descText)).getText().toString());
        // Cancelling closes the dialog without asking the system, so no callback fires.
        dialog.findViewById(R.id.cancelText).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(results.isEmpty());

        PermissionUtil.INSTANCE.requestWithDialog(activity, MIC, callback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirmText).performClick();
        // Confirming leads on to the system request, which answer(true) then grants.
        answer(true);
        assertEquals(List.of("success"), results);
    }
}
