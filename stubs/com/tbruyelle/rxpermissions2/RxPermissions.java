package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garvabex.widget.permission.PermissionChecker;

import io.reactivex.Observable;

/**
 * Stand-in for RxPermissions (served only outside the registries reached here), written from
 * PermissionUtil's calls: asks through the app's PermissionChecker and emits one Boolean, true
 * when every permission was granted.
 */
public class RxPermissions {
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public RxPermissions(Fragment fragment) {
        this.activity = fragment.requireActivity();
    }

    public boolean isGranted(Activity activity, String permission) {
        return activity != null && activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Boolean> request(String... permissions) {
        return Observable.create(emitter -> new PermissionChecker(activity).request((isGranted, granted, denied) -> {
            emitter.onNext(isGranted);
            emitter.onComplete();
        }, permissions));
    }
}
