/*
 * Wraps RxPermissions runtime-permission checks and requests for activities and fragments, and
 * reports each outcome through one of three ResultCallBack methods: success, refusal, or
 * never-ask-again. The dialog variants first show a custom two-button dialog. Its title and text
 * are chosen from the first permission in the array, and the request starts only after the confirm
 * button is tapped. Before any request, isForeverRefuse reads a per-permission flag from the
 * "is_first_launch" shared preferences, so a permission that was never requested is not mistaken
 * for one that was permanently denied. saveSpFirst writes these flags and getSpFirst reads them.
 */
package com.garvabex.permission

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.tbruyelle.rxpermissions2.RxPermissions

/**
 * @desc 动态权限请求工具类
 */
object PermissionUtil {
    /**
     * Fragment中使用：判断是否申请过了该权限
     */
    fun isGranted(fragment: Fragment, permission: String) =
        RxPermissions(fragment).isGranted(fragment.activity, permission)

    /**
     * Activity中使用：判断是否申请过了该权限
     */
    fun isGranted(activity: FragmentActivity, permission: String) =
        RxPermissions(activity).isGranted(activity,permission)

    /**
     * Activity中使用：是否所有权限都申请过了
     */
    fun isAllGranted(activity: FragmentActivity, permissions: Array<String>): Boolean {
        // Stops at the first permission that is not granted; an empty array falls through and
        // counts as all granted.
        permissions.forEach {
            if (!isGranted(activity, it)) {
                return false
            }
        }
        return true
    }

    /**
     * Fragment中使用：是否所有权限都申请过了
     */
    fun isAllGranted(fragment: Fragment, permissions: Array<String>): Boolean {
        permissions.forEach {
            if (!isGranted(fragment, it)) {
                return false
            }
        }
        return true
    }

    /**
     *  Activity中使用：申请权限，不展示任何dialog
     */
    fun request(
        activity: FragmentActivity,
        permissions: Array<String>,
        resultCallBack: ResultCallBack? = null
    ) {
        // The permanent-refusal check runs before any system prompt; when it is true no prompt
        // appears and only neverAskAgainCallback fires, or nothing at all if the callback is null.
        if (isForeverRefuse(permissions,activity)) {
            resultCallBack?.neverAskAgainCallback()
        } else {
            val rxPermissions = RxPermissions(activity)
            // RxPermissions emits a single Boolean for the whole array, true only when every
            // permission ends up granted.
            rxPermissions.request(*permissions).subscribe {
                setCallBack(activity,permissions,it, resultCallBack)
            }
        }

    }


    /**
     * Fragment中使用：申请权限，不展示任何dialog
     */
    fun request(
        fragment: Fragment,
        permissions: Array<String>,
        resultCallBack: ResultCallBack? = null
    ) {

        // requireActivity throws if the fragment is not attached, so this must be called while the
        // fragment has an activity.
        if (isForeverRefuse(permissions,fragment.requireActivity())) {
            resultCallBack?.neverAskAgainCallback()
        } else {
            val rxPermissions = RxPermissions(fragment)
            rxPermissions.request(*permissions).subscribe {
                // The outcome is classified against the host activity, because isForeverRefuse and
                // the preference flags need a FragmentActivity.
                setCallBack(fragment.requireActivity(),permissions,it, resultCallBack)
            }
        }

    }

    /**
     * Activity中使用：申请权限，自定义dialog提示。
     */
    fun requestWithDialog(
        activity: FragmentActivity,
        permissions: Array<String>,
        resultCallBack: ResultCallBack? = null
    ) {
        // The null title and description fall through to the built-in texts, because the helpers
        // treat null and empty alike.
        requestWithDialog(activity, permissions, null, null, resultCallBack)

    }

