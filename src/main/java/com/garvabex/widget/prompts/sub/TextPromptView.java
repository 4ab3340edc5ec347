/*
 * Shows a bold main text and a medium-weight sub text, taken from the "alertSection" and
 * "additionalState" fields of the bean's JSON info. show and hide do nothing.
 */
package com.garvabex.widget.prompts.sub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.garvabex.widget.R;
import com.garvabex.widget.prompts.PromptBean;
import com.garvabex.widget.util.TypefaceUtils;

import org.json.JSONObject;

public class TextPromptView extends BasePromptView {
    private TextView tv_text;
    private TextView tv_sub_text;

    public TextPromptView(Context context) {
        super(context);
    }

    public TextPromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextPromptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView(Context context) {
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_prompt_text2, this);
        tv_text = findViewById(R.id.tv_text);
        tv_sub_text = findViewById(R.id.tv_sub_text);
        //设置字体
        TypefaceUtils.setTypeFace(tv_text, TypefaceUtils.FONTS_TYPE.BOLD);
        TypefaceUtils.setTypeFace(tv_sub_text, TypefaceUtils.FONTS_TYPE.MEDIUM);
    }

    @Override
    public void setData(PromptBean bean) {
        try {
            // Invalid JSON is swallowed, leaving both texts as they were.
            JSONObject object = new JSONObject(bean.info);
            tv_text.setText(object.optString("alertSection"));
            tv_sub_text.setText(object.optString("additionalState"));
            // A missing or empty additionalState makes optString return "", so the sub text is
            // removed from the layout with GONE.
            tv_sub_text.setVisibility(tv_sub_text.getText().length() > 0 ? VISIBLE : GONE);
        }catch (Exception e){

        }
    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }
}
