/*
 * Lists prompts as rows labelled answer or tip. The row at selectPosition gets the selected
 * background, icon and white text, and beans marked new show a badge. The adapter keeps the
 * caller's list object itself, not a copy. A row click only reports the bean id and position to
 * the listener; the row is drawn as selected once the caller passes that position to
 * setSelectPosition, which also clears the bean's new flag.
 */
package com.garvabex.widget.prompt;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvabex.widget.R;

import java.util.List;

public class PromptAdapter extends RecyclerView.Adapter<PromptAdapter.Holder> {
    private List<PromptDataBean> list;
    private OnPromptClickListener onItemClickListener;
    private int selectPosition; //选中的位置


    public PromptAdapter(List<PromptDataBean> list) {
        this.list = list;
        // -1 means that no row is selected.
        this.selectPosition = -1;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.w_item_prompt, parent, false);
        return new Holder(view);
    }

    public void setSelectPosition(int selectPosition) {
        // Any negative value clears the selection and redraws every row.
        if (selectPosition < 0) {
            this.selectPosition = -1;
            notifyDataSetChanged();
            return;
        }
        // Selecting the same row again does nothing, so its new flag and its view stay as they
        // are.
        if (selectPosition == this.selectPosition) {
            return;
        }
        int lastSelectPosition = this.selectPosition;
        this.selectPosition = selectPosition;
        //当前选中此位置的提示后，新提示消失
        list.get(selectPosition).setNew(false);
        // Redraws only the old and the new row: moving from 1 to 3 rebinds rows 1 and 3. The
        // position must be below the list size, because list.get runs first.
        notifyItemChanged(lastSelectPosition);
        notifyItemChanged(selectPosition);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {


        PromptDataBean bean = list.get(position);
        if (bean.isAnswer()) {
            holder.tv_prompt_name.setText(R.string.w_answer);
        } else {
            holder.tv_prompt_name.setText(R.string.w_tip);
        }

        // Selection and the answer/tip flag together pick one of four background and icon pairs;
        // selected text is white and other text dark grey.
        if (selectPosition == position) {
            if (bean.isAnswer()) {
                holder.itemView.setBackgroundResource(R.mipmap.w_bg_prompt_answer_select);
                holder.iv_prompt_type.setBackgroundResource(R.mipmap.w_ic_prompt_answer_select);
            } else {
                holder.itemView.setBackgroundResource(R.mipmap.w_bg_prompt_select);
                holder.iv_prompt_type.setBackgroundResource(R.mipmap.w_ic_prompt_select);
            }

            holder.tv_prompt_name.setTextColor(Color.parseColor("#ffffff"));
        } else {
            if (bean.isAnswer()) {
                holder.itemView.setBackgroundResource(R.mipmap.w_bg_prompt_answer);
                holder.iv_prompt_type.setBackgroundResource(R.mipmap.w_ic_prompt_answer);
            } else {
                holder.itemView.setBackgroundResource(R.mipmap.w_bg_prompt);
                holder.iv_prompt_type.setBackgroundResource(R.mipmap.w_ic_prompt);
            }

            holder.tv_prompt_name.setTextColor(Color.parseColor("#333333"));
        }
        holder.iv_new_prompt.setVisibility(bean.isNew() ? View.VISIBLE : View.GONE);

    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return list != null ? list.size() : 0;
    }

    void setOnItemClickListener(OnPromptClickListener l) {
        this.onItemClickListener = l;
    }


    class Holder extends RecyclerView.ViewHolder {
        private ImageView iv_prompt_type;
        private TextView tv_prompt_name;
        private ImageView iv_new_prompt;

        public Holder(View itemView) {
            super(itemView);
            iv_prompt_type = itemView.findViewById(R.id.iv_prompt_type);
            tv_prompt_name = itemView.findViewById(R.id.tv_prompt_name);
            iv_new_prompt = itemView.findViewById(R.id.iv_new_prompt);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so it may be set after holders already
                    // exist.
                    if (onItemClickListener != null) {
                        int layoutPosition = getLayoutPosition();
                        // getLayoutPosition can be -1 or out of date while the layout is changing;
                        // such clicks are dropped instead of reading outside the list.
                        if (layoutPosition < 0 || layoutPosition >= getItemCount()) {
                            return;
                        }
                        onItemClickListener.onPromptClick(list.get(layoutPosition).getId(), layoutPosition);
                    }
                }
            });
        }
    }
}
