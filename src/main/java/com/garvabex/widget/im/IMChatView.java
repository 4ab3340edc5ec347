/*
 * A floating, draggable chat window that inflates a title bar, a message list, an input bar and an
 * offline banner, and passes their events on to an OnIMChatListener, with tracking events going to
 * nativeViewCallback. An outgoing message is built locally, added to the list at once and then
 * handed to the listener; the host later reports the outcome through updateSendState. Audio
 * messages play through a WidgetMediaBridge, and currClickMsgId names the message whose play
 * animation chatItem switches as media status changes. keyboardManage is created in
 * addContentView, which must have run before show attaches it; hide detaches it.
 */
package com.garvabex.widget.im;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvabex.media.video.VideoStatus;
import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.bridge.DefaultWidgetMediaItem;
import com.garvabex.widget.bridge.WidgetMediaBridge;
import com.garvabex.widget.bridge.WidgetMediaItem;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.im.listener.OnChatInputListener;
import com.garvabex.widget.im.listener.OnChatMessageListener;
import com.garvabex.widget.im.listener.OnChatTitleListener;
import com.garvabex.widget.im.listener.OnIMChatListener;
import com.garvabex.widget.util.KeyboardManage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IMChatView extends BaseFloatView implements BaseIMChatView {
    /**
     * Used as the media item name in every mediaBridge call and returned by chatItem.getName, so
     * the bridge identifies this view by it.
     */
    private final String TAG = "IMChatView";

    private OnIMChatListener listener;
    /**
     * Id of the audio message last tapped for playback, or "" when none; chatItem animates only
     * this message.
     */
    private String currClickMsgId;
    private WidgetMediaBridge mediaBridge;
    /**
     * Sensitive-word tip shown for 2 seconds by updateSendState; while it is visible, further
     * sensitive reports are dropped.
     */
    private LinearLayout imTipsView;
    private OffLineView offLineView;

    /**
     * 子内容
     */
    private IMChatTitleView titleView;
    private IMChatMessageView messageView;
    private IMChatInputView inputView;

    /**
     * 键盘处理方式
     */
    private boolean isChangeKeyboard = false;
    private KeyboardManage keyboardManage;
    /**
     * Amount subtracted from the root top margin when the keyboard opened, and added back when it
     * closes.
     */
    private int keyboardHeight = 0;
    private UnreadNumListener unreadNumListener;

    public IMChatView(Context context) {
        super(context);
    }

    public IMChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void addContentView(ViewGroup viewGroup) {
        // Inflated straight into viewGroup, so the findViewById calls below find the sub-views
        // inside this view.
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_im_chat, viewGroup);
        // 设置阴影
        setCardElevation(getPx(R.dimen.w_chat_view_elevation), getPx(R.dimen.w_chat_view_radius));
        // 设置拖动
        setEnableDrag(true);

        // 初始化子布局
        titleView = new IMChatTitleView(findViewById(R.id.view_chat_title));
        messageView = new IMChatMessageView(findViewById(R.id.view_chat_message));
        inputView = new IMChatInputView(findViewById(R.id.view_chat_input));

        // The banner starts hidden; updateOnlineState decides when it appears.
        offLineView = new OffLineView(findViewById(R.id.view_offline_tip));

        imTipsView = findViewById(R.id.view_tips);
        // 关闭按钮监听
        titleView.setOnChatTitleListener(new OnChatTitleListener() {
            @Override
            public void closeChatView() {
                hide();
            }
        });

        // 输入回调
        inputView.setOnChatInputListener(new OnChatInputListener() {
            @Override
            public void onScreenshot() {
                if (listener != null) {
                    listener.onScreenshot();
                }
            }

            @Override
            public void onRequestRecordPermission() {
                if (listener != null) {
                    listener.onRequestPermission();
                }
            }

            @Override
            public void onSendMessage(ChatMessageType type, String content, int recordTime) {
                ChatMessageBean messageBean = new ChatMessageBean();
                // The local copy starts with send state 2 until updateSendState reports the real
                // outcome for this id.
                messageBean.setSendState(2);
                // The id is the current time in milliseconds as a string; updateSendState and
                // resend look the message up by it.
                messageBean.setMsgId(String.valueOf(System.currentTimeMillis()));
                messageBean.setSender(true);
                messageBean.setMessageType(type);
                messageBean.setContent(content);
                messageBean.setDuration(recordTime);
                // Message time is in seconds: for example 5,000,123 ms becomes 5000.
                messageBean.setMsgTime((int) (System.currentTimeMillis() / 1000));
                // 新增消息
                messageView.addMessage(messageBean);

                if (listener != null) {
                    listener.onSendMessage(messageBean);
                }
            }

            @Override
            public void onTrackEvent(String eventName, String jsonData) {
                if (nativeViewCallback != null) {
                    nativeViewCallback.onTrackEvent(eventName, jsonData);
                }
            }
        });

        // 消息列表回调
        messageView.setOnChatMessageListener(new OnChatMessageListener() {
            @Override
            public void onClickMessage(ChatMessageBean msgBean) {
                // A null message returns here, before getMessageType is called on it below.
                if (msgBean == null) {
                    return;
                } else {
                    if (listener != null) {
                        listener.onClickMessage(msgBean);
                        // 回调已读
                        // 自己发送的消息不用回调已读
                        if (!msgBean.isSender() && msgBean.getReadStatus() != 1) {
                            listener.onReadMessage(msgBean);
                        }
                    }
                }
                ChatMessageType messageType = msgBean.getMessageType();
                // Tap A with nothing current: A loads. Tap A again while it plays: A's animation
                // stops, the id clears and playback pauses. Tap B while A plays: A's animation
                // stops and B loads. Tap A after it finished: A loads again.
                if (messageType == ChatMessageType.AUDIO) {
                    if (mediaBridge == null) {
                        return;
                    }
                    String clickMsgId = msgBean.getMsgId();
                    if (!TextUtils.isEmpty(currClickMsgId)) {
                        // 刷新上上次点击的动画
                        updatePlayState(currClickMsgId, false);
                        // Same message and still playing means a second tap stops it; otherwise
                        // the tapped message is loaded from its content.
                        if (clickMsgId.equals(currClickMsgId)&&mediaBridge.isPlaying(TAG)) { //和上次同一个声音
                            currClickMsgId = "";
                            mediaBridge.pause(TAG,true);
                        } else {
                            // 播放
                            currClickMsgId = clickMsgId;
                            mediaBridge.loadMedia(TAG,msgBean.getContent());
                        }
                    } else {
                        // 播放
                        currClickMsgId = clickMsgId;
                        mediaBridge.loadMedia(TAG,msgBean.getContent());
                    }
                }
            }

            @Override
            public void onResendMessage(ChatMessageBean msgBean) {
                // A sensitive message is not sent again; only the sensitive-word tip is shown
                // again through updateSendState.
                if (msgBean.isSensitive()) {
                    updateSendState(msgBean.getMsgId(), msgBean.isSensitive(), true);
                } else {
                    // 重新发送的消息
                    if (listener != null) {
                        listener.onSendMessage(msgBean);
                    }
                }
            }

            @Override
            public void updateUnreadNum(int num, boolean isAll) {
                if (unreadNumListener != null) {
                    unreadNumListener.updateUnreadNum(num, isAll);
                }
            }

            @Override
            public void recallSuccess(ChatMessageBean msgBean) {
                //撤回成功
                if (msgBean != null && msgBean.getMessageType() == ChatMessageType.AUDIO&&mediaBridge!=null) {
                    mediaBridge.pause(TAG,true);
                }
            }

            @Override
            public void onLoadMoreMessage() {
                if (listener != null) {
                    listener.onLoadMessage();
                }
            }

            @Override
            public void onShowQuickReply(ChatMessageBean messageBean) {
                if (inputView != null) {
                    inputView.showQuickReply(messageBean, true);
                }
            }

            /**
             * 打点事件
             */
            @Override
            public void onTrackEvent(String eventName, String jsonData) {
                if (nativeViewCallback != null) {
                    nativeViewCallback.onTrackEvent(eventName, jsonData);
                }
            }
        });

        // 初始化键盘管理器
        keyboardManage = new KeyboardManage(((Activity) getContext()).getWindow());
    }


    @Override
    public void show() {
        super.show();
        // Clears a message id left over from the previous showing so no old bubble is animated.
        currClickMsgId = "";
        // Posted so the scroll runs after the list has been laid out.
        post(() -> {
            if (messageView != null) {
                messageView.scrollToBottom();
            }
        });
        // Each show attaches a fresh listener; hide detaches it, so open and close are handled
        // only while shown.
        keyboardManage.attached(new KeyboardManage.KeyboardStateListener() {
            @Override
            public void onKeyboardOpened(int keyboardHeight) {
                LinearLayout.LayoutParams rootLayoutParams = (LinearLayout.LayoutParams) rootView.getLayoutParams();
                // Lifts only when the top margin is not negative, so a window already lifted is
                // not lifted twice. Example: margin 600 with a 300 keyboard becomes 300, and
                // closing adds 300 back to 600.
                if (rootLayoutParams != null && rootLayoutParams.topMargin >= 0) {
                    IMChatView.this.keyboardHeight = keyboardHeight;
                    isChangeKeyboard = true;
                    rootLayoutParams.topMargin -= IMChatView.this.keyboardHeight;
                    rootView.setLayoutParams(rootLayoutParams);
                }
            }

            @Override
            public void onKeyboardClosed() {
                if (isChangeKeyboard) {
                    LinearLayout.LayoutParams rootLayoutParams = (LinearLayout.LayoutParams) rootView.getLayoutParams();
                    if (rootLayoutParams == null) {
                        return;
                    }
                    int gravity = IMChatView.this.getGravity();

                    // Both branches add the same height back, so gravity does not change the
                    // result.
                    if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                        // 底部
                        rootLayoutParams.topMargin += IMChatView.this.keyboardHeight;
                    } else {
                        rootLayoutParams.topMargin += IMChatView.this.keyboardHeight;
                    }
                    rootView.setLayoutParams(rootLayoutParams);
                }
                // Reset even when nothing was shifted, so the next close does nothing unless an
                // open lifted the window.
                isChangeKeyboard = false;
            }
        });
    }

    @Override
    public void hide() {
        // Returns when already hidden, so pause, input reset and detach run once per showing.
        if (!isShow()) {
            return;
        }
        super.hide();
        if (mediaBridge != null) {
            mediaBridge.pause(TAG,true);
        }
        // Cleared after pausing so a later status update from the bridge animates no message.
        currClickMsgId = "";
        if (inputView != null) {
            inputView.resetView();
        }
        if (keyboardManage != null) {
            keyboardManage.detached();
        }
    }

    @Override
    public void setHTAudioMediaBridge(WidgetMediaBridge widgetMediaBridge) {
        mediaBridge = widgetMediaBridge;
        if(mediaBridge!=null){
            // Registering chatItem makes the bridge send playback status to
            // chatItem.updateMediaStatus.
            mediaBridge.addMediaItem(chatItem);
        }
    }

    @Override
    public void release() {
        super.release();
        if(mediaBridge!=null){
            // The current message's animation is stopped before the bridge is dropped, since
            // chatItem will get no more status updates.
            updatePlayState(currClickMsgId, false);
            mediaBridge.removeMediaItem(TAG);
            //释放音频
            mediaBridge= null;
        }
        if (keyboardManage != null) {
            keyboardManage.detached();
            keyboardManage = null;
        }
        inputView.release();
    }

    public void setOnIMChatListener(OnIMChatListener listener) {
        this.listener = listener;
    }

    @Override
    public void setHistoryMessages(List<ChatMessageBean> list) {
        if (messageView != null) {
            messageView.setMessages(list);
        }
        // Quick replies come from the first message in the list, after the list itself has been
        // set.
        if (list != null && !list.isEmpty()) {
            ChatMessageBean messageBean = list.get(0);
            if (messageBean != null && messageBean.hasPreReplyList()) {
                inputView.showQuickReply(messageBean, true);
            }
        }
    }

    @Override
    public void addHistoryMessages(List<ChatMessageBean> list) {
        if (messageView != null) {
            messageView.addMessages(list);
        }
    }

    @Override
    public void receiveMessage(ChatMessageBean chatMessageBean) {
        if (messageView != null) {
            messageView.addMessage(chatMessageBean);
            // 处理预置语
            if (chatMessageBean.hasPreReplyList() && (!messageView.hasUnExploreMessage() || !isShow())) {
                // 显示预置语
                inputView.showQuickReply(chatMessageBean, true);
            } else {
                inputView.hideQuickReply();
            }
        }
        // Only text messages are marked read on arrival, and only while the window is shown; other
        // types wait for a tap.
        if (listener != null && isShow()) {
            // 文本消息已读
            if (chatMessageBean.getMessageType() == ChatMessageType.TXT) {
                listener.onReadMessage(chatMessageBean);
            }
        }
    }

    @Override
    public List<String> getUnreadMessages(ChatMessageType type) {
        if (messageView == null) {
            // Returns an empty list rather than null when the message view does not exist.
            return Collections.emptyList();
        }
        return messageView.getUnreadMessages(type);
    }

    @Override
    public ChatMessageBean getMessage(String msgId) {
        if (messageView == null || TextUtils.isEmpty(msgId)) {
            return null;
        }
        return messageView.getMessage(msgId);
    }

    @Override
    public void updateSendState(String messageId, boolean sensitive, boolean success) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        if (messageView == null) {
            return;
        }

        // 发送状态
        if (sensitive) { // 敏感词
            // 重复显示防止
            if (imTipsView.getVisibility() == View.VISIBLE) {
                return;
            }
            // 更新状态
            messageView.updateSendState(messageId, success, sensitive);
            // tips
            imTipsView.setVisibility(View.VISIBLE);
            // The tip hides itself after 2000 ms.
            imTipsView.postDelayed(() -> {
                if (imTipsView != null) {
                    imTipsView.setVisibility(View.GONE);
                }
            }, 2000);
        } else {
            // 清除内容
            inputView.setInputText("");

            messageView.updateSendState(messageId, success, sensitive);
        }

        // 打点
        Map<String, Object> data = new HashMap<>();
        // is_success is true only for success without a sensitive word; reason is interception for
        // sensitive, network for other failures, and absent on success.
        data.put("is_success", success && !sensitive);
        if (sensitive) {
            // 敏感词
            data.put("reason", "interception");
        } else if (!success) {
            // 网络原因
            data.put("reason", "network");
        }

        if (nativeViewCallback != null) {
            nativeViewCallback.onTrackEvent("learning_assist_IM_sendMessage", IMUtils.toJson(data));
        }
    }

    public void recallMessage(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        if (messageView == null) {
            return;
        }
        messageView.recallMessage(messageId);
    }

    /**
     * 更新播放状态
     *
     * @param play      播放/停止
     */
    private void updatePlayState(String messageId, boolean play) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        if (messageView == null) {
            return;
        }
        messageView.updatePlayState(messageId, play);
    }

    @Override
    public void updateReadState(List<String> idList) {
        if (messageView != null) {
            messageView.updateReadState(idList);
        }
    }

    @Override
    public void setTeacherInfo(String teacherName, String teacherAvatarUrl) {
        if (titleView != null) {
            titleView.setTeacherInfo(teacherName, teacherAvatarUrl);
        }
        if (messageView != null) {
            messageView.setTeacherInfo(teacherName);
        }
    }

    @Override
    public void updateOnlineState(boolean online) {
        if (titleView != null) {
            titleView.updateOnlineState(online);
        }

        // Going online always hides the banner; going offline shows it only while the window is
        // hidden, and leaves an open window's banner as it is.
        if (offLineView != null && (online || !isShow())) {
            offLineView.setVisibility(online ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onPermissionResult(boolean success) {
        if (inputView != null) {
            inputView.onRecordPermissionResult(success);
        }
    }

    @Override
    public void onScreenshotResult(String fileUrl) {
        if (inputView != null) {
            inputView.onScreenshotResult(fileUrl);
        }
    }

    /**
     * Receives the unread counts that the message view reports through updateUnreadNum.
     */
    public interface UnreadNumListener {
        /**
         * 更新未读消息数量
         */
        void updateUnreadNum(int unreadNum, boolean isAll);
    }

    public void setUnreadNumListener(UnreadNumListener unreadNumListener) {
        this.unreadNumListener = unreadNumListener;
    }

    public void setCallState(boolean calling) {
        if (inputView != null) {
            inputView.setCallState(calling);
        }
    }

    /**
     * Wraps the offline banner; its text is fetched again from ViewTextManage each time it is made
     * visible.
     */
    private static class OffLineView {
        private View view;
        private TextView tv_input_offline_tip;
        private TextView btn_input_offline_close;

        public OffLineView(View itemView) {
            this.view = itemView;
            // Safe before the text views are looked up, because the GONE branch does not touch
            // them.
            setVisibility(View.GONE);

            tv_input_offline_tip = (TextView) view.findViewById(R.id.tv_input_offline_tip);
            btn_input_offline_close = (TextView) view.findViewById(R.id.btn_input_offline_close);
            btn_input_offline_close.setOnClickListener(v -> setVisibility(View.GONE));

            // The empty listener takes taps on the banner so they do not reach the views beneath
            // it.
            view.setOnClickListener(v -> {
                //无点击事件吸收事件
            });
        }

        public void setVisibility(int visibility) {
            view.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                if (tv_input_offline_tip != null) {
                    tv_input_offline_tip.setText(ViewTextManage.getInstance().getText("w_im_chat_teacher_offline_tip"));
                }
                if (btn_input_offline_close != null) {
                    btn_input_offline_close.setText(ViewTextManage.getInstance().getText("w_im_chat_teacher_offline_btn"));
                }
            }
        }
    }

    /**
     * Status STATE_START turns the current message's animation on and every other status turns it
     * off; nothing changes while no message is current.
     */
    private WidgetMediaItem chatItem=new DefaultWidgetMediaItem(){
        @Override
        public void updateMediaStatus(VideoStatus status) {
            super.updateMediaStatus(status);
            if(TextUtils.isEmpty(currClickMsgId)){
                return;
            }
            if(status==VideoStatus.STATE_START){
                updatePlayState(currClickMsgId, true);
            }else {
                updatePlayState(currClickMsgId, false);
            }
        }

        @Override
        public String getName() {
            return TAG;
        }
    };
}