    /**
     * Activity中使用：申请权限，自定义dialog提示。
     */
    fun requestWithDialog(
        activity: FragmentActivity,
        permissions: Array<String>,
        dialogTitle: String? = "",
        dialogDesc: String? = "",
        resultCallBack: ResultCallBack? = null
    ) {

        // When everything is already granted, no dialog is shown and success is reported at once.
        if (isAllGranted(activity, permissions)) {
            resultCallBack?.successCallback()
        } else {
            // The cancel action is an empty lambda, so tapping "放弃" only closes the dialog and no
            // callback fires; confirm hands off to request, which can still end in any of the
            // three callbacks.
            showCustomDialog(
                activity,
                getDialogTitle(activity, dialogTitle, permissions),
                getDialogDesc(dialogDesc, permissions),
                "放弃",
                "好的",
                {},
                { request(activity, permissions, resultCallBack) }
            )
        }

}

/**
 * Fragment中使用：申请权限，自定义dialog提示。
 */
fun requestWithDialog(
    fragment: Fragment,
    permissions: Array<String>,
    resultCallBack: ResultCallBack? = null
) {
    requestWithDialog(fragment, permissions, null, null, resultCallBack)

}

    /**
     * Fragment中使用：申请权限，自定义dialog提示。
     */
    fun requestWithDialog(
        fragment: Fragment,
        permissions: Array<String>,
        dialogTitle: String? = "",
        dialogDesc: String? = "",
        resultCallBack: ResultCallBack? = null
    ) {

        if (isAllGranted(fragment, permissions)) {
            resultCallBack?.successCallback()
        } else {
            // If the fragment has no context, showCustomDialog returns without showing anything
            // and no callback ever fires.
            showCustomDialog(
                fragment.context,
                getDialogTitle(fragment.context, dialogTitle, permissions),
                getDialogDesc(dialogDesc, permissions),
                "放弃",
                "好的",
                {},
                { request(fragment, permissions, resultCallBack) }
            )
        }

    }

    //处理回调
    private fun setCallBack(
        context: FragmentActivity,
        permissions: Array<String>,
        granted: Boolean,
        resultCallBack: ResultCallBack?
    ) {
        // For example, on a first request for CAMERA, request's check records the flag and returns
        // false; if the user then denies, this second check sees the flag set and reports
        // never-ask-again only when the rationale is no longer offered.
        if (granted) {
            resultCallBack?.successCallback()
        } else if (isForeverRefuse(permissions,context)) {
            resultCallBack?.neverAskAgainCallback()
        } else {
            resultCallBack?.refuseCallback()
        }
    }

