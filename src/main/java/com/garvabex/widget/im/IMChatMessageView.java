/*
 * Wraps the chat RecyclerView and its adapter. Messages are kept in a list whose index 0 is the
 * newest, and the reversed layout draws index 0 at the bottom. Callers supply whole lists, older
 * pages and single new messages, and update single messages by id. Every change that can alter the
 * unread count recounts it, stores it in IMMessageUtil and reports it to the listener. Scrolling
 * drives two calls: a load-more request when the oldest message is reached, and a quick-reply
 * offer when the newest is in sight and has replies.
 */
package com.garvabex.widget.im;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvabex.widget.OnChatItemClickListener;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.im.listener.OnChatMessageListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The message list, newest first (drawn at the bottom). It counts the unread received messages,
 * asks for older ones when scrolled to the oldest, and finds messages by id.
 */
class IMChatMessageView implements OnChatItemClickListener {
    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private final List<ChatMessageBean> messages = new ArrayList<>();
    private final IMChatMessageAdapter adapter = new IMChatMessageAdapter(messages);
    private OnChatMessageListener listener;
    /**
     * Blocks repeated load-more requests until setMessages or addMessages answers.
     */
    private boolean loadingMore;

    IMChatMessageView(View root) {
        recyclerView = (RecyclerView) root;
        // reverseLayout true puts position 0 at the bottom, so scrolling to 0 shows the newest
        // message.
        layoutManager = new LinearLayoutManager(root.getContext(), RecyclerView.VERTICAL, true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // With no listener or no messages there is nothing to ask for.
                if (listener == null || messages.isEmpty()) {
                    return;
                }
                // Requires three things: no request pending, the oldest message (last index)
                // visible, and no room to scroll further up; with 20 messages, position 19 at the
                // top edge sends one request.
                if (!loadingMore && layoutManager.findLastVisibleItemPosition() == messages.size() - 1 && !view.canScrollVertically(-1)) {
                    loadingMore = true;
                    listener.onLoadMoreMessage();
                }
                // This check runs on every scroll event while the newest is in view, so the same
                // message may be offered many times.
                if (!hasUnExploreMessage() && messages.get(0).hasPreReplyList()) {
                    // posted out of the list's layout pass, which would drop the strip's layout
                    ChatMessageBean newest = messages.get(0);
                    view.post(() -> listener.onShowQuickReply(newest));
                }
            }
        });
    }

    void setOnChatMessageListener(OnChatMessageListener listener) {
        this.listener = listener;
    }

    void scrollToBottom() {
        recyclerView.scrollToPosition(0);
    }

    void setMessages(List<ChatMessageBean> list) {
        messages.clear();
        if (list != null) {
            messages.addAll(list);
        }
        // A full reload also clears any pending load-more, so paging can start again.
        loadingMore = false;
        adapter.notifyDataSetChanged();
        scrollToBottom();
        updateUnreadNum();
    }

    /**
     * Older messages, appended after the oldest shown.
     */
    void addMessages(List<ChatMessageBean> list) {
        // Cleared before the empty check, so that an empty page still ends the pending request.
        loadingMore = false;
        if (list == null || list.isEmpty()) {
            return;
        }
        // Older messages go after the current last index, which the reversed layout draws above
        // the rest.
        int start = messages.size();
        messages.addAll(list);
        adapter.notifyItemRangeInserted(start, list.size());
        updateUnreadNum();
    }

    /**
     * The newest message. The list follows it when the newest was in sight before.
     */
    void addMessage(ChatMessageBean message) {
        // Read before inserting, because the insert shifts every position.
        boolean atNewest = !hasUnExploreMessage();
        messages.add(0, message);
        // Every existing index moves up by one, so the whole list is refreshed.
        adapter.notifyDataSetChanged();
        // The reader's own messages always bring the list to the newest; received ones only do so
        // when the reader was already there, so reading older messages is not interrupted.
        if (atNewest || message.isSender()) {
            scrollToBottom();
        }
        updateUnreadNum();
    }

    /**
     * True while the newest message is out of sight.
     */
    boolean hasUnExploreMessage() {
        // Position 0 is the newest, so any first visible position above 0 means it has scrolled
        // out; -1 (no rows laid out) counts as in sight.
        return layoutManager.findFirstVisibleItemPosition() > 0;
    }

    List<String> getUnreadMessages(ChatMessageType type) {
        List<String> ids = new ArrayList<>();
        for (ChatMessageBean message : messages) {
            // Only received messages without read status 1 count, and a null type matches every
            // kind; unlike the unread count, recalled messages are included.
            if (!message.isSender() && message.getReadStatus() != 1 && (type == null || message.getMessageType() == type)) {
                ids.add(message.getMsgId());
            }
        }
        return ids;
    }

    ChatMessageBean getMessage(String msgId) {
        for (ChatMessageBean message : messages) {
            // TextUtils.equals treats two nulls as equal, so a null id matches a message that has
            // no id.
            if (TextUtils.equals(msgId, message.getMsgId())) {
                return message;
            }
        }
        return null;
    }

    void updateSendState(String msgId, boolean success, boolean sensitive) {
        ChatMessageBean message = getMessage(msgId);
        if (message != null) {
            message.setSensitive(sensitive);
            // State 0 only when sending succeeded and the content was not flagged: a success with
            // sensitive true still gives 1.
            message.setSendState(success && !sensitive ? 0 : 1);
            // indexOf finds the very object that getMessage returned, so the position is a valid
            // one.
            adapter.notifyItemChanged(messages.indexOf(message));
        }
    }

    void recallMessage(String msgId) {
        ChatMessageBean message = getMessage(msgId);
        if (message != null) {
            message.setRecall(true);
            adapter.notifyItemChanged(messages.indexOf(message));
            // A recalled message no longer counts as unread.
            updateUnreadNum();
            if (listener != null) {
                listener.recallSuccess(message);
            }
        }
    }

    void updatePlayState(String msgId, boolean play) {
        ChatMessageBean message = getMessage(msgId);
        if (message != null) {
            message.setPlayState(play ? 1 : 0);
            adapter.notifyItemChanged(messages.indexOf(message));
        }
    }

    void updateReadState(List<String> ids) {
        for (String id : ids) {
            ChatMessageBean message = getMessage(id);
            if (message != null) {
                // Ids that are not in the list are skipped, and the count is recomputed once after
                // all the updates.
                message.setReadStatus(1);
                adapter.notifyItemChanged(messages.indexOf(message));
            }
        }
        updateUnreadNum();
    }

    void setTeacherInfo(String teacherName) {
        adapter.setTeacherInfo(teacherName);
        // Every row may show the name, so all of them are rebound.
        adapter.notifyDataSetChanged();
    }

    private void updateUnreadNum() {
        int unread = 0;
        for (ChatMessageBean message : messages) {
            // Unread means received, not recalled and with a read status other than 1.
            if (!message.isSender() && !message.isRecall() && message.getReadStatus() != 1) {
                unread++;
            }
        }
        IMMessageUtil.getInstance().setUnReadCount(unread);
        if (listener != null) {
            listener.updateUnreadNum(unread, true);
        }
    }

    @Override
    public void onItemClick(View itemView, int position) {
        // Positions outside the list, such as -1 from a row that is no longer attached, are
        // ignored.
        if (listener != null && position >= 0 && position < messages.size()) {
            listener.onClickMessage(messages.get(position));
        }
    }

    @Override
    public void onResendMessage(ChatMessageBean data) {
        if (listener != null) {
            listener.onResendMessage(data);
        }
    }
}
