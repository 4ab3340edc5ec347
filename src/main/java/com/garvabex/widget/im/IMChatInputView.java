/*
 * Drives the chat input bar: typed text, an emoji popup, screenshot requests, a quick-reply strip
 * and a record panel with a countdown. Text, audio and screenshot sends all pass through
 * sendMessage, which clears the bar before handing the message to the OnChatInputListener. Quick
 * replies go straight to the listener instead. Screenshot and record-permission requests also go
 * out through the listener, and the host finishes them by calling onScreenshotResult and
 * onRecordPermissionResult. Both this view and its RecordView register callbacks on the shared
 * IMRecordHelper, which release removes again.
 */
package com.garvabex.widget.im;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvabex.widget.R;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.im.listener.OnChatInputListener;
import com.garvabex.widget.im.listener.OnEmojiClickListener;
import com.garvabex.widget.im.part.ChatInputPart;
import com.garvabex.widget.util.ToastHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息输入区域的View，对应输入发送文本消息、快捷回复、麦克风录音、截屏发送、表情
 */
public class IMChatInputView implements OnEmojiClickListener, ChatInputPart {

    private OnChatInputListener listener;
    private View view;
    private View btn_open_emoji;
    private View btn_open_screenshot;
    private View btn_open_record;
    private EditText et_chat_input_text;
    private TextView btn_chat_send;
    private RecyclerView quickReply;
    private FrameLayout layoutQuickReply;
    private IMQuickReplyAdapter imQuickReplyAdapter;
    private RecordView recordView;
    private IMRecordHelper.OnRecordCallback recordCallback;
    private IMChatEmojiWindow emojiWindow;
    private View topLine;


    /**
     * A null root makes the constructor return before any lookup or wiring, so every view and
     * helper stays unset. RecordView has to be built before clickListener runs, because
     * clickListener attaches the audio-send listener to it.
     */
    public IMChatInputView(View view) {
        if (view == null) {
            return;
        }
        this.view = view;
        btn_open_emoji = view.findViewById(R.id.btn_open_emoji);
        btn_open_screenshot = view.findViewById(R.id.btn_open_screenshot);
        btn_open_record = view.findViewById(R.id.btn_open_record);
        et_chat_input_text = view.findViewById(R.id.et_chat_input_text);
        btn_chat_send = view.findViewById(R.id.btn_chat_send);
        quickReply = view.findViewById(R.id.view_chat_quick_reply);
        layoutQuickReply = view.findViewById(R.id.layout_chat_quick_reply);
        topLine = view.findViewById(R.id.w_im_input_top_line);
        recordView = new RecordView(view.findViewById(R.id.view_input_record));
        emojiWindow = new IMChatEmojiWindow(view.getContext());
        emojiWindow.setOnEmojiClickListener(this);
        clickListener();
        initQuickReply();
    }

    // 通话中拒绝录音
    private boolean isCallInProgress = false;

    /**
     * Only dims the record button. The refusal itself happens in the click handler, which checks
     * this flag before canClick, so a refused tap does not use up the 500 ms debounce window.
     */
    public void setCallState(boolean isCall){
        isCallInProgress = isCall;
        if(btn_open_record != null){
            btn_open_record.setAlpha(isCall ? 0.5f : 1f);
        }
    }

    /**
     * Holds the time of the last accepted tap for canClick. resetView sets it to 0, so the first
     * tap after a send is never debounced.
     */
    private long lastClickTime;

