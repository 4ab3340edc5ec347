/*
 * Runs the camera and microphone permission flow for a video call and reports the outcome through
 * a callback supplied by the caller. performInitialPermissionCheck stores the callback and takes a
 * fast path when both permissions are already granted. Otherwise it uses per-permission flags in
 * SharedPreferences: on the first attempt it makes a system permission request, and on later
 * attempts it shows a guide dialog. The outcomes reported through the callback go through
 * finishCheck, which sends granted or denied and then completion. The other public methods are
 * synchronous queries that combine device features with permission state and never touch the
 * callback.
 */
package com.garvabex.widget.call.video;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.common.CommonDialogView;
import com.garvabex.widget.permission.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频通话权限检测管理类
 * 独立处理麦克风和摄像头设备/权限的检测逻辑。
 */
public class VideoCallPermissionManager {

    /**
     * These are the preference file and keys for the first-request flags. A key that was never
     * written reads as true, which means that permission has not yet been requested by this flow.
     */
    private static final String PREF_NAME = "video_permission_prefs";
    private static final String KEY_CAMERA_FIRST_REQUEST = "camera_first_request";
    private static final String KEY_AUDIO_FIRST_REQUEST = "audio_first_request";
    private int dialogCounter = 0;

    private Context context;
    /**
     * This is set only when the constructor receives an Activity. When it is null, the permission
     * check fails at once and no dialog can be shown.
     */
    private Activity activity;

    /**
     * This holds the callback from the most recent performInitialPermissionCheck call. finishCheck
     * and the dialog handlers report to it, and every call site checks it for null.
     */
    private VideoCallPermissionCallback callback;

    /**
     * onShowPermissionGuide and onPermissionRequestTriggered fire before the dialog or system
     * request appears. The end of the flow is signalled by onPermissionGranted or
     * onPermissionDenied, each followed by onPermissionCheckCompleted.
     */
    public interface VideoCallPermissionCallback {
        /**
         * 当需要引导用户授权时调用
         *
         * @param needCamera 是否需要摄像头权限
         * @param needAudio  是否需要麦克风权限
         */
        void onShowPermissionGuide(boolean needCamera, boolean needAudio);

        /**
         * 当确实触发权限请求时调用
         *
         * @param permissions 即将请求的权限列表
         */
        void onPermissionRequestTriggered(String[] permissions);

        /**
         * 当所有需要的权限都已授予时调用
         */
        void onPermissionGranted();

        /**
         * 当权限被拒绝或设备不满足时调用
         *
         * @param reason 拒绝的原因
         */
        void onPermissionDenied(String reason);

        /**
         * 当检测流程结束时调用
         */
        void onPermissionCheckCompleted();
    }

    /**
     * Any Context is accepted, but permission requests and dialogs work only when it is an
     * Activity.
     */
    public VideoCallPermissionManager(Context context) {
        this.context = context;
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }


