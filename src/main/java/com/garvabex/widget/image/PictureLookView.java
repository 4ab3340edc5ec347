/*
 * A floating image viewer that pages through a list of image paths with previous and next arrows,
 * and switches zoom on double tap. setImagePaths copies the list and picks the start index, and
 * loadImage fetches each image with Glide. intoImage fits the image to the scroll view's width,
 * records that fitted size and a zoom factor, then shows the image with rounded corners. The
 * double-tap handler and changeImageSize switch the image view between the fitted and zoomed size.
 */
package com.garvabex.widget.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片预览浮窗
 */
public class PictureLookView extends BaseFloatView {
    private ScrollView scroll_view;
    private ImageView iv_prompt_photo;
    private ImageView iv_pre_image;
    private ImageView iv_next_image;

    private List<String> pathsList;
    private int index;
    private float zoomScale = 1.0f;
    /**
     * True while the image is shown at the zoomed size; each new image resets it to false.
     */
    private boolean isScaling = false;
    private GestureDetector mGestureDetector;
    /**
     * Fitted size of the current image; both stay 0 until an image is shown, and double tap does
     * nothing while either is 0.
     */
    private int initImageWidth = 0;
    private int initImageHeight = 0;

    public PictureLookView(Context context) {
        super(context);
    }

    public PictureLookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PictureLookView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void addContentView(ViewGroup parent) {
        LayoutInflater.from(getContext())
                .inflate(R.layout.w_view_picture_look, parent);
        scroll_view = findViewById(R.id.scroll_view);
        iv_prompt_photo = findViewById(R.id.iv_prompt_photo);
        iv_pre_image = findViewById(R.id.iv_pre_image);
        iv_next_image = findViewById(R.id.iv_next_image);
        setPosition(-1, -1);
        setSize(-1, -1);
        setInterceptTouch(true);
        setEnableDrag(false);
        showCloseView(true, scroll_view);
        // initData must follow the view lookups, because it attaches listeners to these views; it
        // also creates pathsList, so setImagePaths is ignored until this method has run.
        initData();
    }