    private void clickListener() {

        btn_open_emoji.setOnClickListener(v -> {
            if (!canClick()) {
                return;
            }
            if (emojiWindow != null) {
                emojiWindow.show(view);
            }
        });

        // The emoji, screenshot, record and send buttons all share one debounce clock, so a tap on
        // one blocks taps on the others for 500 ms.
        btn_open_screenshot.setOnClickListener(v -> {
            if (!canClick()) {
                return;
            }
            if (listener != null) {
                // The button stays disabled until onScreenshotResult or resetView enables it
                // again. With no listener, nothing is disabled and the tap has no effect.
                btn_open_screenshot.setEnabled(false);
                listener.onScreenshot();
            }
        });

        btn_open_record.setOnClickListener(v -> {
            if (isCallInProgress) {
                ToastHelper.getInstance().show(
                        v.getContext(),
                        ViewTextManage.getInstance().getText("w_call_in_progress")
                );
                return;
            }
            if(!canClick()){
                return;
            }
            // If permission is missing, the host is asked for it, and onRecordPermissionResult
            // resumes the flow on success. The call-state check above is not repeated on that
            // path.
            if (ContextCompat.checkSelfPermission(btn_open_record.getContext(),
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (listener != null) {
                    listener.onRequestRecordPermission();
                }
            } else {
                startRecord();
            }
        });

        btn_chat_send.setOnClickListener(v -> {
            if (!canClick()) {
                return;
            }
            if (et_chat_input_text == null) {
                return;
            }
            // 没输入内容不发送
            if (et_chat_input_text.getText().length() < 1) {
                return;
            }
            // The trim check drops input made only of whitespace. The text that is sent is the
            // untrimmed original.
            if (et_chat_input_text.getText().toString().trim().isEmpty()) {
                return;
            }
            if (emojiWindow != null) {
                emojiWindow.dismiss();
            }
            // sendMessage runs only when a listener is set, so with no listener the typed text is
            // not cleared either.
            if (listener != null) {
                sendMessage(ChatMessageType.TXT, et_chat_input_text.getText().toString(), 0);
            }
        });

        // The recorded duration is passed on unchanged as sendMessage's sec argument.
        recordView.setOnChatInputRecordListener((duration, file) -> {
            sendMessage(ChatMessageType.AUDIO, file, duration);
        });

        // Follows every recording the shared helper makes. The record button is disabled from
        // start to finish, so a second session cannot be started from it.
        recordCallback = new IMRecordHelper.OnRecordCallback() {
            @Override
            public void onRecordStart(String recordFile) {
                if (btn_open_record != null) {
                    btn_open_record.setEnabled(false);
                }
            }

            @Override
            public void onRecordFinish(int recordTime) {
                if (btn_open_record != null) {
                    btn_open_record.setEnabled(true);
                }
            }
        };
        IMRecordHelper.getHelper().addOnRecordCallback(recordCallback);

    }

    /**
     * Example: with the last accepted tap at 10,000 ms, a tap at 10,300 gives 300 < 500 and is
     * rejected, leaving the mark unchanged. A tap at 10,600 is accepted and becomes the new mark,
     * so rejected taps do not extend the window.
     */
    private boolean canClick() {
        long curTime = System.currentTimeMillis();
        if (curTime - lastClickTime < 500) {
            return false;
        } else {
            lastClickTime = curTime;
            return true;
        }
    }

    @Override
    public void onRecordPermissionResult(boolean isSuccess) {
        if (!isSuccess) {
            return;
        }
        startRecord();
    }

    /**
     * The strip starts hidden and scrolls horizontally. A reply tap sends its content straight to
     * the listener without calling resetView, so the typed text and the record panel are left as
     * they were. The hide is then scheduled, and when a source message exists, a click event is
     * logged with its id, the unread count and "alert" or "common".
     */
    private void initQuickReply() {
        if (layoutQuickReply == null) {
            return;
        }
        layoutQuickReply.setVisibility(View.GONE);
        quickReply.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        imQuickReplyAdapter = new IMQuickReplyAdapter();
        quickReply.setAdapter(imQuickReplyAdapter);
        imQuickReplyAdapter.setOnReplyClickListener((messageBean, content) -> {
            if (listener != null) {
                listener.onSendMessage(ChatMessageType.TXT, content, 0);
            }
            delayShow(layoutQuickReply, false);
            delayShow(topLine, true);
            if(listener != null && messageBean != null){
                Map<String, Object> quickMap = new HashMap<>();
                quickMap.put("msgId", messageBean.getMsgId());
                quickMap.put("msgUnread", IMMessageUtil.getInstance().getUnReadCount());
                quickMap.put("msgType", messageBean.isStrong() ? "alert" : "common");
                listener.onTrackEvent("learning_assist_IM_quickresponse_click", IMUtils.toJson(quickMap));
            }
        });
    }

    public void showQuickReply(ChatMessageBean messageBean, boolean needShow) {
        if (!needShow || messageBean == null) {
            delayShow(layoutQuickReply, false);
            delayShow(topLine, true);
        } else {
            if (layoutQuickReply == null) {
                return;
            }
            if (imQuickReplyAdapter == null) {
                return;
            }
            // The showup event is logged only when the strip is not visible or the adapter holds a
            // different message object (a reference comparison), so showing the same bean again
            // logs nothing. Visibility is read now, while delayShow applies its change one second
            // later, so a call made within that second still sees the old state.
            if (listener != null && (layoutQuickReply.getVisibility() != View.VISIBLE
                        || imQuickReplyAdapter.getCurrentMessage() != messageBean)) {
                Map<String, Object> imMap = new HashMap<>();
                imMap.put("msgId", messageBean.getMsgId());
                imMap.put("msgUnread", IMMessageUtil.getInstance().getUnReadCount());
                imMap.put("msgType", messageBean.isStrong() ? "alert" : "common");
                listener.onTrackEvent("learning_assist_IM_quickresponse_showup", IMUtils.toJson(imMap));
            }
            delayShow(layoutQuickReply, true);
            delayShow(topLine, false);
            imQuickReplyAdapter.setData(messageBean);

        }
    }

    public void hideQuickReply() {
        if (layoutQuickReply == null) {
            return;
        }
        delayShow(layoutQuickReply, false);
        delayShow(topLine, true);
    }

    /**
     * Each visibility change is posted to run 1000 ms later. Earlier posts are not cancelled, so
     * every queued show or hide still runs when its time comes.
     */
    private void delayShow(View v, boolean isShow) {
        if (v == null) {
            return;
        }
        v.postDelayed(() -> {
            if (v != null) {
                v.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        }, 1000);
    }

    @Override
    public void onScreenshotResult(String screenshotFile) {
        // The button is enabled again even when the result is empty, in which case nothing is
        // sent.
        btn_open_screenshot.setEnabled(true);
        if (TextUtils.isEmpty(screenshotFile)) {
            return;
        }
        sendMessage(ChatMessageType.IMG, screenshotFile, 0);
    }

    private void startRecord() {
        // A failed mic check shows the same call-in-progress text as the call-state refusal.
        if (!IMRecordHelper.validateMicAvailability(view.getContext())) {
            ToastHelper.getInstance().show(
                    view.getContext(),
                    ViewTextManage.getInstance().getText("w_call_in_progress")
            );
            return;
        }
        if (recordView != null) {
            recordView.startRecord();
        }
    }

    /**
     * resetView runs first, so the input, record panel, emoji popup and buttons are cleared before
     * the listener sees the message. The quick-reply strip is then hidden one second later.
     */
    private void sendMessage(ChatMessageType type, String msg, int sec) {
        resetView();
        if (listener != null) {
            listener.onSendMessage(type, msg, sec);
        }
        delayShow(layoutQuickReply, false);
        delayShow(topLine, true);
    }

    public void resetView() {
        lastClickTime = 0;
        if (et_chat_input_text != null) {
            et_chat_input_text.setText("");
        }
        if (recordView != null) {
            // Also tells IMRecordHelper to stop, even when no recording is running.
            recordView.stopRecord();
            recordView.setVisibility(View.GONE);
        }
        if (emojiWindow != null) {
            emojiWindow.dismiss();
        }
        if (btn_open_screenshot != null) {
            btn_open_screenshot.setEnabled(true);
        }
        if (btn_open_record != null) {
            btn_open_record.setEnabled(true);
        }
    }

    /**
     * Drops this view's and its record panel's callbacks from the shared record helper.
     */
    public void release() {
        IMRecordHelper.getHelper().removeOnRecordCallback(recordCallback);
        recordView.release();
    }

    /**
     * Replaces the whole field. Unlike resetView, it leaves the record panel, the popup and the
     * buttons untouched.
     */
    public void setInputText(String text){
        if(et_chat_input_text != null){
            et_chat_input_text.setText(text);
        }
    }

    public void setOnChatInputListener(OnChatInputListener listener) {
        this.listener = listener;
    }


    @Override
    public void onSelectEmoji(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (et_chat_input_text != null) {
            // Inserts at the selection start rather than appending, so the emoji lands at the
            // cursor. A selected range is not replaced.
            et_chat_input_text.getText().insert(et_chat_input_text.getSelectionStart(), text);
        }
    }

    @Override
    public void onDeleteEmoji() {
        if (et_chat_input_text != null) {
            // Sends a synthetic DEL key, so the field removes whatever a backspace press would.
            et_chat_input_text.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        }
    }

    /**
     * Gives the recorded duration first and the file path second.
     */
    interface OnChatInputRecordListener {
        void recordComplete(int recordTime, String audioPath);
    }

    /**
     * Manages three sub-panels (countdown, recording, end) through updateRecordState. The finish
     * button switches between stopping a recording and sending it, using canSendAudio.
     */
    public static class RecordView {

        private View view;
        private View view_input_record_start;
        private View view_input_recording;
        private View view_input_record_end;
        private TextView tv_record_countdown;
        private TextView tv_record_time;
        private View btn_record_cancel;
        private View btn_record_again;
        private TextView btn_record_finish;

        private OnChatInputRecordListener listener;
        private int recordDuration;
        private String audioFile;
        private boolean canSendAudio;
        private IMRecordHelper.OnRecordCallback recordCallback;

        public RecordView(View view) {
            this.view = view;
            canSendAudio = false;
            setVisibility(View.GONE);
            view_input_record_start = view.findViewById(R.id.view_input_record_start);
            view_input_recording = view.findViewById(R.id.view_input_recording);
            view_input_record_end = view.findViewById(R.id.view_input_record_end);
            tv_record_countdown = view.findViewById(R.id.tv_record_countdown);
            tv_record_time = view.findViewById(R.id.tv_record_time);
            btn_record_cancel = view.findViewById(R.id.btn_record_cancel);
            btn_record_again = view.findViewById(R.id.btn_record_again);
            btn_record_finish = view.findViewById(R.id.btn_record_finish);

            // Consumes taps on the countdown panel so they do not reach views beneath it.
            view_input_record_start.setOnClickListener(v -> {
                // nothing just avoid click event
            });

            btn_record_cancel.setOnClickListener(v -> {
                stopRecord();
                setVisibility(View.GONE);
            });

            btn_record_again.setOnClickListener(v -> {
                startRecord();
            });

            // The first press stops the recording and relabels the button as send. The second
            // press hides the panel and sends the audio. Example: with recordDuration 800, the
            // second press shows the too-short toast, clears canSendAudio, and sends nothing.
            btn_record_finish.setOnClickListener(v -> {
                if (!canSendAudio) {
                    stopRecord();
                    btn_record_finish.setText(R.string.w_send);
                    canSendAudio = true;
                } else {
                    canSendAudio = false;
                    setVisibility(View.GONE);
                    if (recordDuration < 1000) {
                        ToastHelper.getInstance().show(view.getContext(), "录音时间太短");
                        return;
                    }
                    if (listener != null) {
                        listener.recordComplete(recordDuration, audioFile);
                    }
                }
            });

            // recordDuration is reset at start, so a value from an earlier session cannot be sent.
            // On finish, the duration and the time label are filled in.
            recordCallback = new IMRecordHelper.OnRecordCallback() {
                @Override
                public void onRecordStart(String recordFile) {
                    recordDuration = 0;
                    audioFile = recordFile;
                }

                @Override
                public void onRecordFinish(int recordTime) {
                    recordDuration = recordTime;
                    tv_record_time.setText(IMUtils.formatColonDuration(recordTime));
                }
            };
            IMRecordHelper.getHelper().addOnRecordCallback(recordCallback);

        }

        /**
         * Example with countdownTime 3: WHAT shows "3s", "2s" and "1s" one second apart, and on
         * the next tick, at 0, recording begins. It also arms WHAT_STOP to end the recording after
         * 60,000 ms.
         */
        private final int WHAT = 12;
        private final int WHAT_STOP = 13;
        private int countdownTime;// 3s倒计时
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == WHAT) {
                    if (countdownTime == 0) {
                        IMRecordHelper.getHelper().startRecord(view.getContext(), "");
                        updateRecordState(1);
                        handler.removeMessages(WHAT_STOP);
                        handler.sendEmptyMessageDelayed(WHAT_STOP, 60 * 1000);
                    } else {
                        tv_record_countdown.setText(String.format("%ds", countdownTime));
                        countdownTime--;
                        handler.sendEmptyMessageDelayed(WHAT, 1000);
                    }
                } else if (msg.what == WHAT_STOP) {
                    // Stops only if the recording panel is still showing, meaning the user has not
                    // already stopped or cancelled.
                    if (view_input_recording.getVisibility() == View.VISIBLE) {
                        stopRecord();
                    }
                }
            }
        };

