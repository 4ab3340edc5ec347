/*
 * Shows a scrollable list of prompt entries and, when one is tapped, opens a floating prompt view
 * built for that entry's content type. The list created here is also the adapter's backing list,
 * so showView, addPromptData and closeView change it in place and then refresh. Only one floating
 * view is kept, in currPromptView; a tap, or any call that leaves the list not visible, hides it
 * first. Media bridges must be set through setMediaBridge before an audio or video entry is
 * tapped, because they are handed to the new view as it is built.
 */
package com.garvabex.widget.prompt;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.garvabex.widget.MaxHeightRecyclerView;
import com.garvabex.widget.bridge.HTAudioMediaBridge;
import com.garvabex.widget.bridge.HTVideoMediaBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PromptListView extends MaxHeightRecyclerView {
    private PromptAdapter adapter;
    private List<PromptDataBean> promptList;
    /**
     * The one floating prompt view now on show, or null; it is replaced on each tap that gets past
     * the veto and cleared whenever it is hidden.
     */
    private BasePromptView currPromptView;
    private OnPromptListener onPromptListener;
    private HTAudioMediaBridge audioMediaBridge;
    private HTVideoMediaBridge videoMediaBridge;
    private OnPromptClickListener onPromptClickListener;
    /**
     * Screen width, read once at init and used to turn this list's left edge into an offset from
     * the screen's right edge.
     */
    private int widthPixels;

    public PromptListView(@NonNull Context context) {
        this(context, null);
    }

    public PromptListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PromptListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setLayoutManager(new LinearLayoutManager(getContext()));
        setHasFixedSize(true);
        setItemAnimator(new DefaultItemAnimator());

        promptList = new ArrayList<>();
        // The adapter keeps this same list object, which is why later updates clear and refill it
        // rather than assign a new list.
        adapter = new PromptAdapter(promptList);
        setAdapter(adapter);
        adapter.setOnItemClickListener(new OnPromptClickListener() {
            @Override
            public void onPromptClick(long currId, int index) {
                // The previous prompt is closed before anything else, so even a tap refused below
                // leaves no stale view open.
                if (currPromptView != null) {
                    currPromptView.hide();
                    currPromptView = null;
                }
                // The listener can veto the tap; when it does, the selection is not changed and
                // the outer click listener is not told.
                if (onPromptListener != null && !onPromptListener.canShow()) {
                    return;
                }
                showPromptView(promptList.get(index));
                adapter.setSelectPosition(index);
                if (onPromptClickListener != null) {
                    onPromptClickListener.onPromptClick(currId, index);
                }
            }
        });
        widthPixels = getResources().getDisplayMetrics().widthPixels;
    }

    private void showPromptView(PromptDataBean promptDataBean) {
        // Entries with no content type are ignored; matching below is case-insensitive through
        // root-locale upper-casing.
        if (promptDataBean == null || TextUtils.isEmpty(promptDataBean.getContentType())) {
            return;
        }
        switch (promptDataBean.getContentType().toUpperCase(Locale.ROOT)) {
            case "TEXT":
                currPromptView = new TextPromptView(getContext());
                break;
            case "IMAGES":
                currPromptView = new ImagePromptView(getContext());
                break;
            case "AUDIO":
                currPromptView = new AudioPromptView(getContext());
                currPromptView.setHTMediaBridge(audioMediaBridge);
                break;
            case "VIDEO":
                currPromptView = new VideoPromptView(getContext());
                currPromptView.setHTMediaBridge(videoMediaBridge);
                break;
        }
        // An unrecognised type leaves currPromptView as it was, which is null when reached from a
        // tap, so nothing is shown.
        if (currPromptView == null) {
            return;
        }
        try {
            int[] location = new int[2];
            getLocationOnScreen(location);
            // The x offset is the distance from the screen's right edge to this list's left edge,
            // e.g. a 1080-pixel screen with the list at x 900 gives 180; setData runs afterwards
            // and may set its own position, as the video view does.
            currPromptView.setPosition(Gravity.RIGHT | Gravity.TOP, widthPixels - location[0], location[1]);
            currPromptView.setData(promptDataBean);
            currPromptView.show();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void setOnPromptListener(OnPromptListener onPromptListener) {
        this.onPromptListener = onPromptListener;
    }

    public BasePromptView getPromptView() {
        return currPromptView;
    }

    /**
     * Replaces the entries with a copy of the given ones; null just empties the list, and the list
     * is made visible either way.
     */
    public void showView(List<PromptDataBean> promptList) {
        this.promptList.clear();
        if (promptList != null) this.promptList.addAll(promptList);
        adapter.notifyDataSetChanged();
        setVisibility(VISIBLE);
    }

    public void addPromptData(PromptDataBean promptDataBean) {
        if (promptDataBean == null) return;
        promptList.add(promptDataBean);
        adapter.notifyDataSetChanged();
    }

    public void closeView() {
        this.promptList.clear();
        adapter.setSelectPosition(-1);
        setVisibility(GONE);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any change to INVISIBLE or GONE also closes the open prompt and clears the selected row,
        // so hiding the list never leaves a prompt floating.
        if (visibility != VISIBLE) {
            if (currPromptView != null) {
                currPromptView.hide();
                currPromptView = null;
            }

            adapter.setSelectPosition(-1);
        }
    }

    public void onDestroy() {
        closeView();
    }

    public void setMediaBridge(HTAudioMediaBridge audioMediaBridge, HTVideoMediaBridge videoMediaBridge) {
        this.audioMediaBridge = audioMediaBridge;
        this.videoMediaBridge = videoMediaBridge;
    }

    public void setOnItemClickListener(OnPromptClickListener onPromptClickListener) {
        this.onPromptClickListener = onPromptClickListener;
    }
}