    /**
     * 视频通话权限检测的唯一入口。
     * 此方法会按照流程依次检测所需的权限，
     * 并通过回调向外部通知最终结果。
     *
     * @param callback 在检测和流程的关键节点回调结果
     */
    public void performInitialPermissionCheck(VideoCallPermissionCallback callback) {
        // The callback is stored before any early return so that finishCheck can report even the
        // non-Activity failure.
        this.callback = callback;

        // 检查 Activity 有效性
        if (activity == null) {
            WidgetLog.INSTANCE.e("[视频通话]：Context is not an Activity, cannot check permissions");
            finishCheck(false, "Context is not an Activity");
            return;
        }
        // 快速通道：检查所有权限是否已授予
        boolean hasCameraPermission = PermissionChecker.hasPermissions(context, android.Manifest.permission.CAMERA);
        boolean hasAudioPermission = PermissionChecker.hasPermissions(context, android.Manifest.permission.RECORD_AUDIO);
        // 快速通道：如果所有权限都已授予，直接成功
        if (hasCameraPermission && hasAudioPermission) {
            finishCheck(true, "All permissions granted");
            return;
        }

        // 检查SharedPreferences中的首次请求标志
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // 分别检查摄像头和麦克风的首次请求标志
        boolean needCamera = !hasCameraPermission;
        boolean needAudio = !hasAudioPermission;

        // A flag is read only for a permission that is missing, and the default of true treats a
        // key that was never stored as a first request. Example: camera granted and microphone
        // missing with its flag already false gives needCamera false and isAudioFirstRequest
        // false, so the guide branch below runs for the microphone alone.
        boolean isCameraFirstRequest = needCamera && prefs.getBoolean(KEY_CAMERA_FIRST_REQUEST, true);
        boolean isAudioFirstRequest = needAudio && prefs.getBoolean(KEY_AUDIO_FIRST_REQUEST, true);

        // 需要的权限之前已经请求过时，显示授权指导
        if ((needCamera && !isCameraFirstRequest) || (needAudio && !isAudioFirstRequest)) {
            // If any missing permission was requested before, the system prompt is skipped and the
            // user is guided instead. A first-time permission missing alongside it is still passed
            // to the guide, but its flag stays true.
            if (callback != null) {
                callback.onShowPermissionGuide(needCamera, needAudio);
            }
            showGuideAuthorizationDialog(needCamera, needAudio);
            return;
        }

        // 首次请求：标记首次请求完成并继续后续流程
        SharedPreferences.Editor editor = prefs.edit();
        // The flags are cleared before the request is made, so a later call takes the guide path
        // even if this request is dismissed. apply updates the in-memory preferences at once and
        // saves them to disk in the background.
        if (needCamera) {
            editor.putBoolean(KEY_CAMERA_FIRST_REQUEST, false);
        }
        if (needAudio) {
            editor.putBoolean(KEY_AUDIO_FIRST_REQUEST, false);
        }
        editor.apply();

        // 准备权限请求
        List<String> permissionsToRequest = new ArrayList<>();
        if (needCamera) {
            permissionsToRequest.add(android.Manifest.permission.CAMERA);
        }
        if (needAudio) {
            permissionsToRequest.add(android.Manifest.permission.RECORD_AUDIO);
        }
        // The array holds one or two entries, camera first when both are present.
        String[] permissions = permissionsToRequest.toArray(new String[0]);

        // 触发权限请求回调
        if (callback != null) {
            callback.onPermissionRequestTriggered(permissions);
        }

        // 使用PermissionChecker请求权限
        new PermissionChecker(activity).request(new PermissionChecker.PermissionRequestCallback() {
            @Override
            public void onResult(boolean allGranted, List<String> grantedPermissions, List<String> deniedPermissions) {
                // On denial, only the denied permissions are passed to the guide. If
                // deniedPermissions names neither permission, the guide method itself finishes
                // with success.
                if (allGranted) {
                    // 所有权限都已授予
                    finishCheck(true, "All requested permissions granted");
                } else {
                    // 检查哪些权限被拒绝
                    boolean cameraDenied = deniedPermissions.contains(android.Manifest.permission.CAMERA);
                    boolean audioDenied = deniedPermissions.contains(android.Manifest.permission.RECORD_AUDIO);

                    // 显示引导弹窗
                    showGuideAuthorizationDialog(cameraDenied, audioDenied);
                }
            }
        }, permissions);
    }

    /**
     * 结束检测流程并回调最终结果
     *
     * @param isSuccess 是否成功
     * @param message   结果信息
     */
    private void finishCheck(boolean isSuccess, String message) {
        // Without a callback this does nothing. Otherwise exactly one of granted or denied fires,
        // followed by completion, and message reaches the callback only on denial.
        if (callback != null) {
            if (isSuccess) {
                callback.onPermissionGranted();
            } else {
                callback.onPermissionDenied(message);
            }
            callback.onPermissionCheckCompleted();
        }
    }

