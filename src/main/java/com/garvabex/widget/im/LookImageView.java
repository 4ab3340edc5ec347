/*
 * A zoomable viewer panel that shows one image at a time from a list of URLs, with previous and
 * next buttons that step through the list. setImagePaths, or setData for a single URL, resets the
 * list and selects the first entry without loading it. loadImage fetches a picture; zoomView calls
 * it on each zoom change, and the step methods call it too. Each load goes through Glide twice:
 * first to learn the drawable's size, then, after a post to the scroll view, to draw it at a width
 * capped to the scroll view.
 */
package com.garvabex.widget.im;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.garvabex.widget.BaseZoomView;
import com.garvabex.widget.R;
import com.garvabex.widget.bridge.WidgetMediaBridge;

import java.util.ArrayList;
import java.util.List;

public class LookImageView extends BaseZoomView {

    private ScrollView scroll_view;
    private ImageView iv_prompt_photo;
    private ImageView iv_pre_image;
    private ImageView iv_next_image;
    private View iv_bottom_cover;
    /**
     * Created in initData, so it stays null, and setImagePaths does nothing, until
     * addSubContentView has run.
     */
    private List<String> pathsList;
    private int index;
    /**
     * The URL most recently passed to loadImage; intoImage reloads this value rather than the
     * drawable it was given.
     */
    private String currImageUrl;

    public LookImageView(Context context) {
        super(context);
    }

    public LookImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LookImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean enableZoom() {
        return true;
    }

    @Override
    public void setHTMediaBridge(WidgetMediaBridge mediaBridge) {

    }

    @Override
    public void addSubContentView(ViewGroup contentView) {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_look_image, contentView);
        scroll_view = findViewById(R.id.scroll_view);
        iv_prompt_photo = findViewById(R.id.iv_prompt_photo);
        iv_pre_image = findViewById(R.id.iv_pre_image);
        iv_next_image = findViewById(R.id.iv_next_image);
        iv_bottom_cover = findViewById(R.id.iv_bottom_cover);

        setEnableDrag(true);
        setPosition(-1, -1);
        setSize(-1, -1);

        initData();
    }

    protected void initData() {
        setTitle(getResources().getString(R.string.w_prompt_image_title));
        iv_bottom_cover.setVisibility(VISIBLE);
        pathsList = new ArrayList<>();
        iv_pre_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click counts only while the arrow is VISIBLE; zoomView sets the arrows to
                // INVISIBLE or GONE.
                if (v.getVisibility() != VISIBLE) {
                    return;
                }
                loadPreImage();
            }
        });

        iv_next_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getVisibility() != VISIBLE) {
                    return;
                }
                loadNextImage();
            }
        });
    }

    private void initImageIndex() { // 初始化图片索引
        if (pathsList != null && pathsList.size() < 1) {
            return;
        }
        index = 0;
        // Selects the first path without loading it; the picture appears once loadImage runs, for
        // example from zoomView.
        currImageUrl = pathsList.get(0);
        changeImageStatus();
    }

    private void changeImageStatus() {
    }

    private void loadPreImage() { // 加载前一张图片
        // Stays on the first image instead of wrapping around.
        if (index <= 0) {
            index = 0;
            return;
        }
        --index;

        loadImage(pathsList.get(index));
        changeImageStatus();
    }

    private void loadNextImage() { // 加载后一张图片
        // Stays on the last image instead of wrapping around.
        if (index >= pathsList.size() - 1) {
            index = pathsList.size() - 1;
            return;
        }
        ++index;
        loadImage(pathsList.get(index));
        changeImageStatus();
    }


    public void setData(String imageUrl) {
        List<String> strings = new ArrayList<>();
        // The single URL is normalised to https before it enters the list.
        strings.add(IMUtils.checkScheme(imageUrl));
        setImagePaths(strings);
    }

    public void setImagePaths(List<String> mPaths) {
        if (pathsList == null) {
            return;
        }
        pathsList.clear();
        if (mPaths != null) {
            pathsList.addAll(mPaths);
        }
        initImageIndex();
    }

    @Override
    protected void zoomView(boolean isZoom) {
        super.zoomView(isZoom);
        // The old picture is cleared first and reloaded at the end of this method, sized for the
        // new scroll view height.
        iv_prompt_photo.setImageDrawable(null);

        ViewGroup.LayoutParams scroll_view_lp = scroll_view.getLayoutParams();

        // Zoomed in, the arrows become INVISIBLE and keep their layout space, and the scroll view
        // takes the full panel height. Zoomed out, the arrows become GONE and the scroll view
        // height is content_max_hight.
        if (isZoom) {
            iv_bottom_cover.setVisibility(GONE);
            iv_pre_image.setVisibility(INVISIBLE);
            iv_next_image.setVisibility(INVISIBLE);
            scroll_view_lp.height = getHeight();
        } else {
            iv_bottom_cover.setVisibility(VISIBLE);
            iv_pre_image.setVisibility(GONE);
            iv_next_image.setVisibility(GONE);
            scroll_view_lp.height = (int) getResources().getDimension(R.dimen.content_max_hight);
        }

        scroll_view.setLayoutParams(scroll_view_lp);

        loadImage(currImageUrl);
    }


    protected void loadImage(String path) {
        this.currImageUrl = path;
        Glide.with(getContext()).load(path).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                // intoImage goes through scroll_view's message queue, so it runs after the layout
                // change made in zoomView has been queued and reads the scroll view's width from
                // then.
                scroll_view.post(() -> intoImage(resource));
            }
        });

    }

    private void intoImage(Drawable resource) {
        if (iv_prompt_photo == null || scroll_view == null) {
            return;
        }
        boolean isGif = resource instanceof GifDrawable;
        int ow = resource.getIntrinsicWidth();
        int oh = resource.getIntrinsicHeight();

        int w = scroll_view.getWidth();
        // Wide images shrink to the scroll view width, but smaller ones are never enlarged. ow
        // 2000, oh 3000 and w 1000 give a zoom of 0.5 and a size of 1000x1500, while ow 400 keeps
        // a zoom of 1.
        int realW = Math.min(ow, w);
        float zoom = realW * 1.0f / ow;
        int realH = (int) (zoom * oh);

        ViewGroup.LayoutParams image_view_lp = iv_prompt_photo.getLayoutParams();
        image_view_lp.width = realW;
        image_view_lp.height = realH;

        iv_prompt_photo.setLayoutParams(image_view_lp);

        RequestManager rm = Glide.with(getContext());
        RequestBuilder rb;
        // The second request reloads currImageUrl, the newest requested URL, at the computed size;
        // asGif keeps GIFs animated.
        if (isGif) {
            rb = rm.asGif().load(currImageUrl).override(realW, realH);

        } else {
            rb = rm.load(currImageUrl).override(realW, realH);
        }
        rb.into(iv_prompt_photo);

    }

}
