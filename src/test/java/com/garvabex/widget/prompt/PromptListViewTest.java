package com.garvabex.widget.prompt;

import static com.garvabex.widget.unity.UnityLaunch.idle;
import static com.garvabex.widget.unity.UnityLaunch.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvabex.unityide.activity.UnityIdeActivity;
import com.garvabex.widget.R;
import com.garvabex.widget.unity.UnityLaunch;
import com.garvabex.widget.unity.bridge.UnityAudioMediaBridge;
import com.garvabex.widget.unity.bridge.UnityVideoMediaBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PromptListViewTest {
    private boolean allow;

    @Test
    public void rowsShowTipsAndAnswersAndOpenThePromptWhenAllowed() throws Exception {
        UnityIdeActivity activity = UnityLaunch.launch();
        UnityAudioMediaBridge.getInstance().checkAndInit(activity);
        UnityVideoMediaBridge.getInstance().checkAndInit(activity, "Prompts");
        PromptListView list = new PromptListView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(list, new ViewGroup.LayoutParams(300, 400));
        list.setMediaBridge(UnityAudioMediaBridge.getInstance().getBindMediaBridge(), UnityVideoMediaBridge.getInstance().getBindMediaBridge("Prompts"));
        list.setOnPromptListener(() -> allow);
        list.showView(List.of(
                new PromptDataBean(1, "TEXT", "{\"alertSection\":\"Use a loop\",\"additionalState\":\"Try for\"}", "TIP"),
                new PromptDataBean(2, "TEXT", "{\"alertSection\":\"for i in range(3)\"}", "ANSWER")));
        idle();
        View tip = list.findViewHolderForAdapterPosition(0).itemView, answer = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("提示", ((TextView) tip.findViewById(R.id.tv_prompt_name)).getText().toString());
        assertEquals("答案", ((TextView) answer.findViewById(R.id.tv_prompt_name)).getText().toString());
        assertEquals(View.VISIBLE, answer.findViewById(R.id.iv_new_prompt).getVisibility());

        answer.performClick();
        idle();
        assertNull(overlay(activity, TextPromptView.class));

        allow = true;
        answer.performClick();
        idle();
        TextPromptView shown = overlay(activity, TextPromptView.class);
        assertEquals("for i in range(3)", ((TextView) shown.findViewById(R.id.tv_text)).getText().toString());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_new_prompt).getVisibility());
    }
}
