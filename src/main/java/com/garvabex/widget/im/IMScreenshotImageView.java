/*
 * Shows a captured bitmap in a floating panel at a fixed width, and lets the user cancel it or
 * send it. Call loadImage before the buttons matter. It sizes and fills the image view, writes the
 * bitmap to a JPEG in the app cache, stores that file path and the listener, then shows the panel.
 * Cancel closes the panel and reports onCancel. Send hides the panel and passes the stored file
 * path to onSend.
 */
package com.garvabex.widget.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.im.listener.OnIMImageListener;
import com.garvabex.widget.util.ImageUtils;

import java.io.File;

// 聊天截图界面
public class IMScreenshotImageView extends BaseFloatView {

    private ImageView image_view;
    private TextView tv_cancel;
    private TextView tv_confirm;

    private OnIMImageListener listener;

    /**
     * File path of the JPEG written by the latest loadImage call with a non-null bitmap; onSend
     * receives it, and it stays null until such a call has happened.
     */
    private String path;

    @Override
    protected void addContentView(ViewGroup contentView) {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_screenshot_image, contentView);
        image_view = findViewById(R.id.image_view);
        tv_cancel = findViewById(R.id.tv_cancel);
        tv_confirm = findViewById(R.id.tv_confirm);
        tv_cancel.setText(ViewTextManage.getInstance().getText("w_cancel"));
        tv_confirm.setText(ViewTextManage.getInstance().getText("w_send"));


        setEnableDrag(false);
        setInterceptTouch(true);
        setPosition(-1, -1);

        tv_cancel.setOnClickListener(v -> {
            close();
            if (listener != null) {
                listener.onCancel();
            }
        });

        // Unlike cancel, this hides the panel instead of closing it, then reports the saved path;
        // with no listener set, a click only hides the panel.
        tv_confirm.setOnClickListener(v -> {
            hide();
            if (listener != null) {
                listener.onSend(path);
            }
        });
    }

    public IMScreenshotImageView(Context context) {
        super(context);
    }

    public IMScreenshotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMScreenshotImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // 加载图片
    public void loadImage(Bitmap bitmap, OnIMImageListener listener) {
        // A null bitmap reports onCancel at once. The panel is not shown, and the stored path and
        // listener keep their earlier values.
        if (bitmap == null) {
            if (listener != null) {
                listener.onCancel();
            }
            return;
        }
        int width = getPx(R.dimen.w_chat_screenshot_view_width);
        // Keeps the aspect ratio at the fixed width, and multiplying before the integer division
        // keeps precision: width 600 with a 1080x1920 bitmap gives 1920*600/1080 = 1066.
        int height = bitmap.getHeight() * width / bitmap.getWidth();


        ViewGroup.LayoutParams image_view_lp = image_view.getLayoutParams();
        image_view_lp.width = width;
        image_view_lp.height = height;
        image_view.setLayoutParams(image_view_lp);

        RequestManager rm = Glide.with(getContext());
        RequestBuilder rb = rm.load(bitmap).override(width, height);
        rb.into(image_view);

        // The millisecond timestamp gives each capture its own file name in the cache directory;
        // the bitmap is written as JPEG at quality 100 before the path is stored and the panel is
        // shown.
        String path = getContext().getCacheDir().getAbsolutePath() + File.separator + System.currentTimeMillis() + "_capture.jpg";

        ImageUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG, 100);


        this.path = path;

        this.listener = listener;

        show();
    }
}