    protected void initData() {
        pathsList = new ArrayList<>();
        iv_pre_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arrows at either end are made INVISIBLE, so this check stops a click on a hidden
                // arrow from changing the page.
                if (v.getVisibility() != View.VISIBLE) return;
                loadPreImage();
            }
        });
        iv_next_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getVisibility() != View.VISIBLE) return;
                loadNextImage();
            }
        });

        scroll_view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A consumed double tap is not handled by the scroll view; the field is read at
                // touch time, so creating the detector below still works.
                return mGestureDetector.onTouchEvent(event);
            }
        });
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                int width = initImageWidth;
                int height = initImageHeight;
                if (initImageWidth == 0 || initImageHeight == 0) return false;
                // Switches between the fitted and zoomed size: with a fitted 400x300 and zoomScale
                // 2, the first double tap gives 800x600 and the next restores 400x300.
                if (isScaling) {//已经放大
                    isScaling = false;
                } else {//缩小状态
                    isScaling = true;
                    width = (int) (width * zoomScale);
                    height = (int) (height * zoomScale);
                }
                changeImageSize(width, height);
                return true;
            }
        });
    }

    private void initImageIndex(int index) {
        if (pathsList == null || pathsList.isEmpty()) return;
        // An index past the end falls back to the first image; an empty list leaves the current
        // view unchanged.
        if (index >= pathsList.size()) index = 0;
        this.index = index;
        iv_pre_image.setVisibility(GONE);
        iv_next_image.setVisibility(GONE);

        changeImageStatus();
        loadImage(pathsList.get(index));
    }


    /**
     * 根据图片位置设置此处图标显示或者隐藏
     */
    private void changeImageStatus() {
        // INVISIBLE keeps the arrow's space in the layout; for 3 images, index 0 hides only the
        // previous arrow, index 2 only the next, and a single image hides both.
        if (index <= 0) {
            iv_pre_image.setVisibility(INVISIBLE);
        } else {
            iv_pre_image.setVisibility(VISIBLE);
        }
        if (index >= pathsList.size() - 1) {
            iv_next_image.setVisibility(INVISIBLE);
        } else {
            iv_next_image.setVisibility(VISIBLE);
        }
    }

    /**
     * 上一张
     */
    private void loadPreImage() {
        // At the first image the index is clamped and nothing is reloaded.
        if (index <= 0) {
            index = 0;
            return;
        }
        index--;
        loadImage(pathsList.get(index));
        changeImageStatus();
    }

    /**
     * 下一张
     */
    private void loadNextImage() {
        // At the last image, for example index 2 of 3, the index stays the same and nothing is
        // reloaded.
        if (index >= pathsList.size() - 1) {
            index = pathsList.size() - 1;
            return;
        }
        index++;
        loadImage(pathsList.get(index));
        changeImageStatus();
    }

    /**
     * 设置图片地址和初始位置
     *
     * @param index 0,1,2,3
     * @param list  图片列表
     */
    public void setImagePaths(int index, List<String> list) {
        if (pathsList == null) return;
        pathsList.clear();
        // The paths are copied into the view's own list, so later changes to the caller's list
        // don't affect paging; a null list leaves the image already shown.
        if (list != null) pathsList.addAll(list);
        initImageIndex(index);
    }

    /**
     * 加载图片
     *
     * @param url
     */
    protected void loadImage(final String url) {
        Glide.with(getContext())
                .load(url)
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning true marks the failure as handled, so Glide does not pass it
                        // to the target below; the error picture is shown instead.
                        iv_prompt_photo.setImageResource(R.mipmap.w_pic_load_error);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(final Drawable resource, final Transition<? super Drawable> transition) {
                        // Sizing reads scroll_view's measurements, so intoImage is deferred
                        // through the view's message queue and runs on the UI thread.
                        post(() -> {
                            intoImage(url, resource);
                        });
                    }
                });
    }

    /**
     * 图片加载成功，并展示图片到视图中
     *
     * @param url
     * @param resource
     */
    private void intoImage(String url, Drawable resource) {
        if (iv_prompt_photo == null || scroll_view == null) return;
        isScaling = false;
        zoomScale = 1.0f;
        boolean isGif = resource instanceof GifDrawable;
        int imageWidth = resource.getIntrinsicWidth();
        int imageHeight = resource.getIntrinsicHeight();
        // Fits to the scroll view's width without upscaling and keeps the aspect ratio: in a
        // 1080-wide view, 2160x1440 becomes 1080x720 with zoomScale min(2, 1) = 1, while 400x300
        // stays 400x300 with zoomScale min(2, 2.7) = 2.
        int width = Math.min(imageWidth, scroll_view.getWidth());
        int height = (int) (width * 1f / imageWidth * imageHeight);
        zoomScale = Math.min(2.0f, scroll_view.getWidth() * 1f / width);
        initImageWidth = width;
        initImageHeight = height;
        changeImageSize(width, height);
        // A GIF is loaded again from the url with asGif so that it animates, while a static image
        // reuses the drawable already loaded; both are forced to the fitted size.
        if (isGif) {
            Glide.with(getContext())
                    .asGif()
                    .load(url)
                    .transform(new RoundedCorners((int) getResources().getDimension(R.dimen.w_look_image_radius)))
                    .override(width, height)
                    .into(iv_prompt_photo);
        } else {
            Glide.with(getContext())
                    .load(resource)
                    .transform(new RoundedCorners((int) getResources().getDimension(R.dimen.w_look_image_radius)))
                    .override(width, height)
                    .into(iv_prompt_photo);
        }
    }

    /**
     * 改变图片大小
     *
     * @param width
     * @param height
     */
    private void changeImageSize(int width, int height) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv_prompt_photo.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        try {
            FrameLayout.LayoutParams layParams = (FrameLayout.LayoutParams) ((ViewGroup) iv_prompt_photo.getParent()).getLayoutParams();
            // An image at least as tall as the viewport is centered only horizontally, so it
            // scrolls from its top; a shorter one is centered both ways. A failed cast leaves the
            // gravity unchanged.
            if (height >= scroll_view.getHeight()) layParams.gravity = Gravity.CENTER_HORIZONTAL;
            else layParams.gravity = Gravity.CENTER;
        } catch (Exception ignored) {
        }
        iv_prompt_photo.setLayoutParams(layoutParams);
    }

}