        public void setVisibility(int visibility) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }

        public void setOnChatInputRecordListener(OnChatInputRecordListener listener) {
            this.listener = listener;
        }

        /**
         * State 0 starts the countdown, 1 shows the recording panel, and any other value ends the
         * session. The end state removes pending WHAT and WHAT_STOP messages, so a cancel during
         * the countdown means IMRecordHelper.startRecord is never reached.
         */
        private void updateRecordState(int state) {
            if (state == 0) {
                setVisibility(View.VISIBLE);
                countdownTime = 3;
                handler.removeMessages(WHAT);
                handler.sendEmptyMessage(WHAT);
                btn_record_finish.setText(R.string.w_finish_record);
                // A new recording is stopped by the next press, not sent.
                canSendAudio = false;
                view_input_record_start.setVisibility(View.VISIBLE);
                view_input_recording.setVisibility(View.GONE);
                view_input_record_end.setVisibility(View.GONE);
            } else if (state == 1) {
                view_input_record_start.setVisibility(View.GONE);
                view_input_recording.setVisibility(View.VISIBLE);
            } else {
                handler.removeMessages(WHAT);
                handler.removeMessages(WHAT_STOP);
                view_input_recording.setVisibility(View.GONE);
                view_input_record_end.setVisibility(View.VISIBLE);
            }
        }

        public void startRecord() {
            updateRecordState(0);
        }

        /**
         * Updates the UI first, then stops the helper. The helper's finish callback is what sets
         * recordDuration and the time label.
         */
        public void stopRecord() {
            updateRecordState(2);
            IMRecordHelper.getHelper().stopRecord();
        }

        /**
         * Removes only this panel's own callback. IMChatInputView.release removes the outer one.
         */
        public void release() {
            IMRecordHelper.getHelper().removeOnRecordCallback(recordCallback);
        }
    }

}
