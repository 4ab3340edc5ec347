/*
 * Adapter for the short row of prompt entries: it shows at most the first MAX_SHOW_COUNT items of
 * the list, marks the one whose id matches the selected id, and reports taps by position. Items
 * beyond the cap are left to PromptsMoreAdapter, which offsets its positions by the same constant.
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

public class PromptsAdapter extends RecyclerView.Adapter<PromptsAdapter.Holder> {
    /**
     * Also the offset PromptsMoreAdapter adds to its positions, so the two adapters split one list
     * at this index.
     */
    public static final int MAX_SHOW_COUNT = 4;
    private List<PromptBean> list;
    private String currId;
    private OnItemClickListener onItemClickListener;


    public PromptsAdapter(List<PromptBean> list) {
        this.list = list;
        currId = "";
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.w_item_prompts, parent, false);
        return new Holder(view);
    }

    public void setSelectId(String id) {
        // Skips the full refresh when the same non-empty id is set again; an empty current id
        // always refreshes.
        if (!TextUtils.isEmpty(currId) && currId.equals(id)) return;
        this.currId = id;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        PromptBean promptBean = list.get(position);
        // Any type other than ANSWER gets the tip label, and the number shown is index plus one,
        // e.g. an ANSWER with index 2 reads as the answer text followed by 3.
        String name = promptBean.type.equals("ANSWER") ? ViewTextManage.getInstance().getText("w_answer") : ViewTextManage.getInstance().getText("w_tip");
        holder.tv_prompt_name.setText(String.format("%s%d", name, promptBean.index + 1));
        // The new badge stays visible until the entry is marked read.
        holder.iv_new_prompt.setVisibility(promptBean.isRead ? View.GONE : View.VISIBLE);
        TypefaceUtils.setTypeFace(holder.tv_prompt_name, TypefaceUtils.FONTS_TYPE.SEMIBOLD);
        if (currId.equals(promptBean.id)) {
            holder.iv_prompt_select.setVisibility(View.VISIBLE);
            holder.tv_prompt_name.setTextColor(Color.parseColor("#FF5000"));
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether
            // selected or not.
            holder.iv_prompt_select.setVisibility(View.INVISIBLE);
            holder.tv_prompt_name.setTextColor(Color.parseColor("#57636F"));
        }
    }

    @Override
    public int getItemCount() {
        // Six entries give 4, three entries give 3, and a null list gives 0.
        return list != null ? Math.min(MAX_SHOW_COUNT, list.size()) : 0;
    }

    void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    class Holder extends RecyclerView.ViewHolder {

        private ImageView iv_prompt_select;
        private TextView tv_prompt_name;
        private ImageView iv_new_prompt;

        public Holder(@NonNull View itemView) {
            super(itemView);
            iv_prompt_select = itemView.findViewById(R.id.iv_prompt_select);
            tv_prompt_name = itemView.findViewById(R.id.tv_prompt_name);
            iv_new_prompt = itemView.findViewById(R.id.iv_new_prompt);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        int layoutPosition = getLayoutPosition();
                        // Drops taps on positions at or past the capped count, which can occur
                        // while the layout still shows rows from before a data change.
                        if (layoutPosition >= getItemCount()) return;
                        onItemClickListener.onItemClick(layoutPosition);
                    }
                }
            });
        }
    }
}
