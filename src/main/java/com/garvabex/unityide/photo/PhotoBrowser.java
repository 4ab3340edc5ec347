/*
 * Bridges a pick request from Unity to the system content picker and back again. openPhotoBrowser
 * builds a PickFragment on the UI thread, sets its pick limit and callback directly on its fields,
 * and adds it without a view. The fragment launches the picker in onCreate. Its onActivityResult
 * removes the fragment, collects the returned URIs and copies up to the limit into cache files. It
 * then calls the callback once, with either true and the paths or false and null.
 */
package com.garvabex.unityide.photo;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.garvabex.unityide.controller.IPhotoBrowserController;
import com.garvabex.unityide.unitycall.CallbackObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the system picker for images and answers Unity with the picked ones, copied into the
 * cache so that Unity can read them by path (String[]). The activity forwards no results, so a
 * headless fragment receives them, as PermissionFragment does for permissions.
 */
public class PhotoBrowser implements IPhotoBrowserController {
    private static final String TAG = "PhotoBrowser";
    /**
     * Marks the picker's result, so onActivityResult can ignore any other result delivered to this
     * fragment.
     */
    private static final int REQUEST_PICK = 0x5042;

    private final Activity activity;

    public PhotoBrowser(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void openPhotoBrowser(final int maxPickCount, int selectLimitCount, final CallbackObject callback) {
        // Fragment transactions are posted to the UI thread, so the caller may be on any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PickFragment fragment = new PickFragment();
                fragment.maxPickCount = maxPickCount;
                fragment.callback = callback;
                // commitAllowingStateLoss lets the add go through even after the activity has
                // saved its state; with no container the fragment has no view.
                activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            }
        });
    }

    /**
     * Must be public and static so the framework can instantiate it; its fields are set directly
     * before it is added, not passed as arguments.
     */
    public static class PickFragment extends Fragment {
        private int maxPickCount;
        private CallbackObject callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps maxPickCount and callback across a configuration
            // change, since they are plain fields that a new instance would not have.
            setRetainInstance(true);
            // A saved state means the picker was already launched before, so launching again here
            // would open a second picker.
            if (savedInstanceState != null) {
                return;
            }
            // Multiple selection is only requested when more than one image may be picked; the
            // picker can still return more than maxPickCount, which onActivityResult trims.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxPickCount > 1);
            startActivityForResult(intent, REQUEST_PICK);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_PICK) {
                return;
            }
            // The fragment removes itself before anything else, so it leaves the activity
            // whichever path below answers the callback.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            List<Uri> uris = new ArrayList<>();
            // A cancelled pick or a null intent leaves the list empty; multiple selection arrives
            // as ClipData, while a single pick may come only through getData, so both are checked.
            if (resultCode == Activity.RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
            }
            if (uris.isEmpty()) {
                callback.CallFuncObject(false, null);
                return;
            }
            // Caps the copies at maxPickCount and treats zero or less as one: 5 URIs with
            // maxPickCount 3 copy 3, and with maxPickCount 0 copy 1.
            int count = Math.min(uris.size(), Math.max(maxPickCount, 1));
            String[] paths = new String[count];
            File dir = new File(getActivity().getCacheDir(), "photo");
            dir.mkdirs();
            try {
                for (int i = 0; i < count; i++) {
                    // The file name is the current time plus the index, so files from one pick
                    // never share a name even when the clock has not moved.
                    File file = new File(dir, System.currentTimeMillis() + "_" + i);
                    try (InputStream in = getActivity().getContentResolver().openInputStream(uris.get(i));
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        // Copies in 8 KB chunks until read returns no more bytes;
                        // try-with-resources closes both streams even when a copy throws.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    paths[i] = file.getAbsolutePath();
                }
            } catch (Exception e) {
                Log.e(TAG, "copy picked image failed", e);
                callback.CallFuncObject(false, null);
                return;
            }
            // One absolute path per copied image, in the order the picker returned them.
            callback.CallFuncObject(true, paths);
        }
    }
}