    /**
     * 检查麦克风设备和权限
     *
     * @return true 如果麦克风可用且权限已授予，否则false
     */
    public boolean hasMicrophoneDeviceAndPermission() {
        // The device must be present and the permission granted; PermissionChecker answers each
        // part.
        return PermissionChecker.hasMicrophone(context) && PermissionChecker.hasPermissions(context, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * 检查摄像头设备和权限
     *
     * @return true 如果摄像头可用且权限已授予，否则false
     */
    public boolean hasCameraDeviceAndPermission() {
        return PermissionChecker.hasCamera(context) && PermissionChecker.hasPermissions(context, Manifest.permission.CAMERA);
    }

    /**
     * 获取设备支持情况
     *
     * @return DeviceCapability 对象，包含设备支持情况
     */
    public DeviceCapability getDeviceCapability() {
        // This queries PackageManager and ContextCompat directly rather than PermissionChecker.
        // FEATURE_CAMERA_ANY is satisfied by any camera, whichever way it faces.
        boolean hasMic = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        boolean hasCam = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        boolean hasMicPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        boolean hasCamPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        return new DeviceCapability(
                hasMic,
                hasCam,
                hasMicPerm,
                hasCamPerm
        );
    }

    /**
     * 设备支持情况数据类
     */
    public static class DeviceCapability {
        public final boolean hasMicrophone;
        public final boolean hasCamera;
        public final boolean hasMicPermission;
        public final boolean hasCameraPermission;

        public DeviceCapability(boolean hasMicrophone, boolean hasCamera,
                                boolean hasMicPermission, boolean hasCameraPermission) {
            this.hasMicrophone = hasMicrophone;
            this.hasCamera = hasCamera;
            this.hasMicPermission = hasMicPermission;
            this.hasCameraPermission = hasCameraPermission;
        }

        /**
         * 是否可以进行语音通话
         */
        public boolean canMakeCall() {
            // A voice call needs only the microphone device and its permission.
            return hasMicrophone && hasMicPermission;
        }

        /**
         * 是否可以进行视频通话
         */
        public boolean canMakeVideoCall() {
            // Only the camera device and its permission are checked; the microphone is not
            // required here.
            return hasCamera && hasCameraPermission;
        }
    }

    /**
     * 尝试执行语音通话前的权限检查
     * （业务逻辑层）
     *
     * @return true 如果可以继续拨打音频电话
     */
    public boolean canMakeCall() {
        return hasMicrophoneDeviceAndPermission();
    }

    /**
     * 尝试执行视频通话前的权限检查
     * （业务逻辑层）
     *
     * @return true 如果可以继续拨打视频电话
     */
    public boolean canMakeVideoCall() {
        return hasCameraDeviceAndPermission();
    }

    /**
     * 获取权限拒绝的具体原因
     *
     * @return String 权限拒绝的详细描述
     */
    public String getPermissionDeniedReason() {
        // The checks run in priority order: microphone device, then microphone permission, then
        // any camera gap. The first failure wins, so a device with neither microphone nor camera
        // reports only the microphone message.
        DeviceCapability capability = getDeviceCapability();

        if (!capability.hasMicrophone) {
            return "设备没有麦克风，无法进行通话";
        } else if (!capability.hasMicPermission) {
            return "需要麦克风权限才能进行通话";
        } else if (!capability.hasCamera || !capability.hasCameraPermission) {
            return "设备没有摄像头或未授权摄像头权限，只能进行语音通话";
        }

        return "权限检查通过";
    }

    /**
     * However the dialog is closed, the check ends as a failure.
     */
    private void showNoDeviceDialog(String message) {
        showDialog(ViewTextManage.getInstance().getText("w_call_device_tip_title"), message, () -> {
            finishCheck(false, "No required device");
        });
    }

    private void showGuideAuthorizationDialog(boolean needCamera, boolean needAudio) {
        String key;
        // When both permissions are missing, the combined text is chosen; otherwise the text for
        // the single missing one. If neither is missing there is nothing to guide, so the check
        // ends as success without a dialog.
        if (needCamera && needAudio) {
            key = "w_call_guide_auth_mic_cam";
        } else if (needAudio) {
            key = "w_call_guide_auth_mic";
        } else if (needCamera) {
            key = "w_call_guide_auth_cam";
        } else {
            finishCheck(true, "No permissions needed to guide for.");
            return;
        }
        CharSequence styledMessage = getStyledPermissionText(key);
        // Whether the user confirms or cancels, the check ends as denied.
        showDialog(ViewTextManage.getInstance().getText("w_call_permission_tip_title"), styledMessage, () -> {
            // 引导结束后，如果用户还是没给权限，则判定为失败
            finishCheck(false, "User did not grant permissions after guide.");
        });
    }

    /**
     * The text is colored from the first 【 through the first 】 inclusive, hence end + 1 as the
     * exclusive end. Example: 【 at index 4 and 】 at index 9 colors characters 4 to 9. If either
     * bracket is missing or 】 comes first, the text is returned unstyled.
     */
    private CharSequence getStyledPermissionText(String key) {
        String text = ViewTextManage.getInstance().getText(key);
        final SpannableString spannable = new SpannableString(text);
        int start = text.indexOf("【");
        int end = text.indexOf("】");
        if (start != -1 && end != -1 && end > start) {
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")), start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    private void showDialog(String title, CharSequence text, Runnable onHideCallback) {
        // With no Activity, or one that is finishing, this returns without showing anything and
        // without running onHideCallback.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        CommonDialogView dialog = new CommonDialogView(activity);
        dialog.setPosition(-1, -1);
        dialog.setTitle(title);
        dialog.setContent(text);
        dialog.setConfirmText(ViewTextManage.getInstance().getText("w_i_know"));
        // onConfirm and onCancel both run the same onHideCallback, so the outcome does not depend
        // on how the dialog was closed.
        dialog.setDialogCallback(new CommonDialogView.DialogCallback() {
            @Override
            public void onConfirm() {
                if (onHideCallback != null) {
                    onHideCallback.run();
                }
            }

            @Override
            public void onCancel() {
                if (onHideCallback != null) {
                    onHideCallback.run();
                }
            }
        });
        dialog.show();
    }

    private void showDialog(String title, String content, Runnable onHideCallback) {
        // The cast selects the CharSequence overload; without it, this call would resolve to
        // itself and recurse without end.
        showDialog(title, (CharSequence) content, onHideCallback);
    }
}
