/*
 * Binds ChatMessageBean rows to ChateMessageView items and works out a caption and an optional
 * icon for each row. Call records get their content plus a duration and a call icon. Recalled
 * messages get a recall notice with the teacher name. Other messages get a timestamp only when
 * they are far enough apart from the entry that follows them in the list. Row taps and resend
 * requests go to a single OnChatItemClickListener.
 */
package com.garvabex.widget.im;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvabex.widget.OnChatItemClickListener;
import com.garvabex.widget.R;
import com.garvabex.widget.im.data.ChatMessageBean;

import java.util.List;

public class IMChatMessageAdapter extends RecyclerView.Adapter<IMChatMessageAdapter.Holder> {

    private List<ChatMessageBean> list;
    private Context context;
    private OnChatItemClickListener listener;
    /**
     * Starts empty, so a recall notice formats with an empty name until setTeacherInfo is called.
     * Empty names are ignored there, so a set name cannot be cleared.
     */
    private String teacherName = "";

    public IMChatMessageAdapter(List<ChatMessageBean> data){
        this.list = data;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Saved here for onBindViewHolder's drawable and string lookups, which always run after at
        // least one holder has been created.
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.w_item_chat_message, parent,false);
        return new Holder(view);
    }

    public void setTeacherInfo(String teacherName){
        if(TextUtils.isEmpty(teacherName)){
            return;
        }
        this.teacherName = teacherName;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final ChatMessageBean messageBean = list.get(position);
        // A null entry returns without calling setData, so the row keeps whatever its recycled
        // holder last showed.
        if (messageBean == null) {
            return;
        }
        boolean needShowTime;
        // The last row always shows its time. Any other row compares itself with the entry at
        // position + 1. Example: a row at 2,000 with a following entry at 1,600 gives 400 > 300,
        // so the time is shown. A row at 1,000 followed by one at 1,400 gives -400, so it is not.
        if(position == getItemCount() - 1){
            needShowTime = true;
        }else {
            ChatMessageBean pre = list.get(position + 1);
            // A null neighbour is treated like the last row.
            needShowTime = pre == null || (messageBean.getMsgTime() - pre.getMsgTime()) > 300;
        }
        String timeText = "";
        Drawable drawable = null;
        // Call rows never show the timestamp. A non-negative duration adds the formatted length,
        // with a success icon. A negative one shows the content alone, with a fail icon. Video
        // calls always use the video icon.
        if(messageBean.getMessageType() == ChatMessageType.PHONE){
            String callType = messageBean.getType();
            if(messageBean.getDuration() >= 0){
                timeText = messageBean.getContent() + IMUtils.formatUnitDuration(messageBean.getDuration());
                if(TextUtils.equals("video", callType)){
                    drawable = context.getDrawable(R.mipmap.w_ic_call_video);
                }else {
                    drawable = context.getDrawable(R.mipmap.w_ic_call_success);
                }
            }else {
                timeText = messageBean.getContent();
                if(TextUtils.equals("video", callType)){
                    drawable = context.getDrawable(R.mipmap.w_ic_call_video);
                }else {
                    drawable = context.getDrawable(R.mipmap.w_ic_call_fail) ;
                }
            }
        }else {
            // A recall notice takes priority over the timestamp.
            if(messageBean.isRecall()){
                timeText = String.format(context.getResources().getString(R.string.w_format_recall_messge), teacherName);
            }else if(needShowTime){
                // The msgTime value is scaled by 1000 before formatting, and the L suffix keeps
                // that product in long arithmetic.
                timeText = IMUtils.getTimeText(messageBean.getMsgTime() * 1000L);
            }
        }
        holder.chateMessageView.setData(drawable, timeText, messageBean);
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    public void setOnItemClickListener(OnChatItemClickListener listener){
        this.listener = listener;
    }

    class Holder extends RecyclerView.ViewHolder {

        private ChateMessageView chateMessageView;

        public Holder(@NonNull View itemView) {
            super(itemView);
            chateMessageView = new ChateMessageView(itemView);
            chateMessageView.setOnMsgClickListener(new ChateMessageView.OnMsgClickListener() {
                @Override
                public void onMsgClick() {
                    if(listener != null){
                        // getLayoutPosition is read at click time, so it gives the row's current
                        // layout position rather than its position when bound.
                        listener.onItemClick(itemView, getLayoutPosition());
                    }
                }

                @Override
                public void onResendMessage(ChatMessageBean data) {
                    if(listener != null){
                        listener.onResendMessage(data);
                    }
                }
            });
        }
    }

}
