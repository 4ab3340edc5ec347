/*
 * Fills a text prompt from its JSON info. addSubContentView inflates the two lines into the
 * parent, and setData, which needs those views, parses the info and fills them.
 */
package com.garvabex.widget.prompt;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvabex.widget.R;
import com.garvabex.widget.bridge.WidgetMediaBridge;
import com.garvabex.widget.util.TypefaceUtils;

import org.json.JSONObject;

/**
 * A text prompt: its main line and, when there is one, a second line. Info is
 * {"alertSection","additionalState"}.
 */
public class TextPromptView extends BasePromptView {
    private TextView tv_text;
    private TextView tv_sub_text;

    public TextPromptView(Context context) {
        super(context);
    }

    @Override
    public OnPromptListener.PromptType getPromptType() {
        return OnPromptListener.PromptType.TEXT;
    }

    @Override
    protected void addSubContentView(ViewGroup parent) {
        // Attaches the layout to parent, so the two lines can be found right after.
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_prompt_text2, parent);
        tv_text = findViewById(R.id.tv_text);
        tv_sub_text = findViewById(R.id.tv_sub_text);
        TypefaceUtils.setTypeFace(tv_text, TypefaceUtils.FONTS_TYPE.BOLD);
    }

    @Override
    public void setData(PromptDataBean bean) throws Exception {
        // Malformed info throws JSONException, which setData passes on to its caller.
        JSONObject info = new JSONObject(bean.getInfo());
        tv_text.setText(info.optString("alertSection"));
        String sub = info.optString("additionalState");
        tv_sub_text.setText(sub);
        // optString gives "" for a missing key, so a prompt without additionalState shows one
        // line.
        tv_sub_text.setVisibility(TextUtils.isEmpty(sub) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected boolean enableZoom() {
        // Text prompts cannot be zoomed.
        return false;
    }

    /**
     * Ignored, because a text prompt plays no media.
     */
    @Override
    public void setHTMediaBridge(WidgetMediaBridge bridge) {
    }
}
