/*
 * Binds one chat row: an optional tip line above the message, then either a received (left) or a
 * sent (right) bubble. setData decides which parts show. BaseMessageView fills the bubble content
 * by message type, LeftMessageView adds unread and strong markers, and RightMessageView adds a
 * send-state icon. Taps on either bubble and on the right bubble's send-state icon go to the one
 * OnMsgClickListener, which setOnMsgClickListener hands to both the row and the right bubble.
 * Listeners are read when a tap happens, so they can be set after construction.
 */
package com.garvabex.widget.im;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.garvabex.widget.R;
import com.garvabex.widget.im.data.ChatMessageBean;
import com.garvabex.widget.util.ScreenUtils;

class ChateMessageView {

    private Context context;
    private TextView tv_message_time;
    private LeftMessageView leftMessageView;
    private RightMessageView rightMessageView;
    private OnMsgClickListener listener;

    /**
     * The item view must contain the tip label and both bubble views. Each bubble wrapper finds
     * its own children inside its sub-view.
     */
    public ChateMessageView(View itemView) {
        this.context = itemView.getContext();
        tv_message_time = itemView.findViewById(R.id.tv_message_time);
        leftMessageView = new LeftMessageView(itemView.findViewById(R.id.view_left_message));
        rightMessageView = new RightMessageView(itemView.findViewById(R.id.view_right_message));

        // Both bubble handlers check listener at tap time, so a listener set later still receives
        // the taps.
        leftMessageView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMsgClick();
                }
            }
        });

        rightMessageView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMsgClick();
                }
            }
        });
    }

    /**
     * Toggles only the left bubble's new-message marker (iv_new_receive_message).
     * LeftMessageView.setData writes the same view, so whichever call runs last decides its
     * visibility.
     */
    public void setStrongMessage(boolean isStrong){
        if(leftMessageView!= null){
            leftMessageView.setNewMessage(isStrong);
        }
    }

    public void setOnMsgClickListener(OnMsgClickListener listener) {
        this.listener = listener;
        if (rightMessageView != null) {
            rightMessageView.setOnMsgClickListener(listener);
        }
    }

    public void setData(Drawable drawable, String tipStr, ChatMessageBean message) {

        if (message == null) {
            return;
        }

        // An empty or null tip hides the line and clears its text and icon, so a row bound again
        // shows nothing left over from an earlier message.
        if (TextUtils.isEmpty(tipStr)) {
            tv_message_time.setVisibility(View.GONE);
            tv_message_time.setText("");
            tv_message_time.setCompoundDrawables(null, null, null, null);
        } else {
            if (drawable != null) {
                // setCompoundDrawables needs explicit bounds, so the icon is sized to a 5dp
                // square, converted to pixels by ScreenUtils.dp2px.
                drawable.setBounds(0, 0, ScreenUtils.dp2px(context, 5), ScreenUtils.dp2px(context, 5));
            }
            tv_message_time.setCompoundDrawables(drawable, null, null, null);
            tv_message_time.setVisibility(View.VISIBLE);
            tv_message_time.setText(tipStr);
        }

        // Recalled and PHONE messages hide both bubbles and return, leaving only the tip line.
        // Because of this check, no bubble is bound with a PHONE message from here.
        if (message.isRecall() || message.getMessageType() == ChatMessageType.PHONE) {
            //撤回消息 展示样式独立
            leftMessageView.setVisibility(View.GONE);
            rightMessageView.setVisibility(View.GONE);
            return;
        }

        // isSender picks the right bubble and otherwise the left one. The other bubble is hidden,
        // so each row shows at most one bubble.
        if (message.isSender()) {
            leftMessageView.setVisibility(View.GONE);
            rightMessageView.setVisibility(View.VISIBLE);
            rightMessageView.setData(message);
        } else {
            leftMessageView.setVisibility(View.VISIBLE);
            leftMessageView.setData(message);
            rightMessageView.setVisibility(View.GONE);
        }
    }

    public void updateMessage() {

    }

    public void refreshView() {

    }

    /**
     * onMsgClick fires for taps on either bubble. onResendMessage fires only from the right
     * bubble's send-state icon, and only while the bound message's send state is 1.
     */
    public interface OnMsgClickListener {
        void onMsgClick();
        void onResendMessage(ChatMessageBean chatMessageBean);
    }

    public static class RightMessageView extends BaseMessageView {

        private OnMsgClickListener listener;
        private ImageView iv_message_send_state;

        public RightMessageView(View itemView) {
            super(itemView);
            iv_message_send_state = itemView.findViewById(R.id.iv_message_send_state);
            // Resend is offered only for send state 1, the same state that shows the failure icon.
            iv_message_send_state.setOnClickListener(v -> {
                if (bean != null && bean.getSendState() == 1 && listener != null) {
                    listener.onResendMessage(bean);
                }
            });
        }

        public void setOnMsgClickListener(OnMsgClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void setData(ChatMessageBean msg) {
            super.setData(msg);
            updateSendState(msg.getSendState());
        }

        /**
         * State 0 hides the icon and 1 shows the failure icon. Any other value, e.g. 2, shows the
         * loading icon.
         */
        public void updateSendState(int sendState) {
            if (iv_message_send_state != null) {
                if (sendState == 0) {
                    iv_message_send_state.setVisibility(View.GONE);
                } else if (sendState == 1) {
                    iv_message_send_state.setImageResource(R.mipmap.w_ic_send_message_fail);
                    iv_message_send_state.setVisibility(View.VISIBLE);
                } else {
                    iv_message_send_state.setImageResource(R.mipmap.w_ic_prompt_audio_loading);
                    iv_message_send_state.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public static class LeftMessageView extends BaseMessageView {

        private View iv_new_receive_message;
        private ImageView iv_receive_strong_message;

        public LeftMessageView(View itemView) {
            super(itemView);

            iv_new_receive_message = itemView.findViewById(R.id.iv_new_receive_message);
            iv_receive_strong_message = itemView.findViewById(R.id.iv_receive_strong_message);

        }

        public void setNewMessage(boolean isNewMessage){
            if(iv_new_receive_message != null){
                iv_new_receive_message.setVisibility(isNewMessage? View.VISIBLE:View.GONE);
            }
        }

        @Override
        public void setData(ChatMessageBean msg) {
            super.setData(msg);

            // The unread marker shows for non-text messages whose read status is not 1, e.g. an
            // audio message with status 0. Text messages never show it.
            if (iv_new_receive_message != null) {
                if (msg.getMessageType() != ChatMessageType.TXT) {
                    iv_new_receive_message.setVisibility(msg.getReadStatus() == 1 ? View.GONE : View.VISIBLE);
                } else {
                    iv_new_receive_message.setVisibility(View.GONE);
                }
            }
            // The strong marker follows isStrong on every bind.
            if (iv_receive_strong_message != null) {
                iv_receive_strong_message.setVisibility(msg.isStrong() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Shared bubble logic: keeps the bound bean for subclasses and shows at most one content
     * container, chosen by message type.
     */
    public static class BaseMessageView {

        private View view;
        protected View view_message_image;
        private ImageView iv_message_image;

        protected View view_message_video;
        protected View view_message_aduio;
        private ImageView iv_message_video_cover;
        protected ImageView iv_message_voice_state;

        protected TextView tv_message_voice_time;
        protected TextView tv_message_text;

        protected ChatMessageBean bean;
        private AnimationDrawable animationDrawable;

        private RequestOptions options;
        private RequestOptions videoCoverOptions;

        public BaseMessageView(View itemView) {
            this.view = itemView;

            // view_message_image and view_message_video must exist in the bubble layout, because
            // their children are looked up on them directly.
            view_message_image = itemView.findViewById(R.id.view_message_image);
            iv_message_image = view_message_image.findViewById(R.id.iv_message_image);

            view_message_video = itemView.findViewById(R.id.view_message_video);
            view_message_aduio = itemView.findViewById(R.id.view_message_aduio);
            iv_message_video_cover = view_message_video.findViewById(R.id.iv_message_video_cover);

            iv_message_voice_state = itemView.findViewById(R.id.iv_message_voice_state);

            tv_message_voice_time = itemView.findViewById(R.id.tv_message_voice_time);


            tv_message_text = itemView.findViewById(R.id.tv_message_text);

            // One animation instance per bubble, started or stopped whenever an audio message is
            // bound.
            animationDrawable = (AnimationDrawable) ContextCompat.getDrawable(itemView.getContext(), R.drawable.w_anim_chat_voice_playing);

            RequestOptions errorOptions = new RequestOptions();
            // Images get corners of w_card_radius and video covers get corners of w_cover_radius,
            // both applied as Glide bitmap transforms.
            options = RequestOptions.bitmapTransform(new RoundedCorners(itemView.getResources().getDimensionPixelSize(R.dimen.w_card_radius)));
            RequestOptions requestOptions = new RequestOptions();
            videoCoverOptions = RequestOptions.bitmapTransform(new RoundedCorners(itemView.getResources().getDimensionPixelSize(R.dimen.w_cover_radius)));
        }

        public View getView() {
            return view;
        }

        /**
         * Returns early when the view already has the requested visibility.
         */
        public void setVisibility(int visibility) {
            if (view.getVisibility() == visibility) {
                return;
            }
            view.setVisibility(visibility);
        }

        public void setData(ChatMessageBean msg) {

            this.bean = msg;
            // All content containers are hidden first, so a bubble bound again does not keep a
            // container from its previous message. Types other than TXT, IMG, AUDIO and VIDEO then
            // show none.
            if (view_message_image != null) {
                view_message_image.setVisibility(View.GONE);
            }
            if (view_message_aduio != null) {
                view_message_aduio.setVisibility(View.GONE);
            }
            if (tv_message_text != null) {
                tv_message_text.setVisibility(View.GONE);
            }

            if (view_message_video != null) {
                view_message_video.setVisibility(View.GONE);
            }
            if (msg.getMessageType() == ChatMessageType.TXT) {
                if (tv_message_text != null) {
                    tv_message_text.setVisibility(View.VISIBLE);
                    tv_message_text.setText(msg.getContent());
                }
            } else if (msg.getMessageType() == ChatMessageType.IMG) {
                if (view_message_image != null) {
                    view_message_image.setVisibility(View.VISIBLE);
                    // The message content is loaded as the image source, scaled with centerInside,
                    // and given rounded corners through options.
                    Glide.with(iv_message_image.getContext())
                            .load(msg.getContent())
                            .centerInside()
                            .apply(options)
                            .into(iv_message_image);
                }
            } else if (msg.getMessageType() == ChatMessageType.AUDIO) {
                if (view_message_aduio != null) {
                    view_message_aduio.setVisibility(View.VISIBLE);
                    // IMUtils.formatQuoteDuration turns the message duration into the displayed
                    // time text.
                    tv_message_voice_time.setText(IMUtils.formatQuoteDuration(msg.getDuration()));
                }
                // Play state 0 shows the static voice icon and stops the animation. Any other
                // state swaps in the animation drawable and starts it.
                if (msg.getPlayState() == 0) {
                    iv_message_voice_state.setImageResource(R.mipmap.w_ic_anim_voice_3);
                    animationDrawable.stop();
                } else {
                    iv_message_voice_state.setImageDrawable(animationDrawable);
                    animationDrawable.start();
                }
            } else if (msg.getMessageType() == ChatMessageType.VIDEO) {
                if (view_message_video != null) {
                    view_message_video.setVisibility(View.VISIBLE);
                    // If the cover fails to load, w_bg_video_default_cover is shown instead.
                    Glide.with(iv_message_video_cover.getContext())
                            .load(msg.getVideoCover())
                            .centerInside()
                            .apply(videoCoverOptions)
                            .error(R.mipmap.w_bg_video_default_cover)
                            .into(iv_message_video_cover);
                }
            }
        }
    }

}
