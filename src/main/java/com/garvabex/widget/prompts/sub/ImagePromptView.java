/*
 * Shows one or more prompt images one page at a time, with previous/next arrows, an "n/total"
 * counter, a height-limited scroll container and a bottom cover that hides once the scroll reaches
 * the end. setData reads a JSON array of objects with "url" fields and passes it to setImagePaths,
 * which fills pathsList and resets index. loadImage fetches each page with Glide, and intoImage
 * then sizes it to the scroll view's width and loads it with rounded corners into the photo view.
 * Tapping the photo opens a PictureLookView at the current index; show and hide do nothing.
 */
package com.garvabex.widget.prompts.sub;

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
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.garvabex.widget.MaxHeightScrollView;
import com.garvabex.widget.R;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.image.PictureLookView;
import com.garvabex.widget.prompts.PromptBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImagePromptView extends BasePromptView {

    private MaxHeightScrollView scroll_view;
    private View iv_bottom_cover;
    private ImageView iv_prompt_photo;
    private View ll_image_change;
    private ImageView iv_pre_image;
    private TextView tv_image_percent;
    private ImageView iv_next_image;
    private List<String> pathsList;
    /**
     * Zero-based current page, reset to 0 by every new list.
     */
    private int index;
    private PictureLookView lookView;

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
    protected void initView(Context context) {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_prompt_image2, this);
        scroll_view = findViewById(R.id.scroll_view);
        iv_bottom_cover = findViewById(R.id.iv_bottom_cover);
        iv_prompt_photo = findViewById(R.id.iv_prompt_photo);
        ll_image_change = findViewById(R.id.ll_image_change);
        iv_pre_image = findViewById(R.id.iv_pre_image);
        tv_image_percent = findViewById(R.id.tv_image_percent);
        iv_next_image = findViewById(R.id.iv_next_image);
        pathsList = new ArrayList<>();

        iv_prompt_photo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer is created on the first tap and reused, being given the current index
                // and list on each tap.
                if(lookView == null){
                    lookView = new PictureLookView(getContext());
                }
                lookView.setImagePaths(index,pathsList);
                lookView.show();
            }
        });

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

        // The cover is hidden at the bottom of the scroll and shown anywhere else.
        scroll_view.setOnScrollToBottomListener(atBottom -> {
            if(iv_bottom_cover != null){
                iv_bottom_cover.setVisibility(atBottom ? GONE : VISIBLE);
            }
        });
    }

    @Override
    public void setData(PromptBean bean) {
        try {
            JSONArray array = new JSONArray(bean.info);
            // An empty array keeps the previous images. A non-array info or a non-object entry
            // throws into the catch before setImagePaths, so a partial list is never applied.
            if(array.length() < 1)return;
            List<String> list = new ArrayList<>();
            for (int i=0;i < array.length();i++){
                JSONObject object = array.getJSONObject(i);
                String path = object.optString("url");
                path = IMUtils.checkScheme(path);
                list.add(path);
            }
            setImagePaths(list);
        }catch (Exception e){
        }
    }

    private void loadPreImage() {
        // Clamps at the first page without loading anything.
        if(index <= 0){
            index = 0;
            return;
        }
        index--;
        loadImage(pathsList.get(index));
        changeImageStatus();
    }

    private void loadNextImage() {
        // Clamps at the last page: with 3 images, index 2 stays at 2 and nothing is loaded.
        if(index >= pathsList.size() -1){
            index = pathsList.size() -1;
            return;
        }
        index++;
        loadImage(pathsList.get(index));
        changeImageStatus();
    }

    private void setImagePaths(List<String> list){
        if(list == null || list.isEmpty())return;
        pathsList.clear();
        pathsList.addAll(list);
        // With a single image, the row holding the arrows and counter is hidden.
        if(pathsList.size() == 1){
            ll_image_change.setVisibility(GONE);
        }else
            ll_image_change.setVisibility(VISIBLE);
        index = 0;
        changeImageStatus();
        loadImage(pathsList.get(index));
    }

    private void changeImageStatus(){
        // INVISIBLE keeps each arrow's space in the row. With 3 images at index 0, the previous
        // arrow is invisible, the next arrow is visible and the counter reads "1/3".
        int pre_visible = index <= 0 ? INVISIBLE : VISIBLE;
        iv_pre_image.setVisibility(pre_visible);

        int next_visible = index >= pathsList.size()-1 ? INVISIBLE : VISIBLE;
        iv_next_image.setVisibility(next_visible);

        tv_image_percent.setText(String.format("%d/%d",index + 1,pathsList.size()));
    }

    protected void loadImage(String path){
        WidgetLog.INSTANCE.i("加载图片："+path);
        // Returning true on failure shows the error image and stops Glide from passing the failure
        // to the target. Returning false on success lets the drawable reach the SimpleTarget
        // below.
        Glide.with(getContext()).load(path)
                .addListener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                iv_prompt_photo.setImageResource(R.mipmap.w_pic_load_error);
                return true;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                // intoImage is posted to the view's queue, so it runs after this callback returns.
                post(()->{
                    intoImage(path, resource);
                });
            }
        });
    }

    private void intoImage(String url, Drawable resource) {
        // An earlier page that loads last is dropped.
        if(iv_prompt_photo == null || scroll_view == null || !TextUtils.equals(url, pathsList.get(index)))return;
        RequestBuilder request;
        boolean isGif = resource instanceof GifDrawable;
        int width = resource.getIntrinsicWidth();
        int height = resource.getIntrinsicHeight();
        int scroll_width = scroll_view.getWidth();
        // Keeps the aspect ratio at the scroll view's width: a 400×800 image in a 300 px wide
        // scroll view becomes 300×600.
        int imageHeight = (int) (scroll_width * 1f / width * height);
        ViewGroup.LayoutParams params = iv_prompt_photo.getLayoutParams();
        params.width = scroll_width;
        params.height = imageHeight;
        // The cover is shown only when the image is taller than the scroll view's maximum height.
        if(imageHeight > scroll_view.getMaxHeight()){
            iv_bottom_cover.setVisibility(VISIBLE);
        }else
            iv_bottom_cover.setVisibility(GONE);
        if(isGif){
            // GIFs are requested again as GIF from the url, with rounded corners at the exact
            // computed size; static images reuse the already loaded drawable.
            request = Glide.with(getContext()).asGif().load(url).transform(new RoundedCorners((int) getResources().getDimension(R.dimen.w_prompt_image_radius)));
        }else{
            request = Glide.with(getContext()).load(resource).transform(new RoundedCorners((int) getResources().getDimension(R.dimen.w_prompt_image_radius)));
        }
        ((RequestBuilder) request.override(scroll_width,imageHeight))
                .into(iv_prompt_photo);
    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }
}
