/*
 * Checks a prompt list built from PromptDataBean rows. Each row gets a label by its type, and the
 * unread answer shows a new marker. Tapping a row opens a TextPromptView overlay only when the
 * listener answers true, and opening it clears the marker. A second part pages through an
 * ImagePromptView and checks that a late first page does not overwrite the second. The field allow
 * is read by the listener on every tap, so flipping it between taps changes the outcome.
 */
package com.garvabex.widget.prompt;

import static com.garvabex.widget.unity.UnityLaunch.await;
import static com.garvabex.widget.unity.UnityLaunch.idle;
import static com.garvabex.widget.unity.UnityLaunch.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvabex.unityide.activity.UnityIdeActivity;
import com.garvabex.widget.R;
import com.garvabex.widget.unity.NativeHelper;
import com.garvabex.widget.unity.UnityLaunch;
import com.garvabex.widget.unity.bridge.UnityAudioMediaBridge;
import com.garvabex.widget.unity.bridge.UnityVideoMediaBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PromptListViewTest {
    /**
     * Starts false, so the first tap on the answer is refused; the listener lambda reads it anew
     * on each click.
     */
    private boolean allow;

    @Test
    public void rowsShowTipsAndAnswersAndOpenThePromptWhenAllowed() throws Exception {
        UnityIdeActivity activity = UnityLaunch.launch();
        // Both media bridges are initialised against the activity before the list takes their
        // bound bridges. The video bridge uses the same key, Prompts, in both calls.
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
        // Position 0 is the TIP row and position 1 the ANSWER row, in the order passed to
        // showView.
        View tip = list.findViewHolderForAdapterPosition(0).itemView, answer = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("提示", ((TextView) tip.findViewById(R.id.tv_prompt_name)).getText().toString());
        assertEquals("答案", ((TextView) answer.findViewById(R.id.tv_prompt_name)).getText().toString());
        assertEquals(View.VISIBLE, answer.findViewById(R.id.iv_new_prompt).getVisibility());

        answer.performClick();
        idle();
        // The listener returned false, so no text prompt overlay was added.
        assertNull(overlay(activity, TextPromptView.class));

        allow = true;
        answer.performClick();
        idle();
        TextPromptView shown = overlay(activity, TextPromptView.class);
        assertEquals("for i in range(3)", ((TextView) shown.findViewById(R.id.tv_text)).getText().toString());
        // The holder is fetched again after the open, and the answer's new marker is now gone.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_new_prompt).getVisibility());

        // a page that loads slowly does not replace the page turned to after it
        NativeHelper.getInstance().setContext(activity); // as a view interface does, which starts uploads
        // The slow image is 40 by 30 (landscape) and the fast one 30 by 40 (portrait), so the
        // shape of the final drawable tells which page won.
        String slow = UnityLaunch.uploadPng(activity, 40, 30), fast = UnityLaunch.uploadPng(activity, 30, 40);
        CountDownLatch link = new CountDownLatch(1);
        // The latch keeps the slow image's path pending on the server until countDown.
        StandInServer.start().slowObjects.put(new URL(slow).getPath(), link);
        list.showView(List.of(new PromptDataBean(3, "IMAGES", new JSONArray().put(new JSONObject().put("url", slow))
                .put(new JSONObject().put("url", fast)).toString(), "TIP")));
        idle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        ImagePromptView images = overlay(activity, ImagePromptView.class);
        // Turning to the second page while the first is still held starts the fast load after the
        // slow one.
        images.findViewById(R.id.iv_next_image).performClick();
        ImageView photo = images.findViewById(R.id.iv_prompt_photo);
        // Waits until the fast second page has been drawn.
        await(() -> photo.getDrawable() != null);
        link.countDown();
        // Releasing the slow page and sleeping in real time lets its load complete and post. The
        // idle that follows then runs whatever it posted on the main looper.
        Thread.sleep(1000);
        idle();
        // Taller than wide means the portrait fast page is still shown, not the landscape slow
        // one.
        assertTrue(photo.getDrawable().getIntrinsicHeight() > photo.getDrawable().getIntrinsicWidth());
    }
}
