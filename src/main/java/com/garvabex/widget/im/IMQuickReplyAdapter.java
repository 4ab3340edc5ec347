/*
 * RecyclerView adapter that lists the quick-reply strings of one ChatMessageBean. setData replaces
 * the strings and remembers the message, and a tap on a row passes that message and the row's text
 * to the OnReplyClickListener.
 */
package com.garvabex.widget.im;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvabex.widget.R;
import com.garvabex.widget.im.data.ChatMessageBean;

import java.util.ArrayList;
import java.util.List;

public class IMQuickReplyAdapter extends RecyclerView.Adapter<IMQuickReplyAdapter.Holder> {

    private List<String> list = new ArrayList<>();
    private ChatMessageBean currentMessage;
    private OnReplyClickListener listener;


    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.w_view_im_chat_quick_reply, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // Positions outside the list are skipped and leave the row as it was.
        if (position >= list.size() || position < 0) {
            return;
        }
        String content = list.get(position);
        holder.tvContent.setText(content);
        // The listener and currentMessage are read when the tap happens, so a row bound earlier
        // reports the message set last.
        holder.tvContent.setOnClickListener(v -> {
            if (listener != null) {
                listener.onReplyClick(currentMessage, content);
            }
        });
    }

    public void setData(ChatMessageBean messageBean) {
        // A null message is ignored and the current rows stay.
        if (messageBean == null) {
            return;
        }
        this.currentMessage = messageBean;
        list.clear();
        // The strings are copied into the adapter's own list, which setData clears and refills
        // each time.
        list.addAll(messageBean.getPreReplyList());
        // Every row is rebound, since the whole list may have changed.
        notifyDataSetChanged();
    }

    public void setOnReplyClickListener(OnReplyClickListener listener) {
        this.listener = listener;
    }

    public ChatMessageBean getCurrentMessage() {
        return currentMessage;
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public TextView tvContent;

        public Holder(@NonNull View itemView) {
            super(itemView);
            tvContent = (TextView) itemView.findViewById(R.id.tv_content);
        }
    }

    interface OnReplyClickListener {
        void onReplyClick(ChatMessageBean messageBean, String replyContent);
    }
}
