/*
 * Adapter for the overflow list of prompt entries: it shows only the items after the first
 * PromptsAdapter.MAX_SHOW_COUNT, so its position 0 is list index 4. Binding and click reporting
 * both add that offset, so the listener receives indexes into the full list, while selection by id
 * and the read badge work as in PromptsAdapter.
 */
package com.garvabex.widget.prompts;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvabex.widget.OnItemClickListener;
import com.garvabex.widget.R;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.util.TypefaceUtils;

import java.util.List;

public class PromptsMoreAdapter extends RecyclerView.Adapter<PromptsMoreAdapter.Holder> {
    private List<PromptBean> list;
    private String currId;
    private OnItemClickListener onItemClickListener;


    public PromptsMoreAdapter(List<PromptBean> list) {
        this.list = list;
        currId = "";
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.w_item_prompts_more, parent, false);
        return new Holder(view);
    }

    public void setSelectId(String id) {
        // Same rule as PromptsAdapter: a repeated non-empty id does not trigger a refresh.
        if (!TextUtils.isEmpty(currId) && currId.equals(id)) return;
        this.currId = id;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // Adds the cap to the row position, e.g. row 1 binds list index 5.
        PromptBean promptBean = list.get(position + PromptsAdapter.MAX_SHOW_COUNT);
        String name = promptBean.type.equals("ANSWER") ? ViewTextManage.getInstance().getText("w_answer") : ViewTextManage.getInstance().getText("w_tip");
        holder.tv_prompt_name.setText(String.format("%s%d", name, promptBean.index + 1));
        holder.iv_new_prompt.setVisibility(promptBean.isRead ? View.GONE : View.VISIBLE);
        TypefaceUtils.setTypeFace(holder.tv_prompt_name, TypefaceUtils.FONTS_TYPE.SEMIBOLD);
        if (currId.equals(promptBean.id)) {
            // The selected row gets a highlight drawable as its background; others are reset to
            // plain white because rows are recycled and would otherwise keep an old highlight.
            holder.view_bg.setBackgroundResource(R.drawable.w_bg_prompt_select_more);
            holder.tv_prompt_name.setTextColor(Color.parseColor("#FF5000"));
        } else {
            holder.view_bg.setBackgroundColor(Color.parseColor("#ffffff"));
            holder.tv_prompt_name.setTextColor(Color.parseColor("#57636F"));
        }
    }

    @Override
    public int getItemCount() {
        // Counts the entries past the cap, clamped at zero: six entries give 2, three give max(0,
        // -1) = 0, and a null list gives 0.
        return Math.max(0, list != null ? (list.size() - PromptsAdapter.MAX_SHOW_COUNT) : 0);
    }

    void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    class Holder extends RecyclerView.ViewHolder {
        private View view_bg;
        private TextView tv_prompt_name;
        private ImageView iv_new_prompt;

        public Holder(@NonNull View itemView) {
            super(itemView);
            view_bg = itemView.findViewById(R.id.view_bg);
            tv_prompt_name = itemView.findViewById(R.id.tv_prompt_name);
            iv_new_prompt = itemView.findViewById(R.id.iv_new_prompt);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        int layoutPosition = getLayoutPosition();
                        if (layoutPosition >= getItemCount()) return;
                        // Adds the cap back so the listener gets the index in the full list, the
                        // same one used for binding.
                        onItemClickListener.onItemClick(layoutPosition + PromptsAdapter.MAX_SHOW_COUNT);
                    }
                }
            });
        }
    }
}
