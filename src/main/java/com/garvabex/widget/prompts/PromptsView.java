/*
 * Shows a draggable floating panel of prompts, made of a horizontal tab strip that cannot scroll,
 * an optional vertical "more" list and a content area that holds one prompt view at a time.
 * setPromptsList and addPromptsList number each prompt within its type, store the prompts in
 * reverse of the given order and refresh both adapters. show() and item clicks go through
 * showPrompt, which swaps in a view matched to the prompt's content type, hands it the media
 * bridges, sends a tracking event and notifies the listener. Both adapters index the same
 * promptList order, so a position from either list selects the same prompt.
 */
package com.garvabex.widget.prompts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.WidgetLog;
import com.garvabex.widget.bridge.HTAudioMediaBridge;
import com.garvabex.widget.bridge.HTVideoMediaBridge;
import com.garvabex.widget.prompts.sub.AllPromptView;
import com.garvabex.widget.prompts.sub.AudioPromptView;
import com.garvabex.widget.prompts.sub.BasePromptView;
import com.garvabex.widget.prompts.sub.ImagePromptView;
import com.garvabex.widget.prompts.sub.TextPromptView;
import com.garvabex.widget.prompts.sub.VideoPromptView;
import com.garvabex.widget.unity.NativeViewConfigManage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 说明：提示悬浮框
 */
public class PromptsView extends BaseFloatView {

    /**
     * Tab strip; its layout manager refuses scrolling, so it only shows the tabs that fit.
     */
    private RecyclerView prompt_list;
    private RecyclerView prompt_list_more;//更多列表
    private ViewGroup prompt_content;
    private PromptsAdapter adapter;
    private List<PromptBean> promptList;//所有列表内容
    private PromptsMoreAdapter moreAdapter;
    private List<PromptBean> promptMoreList;//所有列表内容
    /**
     * The prompt view now in prompt_content; showPrompt hides and replaces it each time.
     */
    private BasePromptView promptView;
    private HTVideoMediaBridge videoMediaBridge;//用于视频提示播放
    private HTAudioMediaBridge audioMediaBridge;//用于音频提示播放
    /**
     * Position in promptList that show() opens. With no bean flagged isDefaultShow it is the
     * last position, which holds the first prompt given.
     */
    private int defaultIndex = 0;
    private PromptsViewListener listener;
    private ImageView iv_more;
    private String promptId;//选择的提示id
    /**
     * Running counters behind PromptBean.index, one for ANSWER prompts and one for all others;
     * setPromptsList resets both to -1, and addPromptsList keeps counting from where they stand.
     */
    private int answerIndex;//答案提示index
    private int normalIndex;//普通提示index

    public PromptsView(Context context) {
        super(context);
    }

