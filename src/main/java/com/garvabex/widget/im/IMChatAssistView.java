/*
 * Floating view built on BaseFloatView that shows a teacher avatar, an unread badge and a guide,
 * and passes taps to a listener. addContentView inflates the layout into the base's content view,
 * wires both tap routes to one handler and then enables drag. Enabling or disabling drag also
 * switches whether the card itself can be clicked.
 */
package com.garvabex.widget.im;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.im.listener.OnIMChatAssistListener;

/**
 * The chat's entry over the Unity view: the teacher's avatar with the unread badge, and the
 * onboarding guide. A tap opens the chat window.
 */
public class IMChatAssistView extends BaseFloatView {
    private ImageView avatar;
    private TextView unread;
    private View guide;
    private OnIMChatAssistListener listener;

    public IMChatAssistView(Context context) {
        super(context);
    }

    @Override
    protected void addContentView(ViewGroup contentView) {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_im_assist, contentView);
        avatar = findViewById(R.id.iv_assist_avatar);
        unread = findViewById(R.id.tv_assist_unread);
        guide = findViewById(R.id.tv_assist_guide);
        // The listener is read at tap time, so one set after inflation still receives taps.
        OnClickListener open = v -> {
            if (listener != null) {
                listener.openChatView();
            }
        };
        // with drag on, a tap comes through the drag handling; with it off, from the card
        setOnClickListener(open);
        contentView.setOnClickListener(open);
        // Drag is on by default, so the card starts out non-clickable.
        setEnableDrag(true);
    }

    @Override
    public void setEnableDrag(boolean enableDrag) {
        super.setEnableDrag(enableDrag);
        // a clickable card would take the touches that the drag needs
        rootView.setClickable(!enableDrag);
    }

    public void setOnIMChatAssistListener(OnIMChatAssistListener listener) {
        this.listener = listener;
    }

    public void setAvatar(String url) {
        // The image is cropped to a circle, and the default avatar shows while loading and when
        // the URL fails.
        Glide.with(getContext()).load(url).apply(RequestOptions.circleCropTransform())
                .placeholder(R.mipmap.w_ic_teacher_avatar_default).error(R.mipmap.w_ic_teacher_avatar_default).into(avatar);
    }

    public void setUnreadNum(int num) {
        // Counts above 99 show as "99+", and zero or less hides the badge: 0 is hidden, 5 shows
        // "5" and 120 shows "99+".
        unread.setText(num > 99 ? "99+" : String.valueOf(num));
        unread.setVisibility(num > 0 ? VISIBLE : GONE);
    }

    public void showGuide() {
        guide.setVisibility(VISIBLE);
        // The listener is told every time, even if the guide was already visible.
        if (listener != null) {
            listener.onImGuideShown();
        }
    }

    public void hideGuide() {
        guide.setVisibility(GONE);
    }
}