    //得到弹窗title的内容：
    private fun getDialogTitle(
        context: Context?,
        dialogTitle: String?,
        permissions: Array<String>
    ): String? {
        // The app's visible label is quoted inside the default titles.
        val applicationName: String =
            context?.packageManager?.getApplicationLabel(context.applicationInfo).toString()

        // Only permissions[0] selects the default text, so a mixed array is titled after its first
        // entry; an empty array throws here unless a title is supplied.
        return if (dialogTitle.isNullOrEmpty()) {
            when (permissions[0]) {
                Manifest.permission.RECORD_AUDIO -> {
                    "\"$applicationName\"申请使用录音权限"
                }

                Manifest.permission.CAMERA -> {
                    "\"$applicationName\"申请使用相机权限"
                }

                Manifest.permission.CALL_PHONE -> {
                    "\"$applicationName\"申请使用电话权限"
                }

                // Both storage permissions share one title, as do CALL_PHONE and READ_PHONE_STATE
                // below.
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                    "\"$applicationName\"申请使用文件读写权限"
                }
                Manifest.permission.READ_EXTERNAL_STORAGE -> {
                    "\"$applicationName\"申请使用文件读写权限"
                }
                Manifest.permission.READ_PHONE_STATE -> {
                    "\"$applicationName\"申请使用电话权限"
                }
                else -> "权限申请"
            }
        } else {
            return dialogTitle
        }

    }


    //得到弹窗文字desc的内容：
    private fun getDialogDesc(dialogDesc: String?, permissions: Array<String>): String? {
        // The same first-entry rule applies; a permission not listed here gets an empty
        // description.
        return if (dialogDesc.isNullOrEmpty()) {
            when (permissions[0]) {
                Manifest.permission.RECORD_AUDIO -> {
                    "以便于您通过移动设备的麦克录制声音"
                }

                Manifest.permission.CAMERA -> {
                    "以便于您访问摄像头进行拍照"
                }

                Manifest.permission.CALL_PHONE -> {
                    "以便于您直接拨打电话"
                }

                Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                    "用于存放App缓存及便于您上传、下载图片和作业等文件"
                }
                Manifest.permission.READ_EXTERNAL_STORAGE -> {
                    "用于存放App缓存及便于您上传、下载图片和作业等文件"
                }
                Manifest.permission.READ_PHONE_STATE -> {
                    "以便于识别移动设备信息并确保您的账号安全"
                }
                else -> ""
            }
        } else {
            return dialogDesc
        }
    }

    fun isForeverRefuse(
        permissions: Array<String>,
        activity: FragmentActivity
    ): Boolean {

        // The first call for a permission only records its flag and reports false. Before it has
        // been requested, shouldShowRequestPermissionRationale is false, which would otherwise look
        // like "never ask again". Each permission keeps its own flag.
        if (permissions.any { getSpFirst(activity, it) }) {
            // Every permission in the array is marked, including ones already marked. For [CAMERA,
            // RECORD_AUDIO] with only CAMERA seen before, this branch still returns false for the
            // whole call.
            permissions.forEach { saveSpFirst(activity, it) }
            return false
        } else {
            // A permission counts as permanently refused only when it is not granted and the
            // system no longer offers a rationale; granted permissions are skipped.
            val deniedList = mutableListOf<String>()
            for (permission in permissions) {
                if (!isGranted(activity, permission)) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,permission)) {
                        deniedList.add(permission)
                    }
                }
            }

            // One permanently refused permission is enough to report the whole array as refused.
            return deniedList.size > 0
        }



    }

    //提示弹窗
    private fun showCustomDialog(
        context: Context?,
        title: String? = "提示",
        desc: String? = "",
        left: String? = "取消",
        right: String? = "确定",
        cancelCallback: ((view: View) -> Unit)?,
        confirmCallback: ((view: View) -> Unit)?
    ) {

        // A null context means no dialog, and neither callback is ever invoked.
        if (context == null) return

        // The dialog is created first so the click listeners below can dismiss it.
        val dialog: AlertDialog? = AlertDialog.Builder(context).create()
        val layoutInflater = LayoutInflater.from(context)
        val inflateWindow: View =
            layoutInflater.inflate(R.layout.base_custom_dialog_window, null)

        val titleText: TextView = inflateWindow.findViewById(R.id.titleText)
        val descText: TextView = inflateWindow.findViewById(R.id.descText)
        val cancelText: TextView = inflateWindow.findViewById(R.id.cancelText)
        val confirmText: TextView = inflateWindow.findViewById(R.id.confirmText)


        titleText.text = title
        descText.text = desc
        cancelText.text = left
        confirmText.text = right

        // Dismissing before invoking the callback closes this dialog before the confirm action
        // starts the permission request.
        cancelText.setOnClickListener {
            dialog?.dismiss()
            cancelCallback?.invoke(it)
        }

        confirmText.setOnClickListener {
            dialog?.dismiss()
            confirmCallback?.invoke(it)
        }

        dialog?.setView(inflateWindow)
        // Back presses and outside taps cannot close the dialog, so one of the two buttons must
        // end it.
        dialog?.setCancelable(false)
        // The transparent window background lets the inflated layout supply its own background.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.show()

    }

    // 保存是否第一次启动APP的boolean值到sp文件
    fun saveSpFirst(activity: FragmentActivity, permission: String) {
        //第一次：保存是否第一次启动标志
        //获取sp文件对象，参数一：文件名，参数二，访问权限，私有
        val sp = activity.getSharedPreferences("is_first_launch", Context.MODE_PRIVATE)
        //获取编辑器对象用于保存信息
        val editor = sp.edit()
        // The key joins "isfirst" with the permission name, so each permission has its own flag;
        // false means it has already gone through the first-call branch of isForeverRefuse, and
        // commit writes synchronously so the next read sees it.
        editor.putBoolean("isfirst$permission", false)
        //提交数据，即保存
        editor.commit()
    }

    // 获取是否第一次启动APP的sp值
    fun getSpFirst(activity: FragmentActivity, permission: String): Boolean {
        //获取sp文件对象，参数一：文件名，参数二，访问权限，私有
        val sp = activity.getSharedPreferences("is_first_launch", Context.MODE_PRIVATE)
        //获取sp值，如果不存在则返回默认值，真
        return sp.getBoolean("isfirst$permission", true)
    }
}
