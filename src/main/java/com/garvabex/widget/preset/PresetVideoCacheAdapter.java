/*
 * RecyclerView adapter whose row count follows a list of strings, inflating one preset-video
 * layout per row and forwarding row clicks by position to an OnItemClickListener. The holder looks
 * up its views once at creation and attaches the click handler there, so binding does no per-row
 * work. The list decides how many rows exist through getItemCount.
 */
package com.garvabex.widget.preset;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvabex.widget.OnItemClickListener;
import com.garvabex.widget.R;

import java.util.List;

/**
 * 描述: 预制资源视频
 */
public class PresetVideoCacheAdapter extends RecyclerView.Adapter<PresetVideoCacheAdapter.Holder> {
    // 条目点击监听
    private OnItemClickListener onItemClickListener;

    // 数据源
    private List<String> list;

    /**
     * The list is kept by reference, so later changes to it affect the count once the RecyclerView
     * is notified.
     */
    public PresetVideoCacheAdapter(List<String> list) {
        this.list = list;
    }

    // 内部类
    class Holder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder so reuse avoids repeated findViewById calls.
         */
        private ImageView iv_prompt_type;
        private TextView tv_prompt_name;
        private ImageView iv_new_prompt;

        public Holder(View itemView) {
            super(itemView);
            iv_prompt_type = itemView.findViewById(R.id.iv_prompt_type);
            tv_prompt_name = itemView.findViewById(R.id.tv_prompt_name);
            iv_new_prompt = itemView.findViewById(R.id.iv_new_prompt);

            // The handler reads onItemClickListener at click time, so a listener set after holders
            // exist still takes effect.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        int layoutPosition = getLayoutPosition();
                        // The layout position can lag behind the data; a click on a row past the
                        // current end is dropped.
                        if (layoutPosition >= getItemCount()) {
                            return;
                        }

                        onItemClickListener.onItemClick(layoutPosition);
                    }
                }
            });
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 获取xml布局视图
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.w_item_preset_video, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of a NullPointerException.
        return list != null ? list.size() : 0;
    }

    // 设置监听
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
