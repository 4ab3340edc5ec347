/*
 * Binds the chat window's title views from a root layout. A tap on close goes to the listener,
 * setTeacherInfo fills the name and a circular avatar, and updateOnlineState recolors the online
 * dot.
 */
package com.garvabex.widget.im;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.garvabex.widget.R;
import com.garvabex.widget.im.listener.OnChatTitleListener;

/**
 * The chat window's title: the teacher's avatar, name and online dot, and the close button.
 */
class IMChatTitleView {
    private final ImageView avatar;
    private final TextView name;
    private final View onlineState;
    /**
     * Null until setOnChatTitleListener runs, so taps on close before then are ignored.
     */
    private OnChatTitleListener listener;

    IMChatTitleView(View root) {
        avatar = root.findViewById(R.id.iv_chat_avatar);
        name = root.findViewById(R.id.tv_chat_teacher_name);
        onlineState = root.findViewById(R.id.view_chat_online_state);
        root.findViewById(R.id.iv_chat_close).setOnClickListener(v -> {
            if (listener != null) {
                listener.closeChatView();
            }
        });
    }

    void setOnChatTitleListener(OnChatTitleListener listener) {
        this.listener = listener;
    }

    void setTeacherInfo(String teacherName, String teacherAvatarUrl) {
        name.setText(teacherName);
        // Crops the avatar to a circle, and the default avatar shows both while loading and in
        // place of a failed load.
        Glide.with(avatar.getContext()).load(teacherAvatarUrl).apply(RequestOptions.circleCropTransform())
                .placeholder(R.mipmap.w_ic_teacher_avatar_default).error(R.mipmap.w_ic_teacher_avatar_default).into(avatar);
    }

    void updateOnlineState(boolean online) {
        // Only the dot's background color changes, between two fixed colors.
        onlineState.setBackgroundColor(Color.parseColor(online ? "#2E9E4F" : "#8A94A6"));
    }
}