    public PromptsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PromptsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void addContentView(ViewGroup parent) {
        // Inflated directly into parent, after which the child views are looked up by id.
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_prompts, parent);
        setEnableDrag(true);
        setInterceptTouch(false);
        prompt_list = findViewById(R.id.prompt_list);
        prompt_list_more = findViewById(R.id.prompt_list_more);
        prompt_content = findViewById(R.id.prompt_content);
        iv_more = findViewById(R.id.iv_more);
        // Toggles the more list and keeps the icon in step, showing the selected icon while the
        // list is open.
        iv_more.setOnClickListener(v -> {
            if (prompt_list_more.getVisibility() == View.VISIBLE) {
                prompt_list_more.setVisibility(View.GONE);
                iv_more.setImageResource(R.mipmap.w_ic_more);
            } else {
                prompt_list_more.setVisibility(View.VISIBLE);
                iv_more.setImageResource(R.mipmap.w_ic_more_select);
            }
        });
        View iv_close = findViewById(R.id.iv_close);
        iv_close.setOnClickListener(v -> close());
        promptList = new ArrayList<>();
        // Both scroll directions are disabled, so only the tabs that fit are visible; with more
        // than four prompts the more list offers the full set.
        prompt_list.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        prompt_list.setHasFixedSize(true);
        prompt_list.setItemAnimator(new DefaultItemAnimator());
        adapter = new PromptsAdapter(promptList);
        prompt_list.setAdapter(adapter);
        // Choosing a tab closes the more list before showing the prompt at that position.
        adapter.setOnItemClickListener(position -> {
            prompt_list_more.setVisibility(View.GONE);
            showPrompt(position);
        });
        promptMoreList = new ArrayList<>();
        // Vertical list opened by iv_more; setMoreViewData fills it with a copy of promptList only
        // when there are more than four prompts.
        prompt_list_more.setLayoutManager(new LinearLayoutManager(getContext()));
        prompt_list_more.setHasFixedSize(true);
        prompt_list_more.setItemAnimator(new DefaultItemAnimator());
        moreAdapter = new PromptsMoreAdapter(promptMoreList);
        prompt_list_more.setAdapter(moreAdapter);
        // Positions here match promptList because setMoreViewData copies it in the same order.
        moreAdapter.setOnItemClickListener(position -> {
            prompt_list_more.setVisibility(View.GONE);
            showPrompt(position);
        });
    }

    @Override
    public void hide() {
        super.hide();
        // Besides the base hide, this closes the more list and hides the current prompt view,
        // which in AllPromptView pauses and unregisters its audio.
        prompt_list_more.setVisibility(View.GONE);
        if (promptView != null) {
            promptView.hide();
        }
    }

    /**
     * Applies only to prompt views built after this call, because showPrompt passes the stored
     * references to each new view it creates.
     */
    public void setHTMediaBridge(HTVideoMediaBridge videoMediaBridge, HTAudioMediaBridge audioMediaBridge) {
        this.videoMediaBridge = videoMediaBridge;
        this.audioMediaBridge = audioMediaBridge;
    }

    /**
     * Replaces all prompts. Example: types TEXT, ANSWER, TEXT get index 0, 0, 1; after reversing,
     * promptList is TEXT(1), ANSWER(0), TEXT(0), and a default flag on given position 1 maps to 3
     * - 1 - 1 = 1.
     */
    public void setPromptsList(List<PromptBean> datas) {
        // Ignored before addContentView has built the adapter, and for a null list.
        if (adapter == null || datas == null) return;
        answerIndex = -1;
        normalIndex = -1;
        defaultIndex = 0;
        for (int i = 0; i < datas.size(); i++) {
            PromptBean bean = datas.get(i);
            if (bean.type.equals("ANSWER")) {
                bean.index = ++answerIndex;
            } else {
                bean.index = ++normalIndex;
            }
            // If several beans are flagged, the last one wins.
            if (bean.isDefaultShow) {
                defaultIndex = i;
            }
        }
        // Reverses the caller's list in place, so the caller's list ends up in the new order too.
        Collections.reverse(datas);
        // Converts the flagged position from the given order to the reversed order.
        if (defaultIndex >= 0) {
            defaultIndex = datas.size() - 1 - defaultIndex;
        }
        promptList.clear();
        promptList.addAll(datas);
        adapter.notifyDataSetChanged();
        setMoreViewData();
    }


    @Override
    public void show() {
        super.show();
        // Opens the default prompt; with an empty list showPrompt returns at once.
        showPrompt(defaultIndex);
    }

    /**
     * Adds prompts in front: each new bean is numbered after the counters left by earlier calls,
     * then the batch is reversed and inserted at position 0, so the last new bean becomes the
     * first tab.
     */
    public void addPromptsList(List<PromptBean> newDatas) {
        if (adapter == null) return;
        for (int i = 0; i < newDatas.size(); i++) {
            PromptBean bean = newDatas.get(i);
            if (bean.type.equals("ANSWER")) {
                bean.index = ++answerIndex;
            } else {
                bean.index = ++normalIndex;
            }
        }
        Collections.reverse(newDatas);
        promptList.addAll(0, newDatas);
        adapter.notifyDataSetChanged();
        setMoreViewData();
    }

    /**
     * 设置更多
     */
    private void setMoreViewData() {
        promptMoreList.clear();
        // More than four prompts shows the more button and fills the list; four or fewer hides the
        // button and leaves the list empty.
        if (promptList.size() > 4) {
            iv_more.setVisibility(View.VISIBLE);
            promptMoreList.addAll(promptList);
        } else {
            iv_more.setVisibility(View.GONE);
        }
        moreAdapter.notifyDataSetChanged();
    }

    /**
     * 显示提示内容
     */
    private void showPrompt(int index) {
        // With an empty list nothing changes, not even the more icon.
        if (promptList.isEmpty()) return;
        // Puts the more icon back to its closed look, matching the click handlers that close the
        // list; this runs before the range check.
        iv_more.setImageResource(R.mipmap.w_ic_more);
        if (promptList.size() <= index) return;
        PromptBean promptBean = promptList.get(index);
        // Marks the prompt read and highlights it by id in both adapters.
        promptBean.isRead = true;
        promptId = promptBean.id;
        adapter.setSelectId(promptId);
        moreAdapter.setSelectId(promptId);
        // The previous view is detached and hidden before a new one is built.
        prompt_content.removeAllViews();
        if (promptView != null) {
            promptView.hide();
            promptView = null;
        }
        // Resets the panel to the fixed prompt width, with height following the content.
        setSize(getPx(R.dimen.w_prompts_view_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        // tipType is the label sent with the tracking event; IMAGES and PICTURE_CONTENT both
        // report picture. An unknown contentType leaves promptView null.
        String tipType = "";
        switch (promptBean.contentType) {
            case "AUDIO"://音频
                tipType = "record";
                AudioPromptView audioView = new AudioPromptView(getContext());
                audioView.setHTMediaBridge(audioMediaBridge);
                this.promptView = audioView;
                break;
            case "VIDEO"://视频
                tipType = "video";
                VideoPromptView videoView = new VideoPromptView(getContext());
                videoView.setHTMediaBridge(videoMediaBridge);
                this.promptView = videoView;
                break;
            case "IMAGES"://图片
                tipType = "picture";
                this.promptView = new ImagePromptView(getContext());
                break;
            case "PICTURE_CONTENT":
                tipType = "picture";
                AllPromptView allView = new AllPromptView(getContext());
                allView.setHTMediaBridge(audioMediaBridge, videoMediaBridge);
                this.promptView = allView;
                break;
            case "TEXT"://文本
                tipType = "word";
                this.promptView = new TextPromptView(getContext());
                break;
        }

        // Only a recognised type is shown, tracked and reported to the listener; any other type is
        // just logged.
        if (promptView != null) {
            promptView.setData(promptBean);
            prompt_content.addView(promptView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            promptView.show();
            HashMap<String, Object> map = new HashMap<>();
            // tipNum is the 1-based position in the displayed order, so the first tab reports 1.
            map.put("tipNum", index + 1);
            map.put("tipType", tipType);
            trackEvent("learning_assist_tips_check", map);
            if (listener != null) {
                listener.onPromptRead(promptBean.id, String.valueOf(promptBean.projectId));
            }
        } else {
            WidgetLog.INSTANCE.e("未定义的辅助提示类型： " + promptBean.contentType);
        }
    }


    /**
     * Sends the map as a JSON string through NativeViewConfigManage; any exception is dropped, so
     * a tracking failure does not propagate into showPrompt.
     */
    private void trackEvent(String eventTag, HashMap<String, Object> map) {
        try {
            JSONObject data;
            if (map != null) {
                data = new JSONObject(map);
            } else {
                data = new JSONObject();
            }
            NativeViewConfigManage.getInstance().onTrackEvent(eventTag, data.toString());
        } catch (Exception e) {
        }
    }

    public void setPromptsViewListener(PromptsViewListener listener) {
        this.listener = listener;
    }

    //根据右上角坐标显示
    public void setPositionByRightTop(float right, float top) {
        // Places the panel so its right edge sits at right, with x = right - width; for example
        // right 1000 and width 300 give x 700. The work is posted so layout can run first; while
        // the width is still 0 it retries every 50 ms, and it stops if rootView is null.
        post(() -> {
            if (rootView == null) return;
            int width = rootView.getWidth();
            if (width > 0) {
                setPosition((int) (right - width), (int) top);
            } else {
                postDelayed(() -> setPositionByRightTop(right, top), 50);
            }
        });
    }

    public void onDestroy() {
        // Only hides the panel, which also hides the current prompt view.
        hide();
    }

}
