/*
 * Shows prompt images one at a time from a list of URLs, with previous and next buttons and a
 * position label such as 2/5. addSubContentView inflates the layout and, through initData, creates
 * pathsList and wires the buttons, so it must run before setImagePaths, which returns early while
 * pathsList is null. setData parses a JSON array of url objects into the list, initImageIndex
 * shows the first entry, and the buttons step index and reload. loadImage fetches the image with
 * Glide, sized for normal or big (zoomed) mode, and sizes the photo view from the image's aspect
 * ratio.
 */
package com.garvabex.widget.prompt;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.garvabex.widget.MaxHeightScrollView;
import com.garvabex.widget.R;
import com.garvabex.widget.bridge.WidgetMediaBridge;
import com.garvabex.widget.im.IMUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提示信息图片界面
 *
 */
public class ImagePromptView extends BasePromptView {
    private MaxHeightScrollView scroll_view;
    private ImageView iv_prompt_photo;
    private ImageView iv_pre_image;
    private TextView tv_image_percent;
    private ImageView iv_next_image;
    private View ll_image_change;
    /**
     * Width cap for normal mode, read from a dimension at inflation.
     */
    private int imageMaxWidth;
    /**
     * Height bound passed to Glide in normal mode; page changes reset it to 0, and big-mode loads
     * set it to the photo view's height.
     */
    private int imageMaxHeight;
    /**
     * The last URL requested; zoom reloads it, and Glide results for any other URL are dropped.
     */
    private String currImageUrl;
    private List<String> pathsList;
    /**
     * Position in pathsList of the image on screen, kept within 0 to size-1 by the step methods.
     */
    private int index;

    public ImagePromptView(Context context) {
        super(context);
    }

    public ImagePromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImagePromptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public OnPromptListener.PromptType getPromptType() {
        return OnPromptListener.PromptType.IMAGE;
    }

    @Override
    public void addSubContentView(ViewGroup viewGroup) {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_prompt_image, viewGroup);
        scroll_view = findViewById(R.id.scroll_view);
        iv_prompt_photo = findViewById(R.id.iv_prompt_photo);
        ll_image_change = findViewById(R.id.ll_image_change);
        iv_pre_image = findViewById(R.id.iv_pre_image);
        tv_image_percent = findViewById(R.id.tv_image_percent);
        iv_next_image = findViewById(R.id.iv_next_image);

