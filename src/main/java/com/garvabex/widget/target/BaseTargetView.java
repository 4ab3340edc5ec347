/*
 * A shared layout for target panels: it inflates a common frame with a title, an audio icon and a
 * finish button, then hands the content container to the subclass through addContentView while the
 * object is still being constructed. Subclasses supply the data binding, show and close behaviour,
 * the media bridge and teardown. Finish clicks go to the OnTargetListener set through
 * setOnTargetListener.
 */
package com.garvabex.widget.target;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvabex.widget.R;
import com.garvabex.widget.bridge.HTVideoMediaBridge;

abstract class BaseTargetView extends LinearLayout {
    /**
     * Set at construction from the runtime class, so each subclass logs under its own simple name.
     */
    protected String TAG = getClass().getSimpleName();
    private ImageView iv_title_audio;
    private TextView tv_title_name;
    private TextView tv_finish;
    private LinearLayout ll_content;
    protected OnTargetListener targetListener;

    public BaseTargetView(Context context) {
        this(context, null);
    }

    public BaseTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BaseTargetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // With this view as the root, the inflated children are attached directly inside this
        // LinearLayout.
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_target_base, this);
        ll_content = findViewById(R.id.ll_content);
        iv_title_audio = findViewById(R.id.iv_title_audio);
        tv_title_name = findViewById(R.id.tv_title_name);
        tv_finish = findViewById(R.id.tv_finish);
        //添加点击音频回调事件
        iv_title_audio.setOnClickListener(v -> {

        });
        //添加完成按钮点击事件
        tv_finish.setOnClickListener(v -> {
            // Clicks made before setOnTargetListener is called are ignored.
            if (targetListener != null) targetListener.onClickFinish();

        });
        // This runs inside the superclass constructor, so subclass field initializers have not run
        // yet and any fields the override touches are still at their default values.
        addContentView(ll_content);
        // The audio icon starts hidden until a subclass passes a positive resource id.
        setTitleIcon(0);
    }

    /**
     * 设置目标标题
     */
    protected void setTitle(String title) {
        if (tv_title_name != null) {
            tv_title_name.setText(title);
        }
    }

    /**
     * 设置音频播放标题 显示或隐藏
     *
     * @param resId <=0 隐藏 >0 显示
     */
    protected void setTitleIcon(int resId) {
        if (tv_title_name != null) {
            if (resId > 0) {
                iv_title_audio.setImageResource(resId);
                iv_title_audio.setVisibility(VISIBLE);
            } else {
                iv_title_audio.setVisibility(GONE);
            }
        }
    }

    /**
     * 添加内容
     */
    abstract protected void addContentView(ViewGroup parent);

    public abstract void setData(TargetDataBean data);

    public abstract void showView();

    public abstract void closeView();

    public abstract void setHTMediaBridge(HTVideoMediaBridge mediaBridge);

    public abstract void onDestroy();

    public void setOnTargetListener(OnTargetListener l) {
        targetListener = l;
    }
}
