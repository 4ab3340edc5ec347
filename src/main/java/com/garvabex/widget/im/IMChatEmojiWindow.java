/*
 * Popup with an eight-column emoji grid; two tab buttons swap the list it shows, and taps go to an
 * OnEmojiClickListener. The constructor inflates the layout, takes the window width from it and
 * builds the grid adapter over the shared shown list. It then wires the tabs and the delete key
 * and opens on the nature tab. Emoji data comes from EmojiDataManage, and show places the window
 * right above an anchor view.
 */
package com.garvabex.widget.im;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvabex.widget.R;
import com.garvabex.widget.im.emoji.EmojiBean;
import com.garvabex.widget.im.emoji.EmojiDataManage;
import com.garvabex.widget.im.listener.OnEmojiClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji panel above the chat input: two tabs (nature, people), a grid of emoji that are
 * inserted on a tap, and a delete key.
 */
class IMChatEmojiWindow extends PopupWindow {
    private final EmojiDataManage emojiData;
    /**
     * Backing list of the grid adapter; showTab refills it in place, so the adapter always sees
     * the current tab.
     */
    private final List<EmojiBean> shown = new ArrayList<>();
    private final RecyclerView grid;
    private OnEmojiClickListener listener;

    IMChatEmojiWindow(Context context) {
        // inflated into a parent so that the layout keeps its width, which the window takes
        super(LayoutInflater.from(context).inflate(R.layout.w_view_im_emoji, new FrameLayout(context), false),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Replaces the WRAP_CONTENT width given to super with the width declared in the layout; a
        // wrap or match value there comes through as its negative constant.
        setWidth(getContentView().getLayoutParams().width);
        setOutsideTouchable(true);
        emojiData = new EmojiDataManage(context);
        View content = getContentView();
        grid = content.findViewById(R.id.rv_emoji);
        // Eight emoji per row.
        grid.setLayoutManager(new GridLayoutManager(context, 8));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Each cell is a plain TextView built in code, so no item layout is needed; the
                // emoji is drawn as 22sp text.
                TextView item = new TextView(parent.getContext());
                item.setTextSize(22);
                item.setGravity(Gravity.CENTER);
                return new RecyclerView.ViewHolder(item) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // Captured on each bind, so that a reused holder's click sends the emoji it shows
                // now.
                String emoji = shown.get(position).emoji;
                ((TextView) holder.itemView).setText(emoji);
                holder.itemView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onSelectEmoji(emoji);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return shown.size();
            }
        });
        content.findViewById(R.id.tv_emoji_nature).setOnClickListener(v -> showTab(EmojiDataManage.EMOJI_NATURE));
        content.findViewById(R.id.tv_emoji_people).setOnClickListener(v -> showTab(EmojiDataManage.EMOJI_PEOPLE));
        content.findViewById(R.id.iv_emoji_delete).setOnClickListener(v -> {
            if (listener != null) {
                listener.onDeleteEmoji();
            }
        });
        // Starts on the nature tab, so the grid is filled before the window is first shown.
        showTab(EmojiDataManage.EMOJI_NATURE);
    }

    private void showTab(byte tab) {
        // Any tab other than EMOJI_NATURE shows the default list, which is the one the people tab
        // asks for.
        List<EmojiBean> list = tab == EmojiDataManage.EMOJI_NATURE ? emojiData.getNatureList() : emojiData.getDefaultList();
        shown.clear();
        // A null list empties the grid instead of failing.
        if (list != null) {
            shown.addAll(list);
        }
        // A tab swap replaces every item, so the whole grid is redrawn.
        grid.getAdapter().notifyDataSetChanged();
    }

    void setOnEmojiClickListener(OnEmojiClickListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the panel just above the anchor.
     */
    void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // Measuring without limits gives the panel's full height before it is on screen, which is
        // needed to place it.
        getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // x matches the anchor's left edge and y is its top minus the panel's height, so the
        // panel's bottom touches the anchor: an anchor top at 900 px and a panel 300 px tall put
        // the panel at y 600.
        showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, location[0], location[1] - getContentView().getMeasuredHeight());
    }
}