        imageMaxWidth = (int) getResources().getDimension(R.dimen.prompt_image_max_width2);
        initData();
    }


    protected void initData() {
        pathsList = new ArrayList<>();
        iv_pre_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPreImage();
            }
        });

        iv_next_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextImage();
            }
        });
    }

    private void initImageIndex() {
        // An empty list returns here, leaving the previous image and label on screen.
        if (pathsList != null && pathsList.size() < 1) {
            return;
        }

        // With one image the prev/next row is hidden and both buttons are disabled; otherwise the
        // row shows with only next enabled.
        if (pathsList.size() == 1) {
            ll_image_change.setVisibility(GONE);
        } else {
            ll_image_change.setVisibility(VISIBLE);
        }
        iv_pre_image.setEnabled(false);
        if (pathsList.size() == 1) {
            iv_next_image.setEnabled(false);
        } else {
            iv_next_image.setEnabled(true);
        }
        index = 0;
        changeImageStatus();
        imageMaxHeight = 0;
        loadImage(pathsList.get(index));
    }

    private void changeImageStatus() {
        if (index <= 0) {
            iv_pre_image.setEnabled(false);
        } else {
            iv_pre_image.setEnabled(true);
        }
        if (index >= pathsList.size() - 1) {
            iv_next_image.setEnabled(false);
        } else {
            iv_next_image.setEnabled(true);
        }
        // One-based label: index 2 of 5 images reads 3/5.
        tv_image_percent.setText(String.format("%d/%d", index + 1, pathsList.size()));
    }

    private void loadPreImage() {
        // At the first image the click is ignored and nothing reloads; loadNextImage does the same
        // at the last image.
        if (index <= 0) {
            index = 0;
            return;
        }
        index--;
        // Reset before loading so normal mode carries no height bound over from the previous
        // image.
        imageMaxHeight = 0;
        loadImage(pathsList.get(index));
        changeImageStatus();
    }

    private void loadNextImage() {
        if (index >= pathsList.size() - 1) {
            index = pathsList.size() - 1;
            return;
        }
        index++;
        imageMaxHeight = 0;
        loadImage(pathsList.get(index));
        changeImageStatus();
    }

    @Override
    public void setData(PromptDataBean bean) throws Exception {
        JSONArray jsonArray = new JSONArray(bean.getInfo());
        // An empty array keeps the current images instead of clearing them.
        if (jsonArray.length() < 1) {
            return;
        }

        List<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // Each element must be a JSON object; a missing url gives an empty string, which is
            // still added to the list.
            String url = IMUtils.checkScheme(jsonObject.optString("url"));
            list.add(url);
        }

        setImagePaths(list);
    }

    public void setImagePaths(List<String> paths) {
        if (pathsList == null) {
            return;
        }
        // Replaces the contents in place; null paths empties the list, and initImageIndex then
        // leaves the display as it was.
        pathsList.clear();
        if (paths != null) {
            pathsList.addAll(paths);
        }
        initImageIndex();
    }


    @Override
    protected void zoomView(boolean isZoom) {
        super.zoomView(isZoom);
        // Clears the old drawable so it is not shown at the wrong size while the reload for the
        // new mode runs.
        iv_prompt_photo.setImageDrawable(null);
        if (isZoom) {
            // Zoomed mode sets a max height of 0; normal mode restores the content_max_hight2
            // dimension.
            scroll_view.setMaxHeight(0);
        } else {
            scroll_view.setMaxHeight((int) getResources().getDimension(R.dimen.content_max_hight2));
        }
        // Reloads the current URL so Glide sizes it for the new isBigMode value.
        loadImage(currImageUrl);
    }

    @Override
    protected boolean enableZoom() {
        return true;
    }

    /**
     * Images need no media bridge, so the bridge passed in is ignored.
     */
    @Override
    public void setHTMediaBridge(WidgetMediaBridge mediaBridge) {

    }

    protected void loadImage(String url) {
        currImageUrl = url;
        if (isBigMode) {
            // Big mode takes the photo view's current height as the stored bound and fits the
            // image into this whole view's size.
            imageMaxHeight = iv_prompt_photo.getHeight();
            Glide.with(getContext())
                    .load(url)
                    .override(getWidth(), getHeight())
                    .fitCenter()
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // An earlier page that loads last is dropped.
                            if (iv_prompt_photo == null || !TextUtils.equals(url, currImageUrl)) {
                                return;
                            }

                            int w = resource.getIntrinsicWidth();
                            int h = resource.getIntrinsicHeight();

                            ViewGroup.LayoutParams layoutParams = iv_prompt_photo.getLayoutParams();
                            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            // Height follows the aspect ratio at full view width: an 800x600 image
                            // in a view 1000 pixels wide gets a height of 750.
                            layoutParams.height = (int) (getWidth() * 1.0f / w * h);

                            iv_prompt_photo.setImageDrawable(resource);
                        }
                    });
        } else {
            Glide.with(getContext())
                    .load(url)
                    .override(imageMaxWidth, Math.max(0, imageMaxHeight))
                    .centerInside()
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // An earlier page that loads last is dropped.
                            if (iv_prompt_photo == null || !TextUtils.equals(url, currImageUrl)) {
                                return;
                            }

                            int w = resource.getIntrinsicWidth();
                            int h = resource.getIntrinsicHeight();

                            ViewGroup.LayoutParams layoutParams = iv_prompt_photo.getLayoutParams();
                            layoutParams.width = imageMaxWidth;
                            // Fixed width of imageMaxWidth with a matching height: with a 600 cap,
                            // a 300x400 image gets a height of 800.
                            layoutParams.height = (int) (imageMaxWidth * 1.0f / w * h);

                            iv_prompt_photo.setImageDrawable(resource);
                        }
                    });
        }


    }
}
