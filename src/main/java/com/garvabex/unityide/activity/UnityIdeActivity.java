/*
 * Shows a one-time privacy and age consent flow when the activity hosting the Unity player is
 * created, and connects the activity to the static BridgeIDECall bridge. onCreate registers the
 * activity with the bridge, reads the stored user id and token, and runs a chain of dialogs when
 * the first-launch flag is still set. onStart installs a PhotoBrowser into the bridge if none is
 * present, and onDestroy clears both bridge references. The getters hand the values read in
 * onCreate to other callers.
 */
package com.garvabex.unityide.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.garvabex.unityide.controller.BridgeIDECall;
import com.garvabex.unityide.photo.PhotoBrowser;
import com.unity3d.player.UnityPlayerActivity;

public class UnityIdeActivity extends UnityPlayerActivity {

    /**
     * Read once in onCreate from the login preferences file; an empty string means no value was
     * stored, and nothing here refreshes it afterwards.
     */
    public String user_id;
    public String user_token;
    /**
     * When true, the consent dialogs are skipped and state stays "0"; it is read only in onCreate,
     * right after construction.
     */
    public boolean IsAirTest=false;
    /**
     * "0" means no consent dialog was shown during this launch, "1" means it was; agreeing does
     * not reset it, so it stays "1" for the rest of this instance.
     */
    public String state = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate so the bridge's UI-thread posts and memory queries go
        // through this activity; onDestroy clears it again.
        BridgeIDECall.setContext(this);

        final SharedPreferences pref = getSharedPreferences("com.garvabex.scratch.pass", MODE_PRIVATE);
        // The default of true makes a fresh install, with no stored value, count as a first
        // launch.
        Boolean isFirstIn = pref.getBoolean("isFirstIn", true);

        SharedPreferences sp = getSharedPreferences("pelvibex_login_file", MODE_PRIVATE);
        user_id = sp.getString("user_id", "");
        user_token = sp.getString("user_token", "");

        if (isFirstIn && !IsAirTest) {
            state = "1";
            TextView tv = new TextView(this);
            tv.setText(Html.fromHtml("<body>" +
                    "感谢您下载并使用示例学堂，我们非常重视您的个人信息和隐私保护。为了更好的保护您的权益，请认真阅读" +
                    "<a href='https://docs.example/protocol/app/service.html'>《用户服务协议》</a>" + "、" +
                    "<a href='https://docs.example/protocol/app/privacy.html'>《隐私政策协议》</a>" + "、" +
                    "<a href='https://docs.example/protocol/app/childrenPrivacy.html'>《儿童隐私政策协议》</a>" +
                    "的全部内容，同意并接受全部条款后开始使用我们的产品和服务。" +
                    "</body>"));
            tv.setPadding(20, 20, 20, 20);
            // Without LinkMovementMethod the anchors rendered from the HTML would show as links
            // but would not respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            // Every dialog in this chain is non-cancelable, so the user must press a button. Only
            // the two accepting paths clear isFirstIn; both exit paths leave it true, so the chain
            // appears again on the next launch.
            new AlertDialog.Builder(UnityIdeActivity.this)
                    .setTitle("个人信息保护指引")
                    .setView(tv)
                    .setCancelable(false)
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new AlertDialog.Builder(UnityIdeActivity.this)
                                    .setTitle("青少年保护")
                                    .setMessage("我们重视未成年人的信息保护，为了向您提供更好的个人信息保护，请您确认是否满14岁？")
                                    .setCancelable(false)
                                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            /*是*/
                                            SharedPreferences.Editor editorIsFirstIn = pref.edit();
                                            editorIsFirstIn.putBoolean("isFirstIn", false);
                                            // commit writes synchronously and blocks until the
                                            // value is stored; its boolean result is ignored.
                                            editorIsFirstIn.commit();
                                        }
                                    })
                                    .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new AlertDialog.Builder(UnityIdeActivity.this)
                                                    .setTitle("征求监护人意见")
                                                    .setMessage("由于您未满14岁，请确保您已获得监护人的同意，再使用APP内功能。")
                                                    .setCancelable(false)
                                                    .setPositiveButton("家长同意", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            /*已征求*/
                                                            SharedPreferences.Editor editorIsFirstIn = pref.edit();
                                                            editorIsFirstIn.putBoolean("isFirstIn", false);
                                                            // This is the under-14 path, taken after a guardian
                                                            // has agreed; it clears the flag the same way as the
                                                            // adult path.
                                                            editorIsFirstIn.commit();
                                                        }
                                                    })
                                                    .setNegativeButton("退出APP", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // finish ends only this activity; isFirstIn stays
                                                            // true.
                                                            finish();
                                                        }
                                                    })
                                                    .show();
                                        }
                                    })
                                    .show();
                        }
                    })
                    .setNegativeButton("不同意并退出APP", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the activity becomes visible, so the null check keeps one
        // browser instance instead of creating a new one on each return.
        if (BridgeIDECall.getPhotoBrowser() == null)
            BridgeIDECall.setPhotoBrowser(new PhotoBrowser(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once these are null, bridge methods fall back to their failure results, such as a false
        // callback or a memory size of 0.
        BridgeIDECall.setPhotoBrowser(null);
        BridgeIDECall.setContext(null);
    }

    /**
     * The empty body means this activity takes no action of its own when the Unity player unloads.
     */
    @Override
    public void onUnityPlayerUnloaded() {
    }

    /**
     * Returns the value loaded in onCreate, or "" if none was stored.
     */
    public String getUserId_2() {
        return this.user_id;
    }

    public String getUserToken() {
        return this.user_token;
    }

    public String getState() {
        return this.state;
    }
}
