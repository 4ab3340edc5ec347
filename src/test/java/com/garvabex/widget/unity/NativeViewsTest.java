/*
 * Tests the native overlay views that Unity drives by view id. The views are the common dialog,
 * drag line, image viewer and video viewer. Each *ViewInterface goes through init, optional
 * callback and data, show, then the main looper idles. After that, `overlay` finds the
 * BaseFloatView the interface placed over the activity. UnityCallback records each call into
 * `unity` as a string, so a test can compare the whole sequence. `card` reads the drag_view's hit
 * rect, which serves as the card position for position, drag and line checks.
 */
package com.garvabex.widget.unity;

import static com.garvabex.widget.unity.UnityLaunch.await;
import static com.garvabex.widget.unity.UnityLaunch.drag;
import static com.garvabex.widget.unity.UnityLaunch.idle;
import static com.garvabex.widget.unity.UnityLaunch.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvabex.media.video.VideoStatus;
import com.garvabex.unityide.activity.UnityIdeActivity;
import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.R;
import com.garvabex.widget.common.CommonDialogView;
import com.garvabex.widget.common.DragLineView;
import com.garvabex.widget.image.PictureLookView;
import com.garvabex.widget.unity.bridge.UnityVideoMediaBridge;
import com.garvabex.widget.unity.common.CommonDialogInterface;
import com.garvabex.widget.unity.common.DragLineViewInterface;
import com.garvabex.widget.unity.common.NativeDialogCallback;
import com.garvabex.widget.unity.image.ImageViewInterface;
import com.garvabex.widget.unity.video.VideoViewInterface;
import com.garvabex.widget.video.VideoLookView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class NativeViewsTest {
    private UnityIdeActivity activity;
    /**
     * Entries look like "onHide v1 true": method name, view id and, for hides, whether a user
     * touch caused it.
     */
    private final List<String> unity = new ArrayList<>();

    /** What Unity implements: it records each call. */
    private class UnityCallback implements NativeDialogCallback {
        @Override
        public void onShow(String viewId) {
            unity.add("onShow " + viewId);
        }

        @Override
        public void onHide(String viewId, boolean isUserTouch) {
            unity.add("onHide " + viewId + " " + isUserTouch);
        }

        @Override
        public void onCancel() {
            unity.add("onCancel");
        }

        @Override
        public void onConfirm() {
            unity.add("onConfirm");
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = UnityLaunch.launch();
    }

    /**
     * The hit rect is in the parent's coordinates, so left and top give where the card sits inside
     * the overlay.
     */
    private static Rect card(BaseFloatView view) {
        Rect rect = new Rect();
        view.findViewById(R.id.drag_view).getHitRect(rect);
        return rect;
    }

    @Test
    public void everyViewInterfaceCreatesShowsMovesAndDestroysItsView() throws Exception {
        // Pairs each interface with the view class it must add to the activity.
        Object[][] cases = {
                {new CommonDialogInterface(activity), CommonDialogView.class},
                {new DragLineViewInterface(activity), DragLineView.class},
                {new ImageViewInterface(activity), PictureLookView.class},
                {new VideoViewInterface(activity), VideoLookView.class}};
        for (Object[] c : cases) {
            BaseNativeViewInterface views = (BaseNativeViewInterface) c[0];
            @SuppressWarnings("unchecked") Class<? extends BaseFloatView> type = (Class<? extends BaseFloatView>) c[1];
            // Cleared for each case, so the sequence assertions see only this case's calls.
            unity.clear();
            views.init("v1", 30, 40);
            views.setNativeViewCallback("v1", new UnityCallback());
            // init alone adds no overlay; the view appears only after show.
            assertNull(overlay(activity, type));
            views.show("v1");
            idle();
            BaseFloatView view = overlay(activity, type);
            assertNotNull(type.getName(), view);
            assertTrue(views.isShow("v1"));
            assertEquals(List.of("onShow v1"), unity);

            // Scale is applied to the drag_view card, not to the whole overlay.
            views.setScale("v1", 0.5f);
            assertEquals(0.5f, view.findViewById(R.id.drag_view).getScaleX(), 0.001);
            views.setTransparent("v1", true);
            long t = SystemClock.uptimeMillis();
            // The touch is near the overlay's bottom-left corner. While transparent, dispatch
            // returns false, so the touch passes through. Once transparency is off, the same spot
            // is consumed and dispatch returns true.
            assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, view.getHeight() - 1, 0)));
            views.setTransparent("v1", false);
            assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, view.getHeight() - 1, 0)));

            views.hide("v1");
            idle();
            assertFalse(views.isShow("v1"));
            // A hide called from code reports isUserTouch false; it is entry 1 because onShow is
            // entry 0.
            assertEquals("onHide v1 false", unity.get(1));
            views.destroy("v1");
            assertNull(overlay(activity, type));
            // a destroyed id is gone: it shows nothing again
            views.show("v1");
            idle();
            assertNull(overlay(activity, type));
            assertFalse(views.isShow("v1"));
        }
    }

    @Test
    public void positionAndDragMoveTheCard() throws Exception {
        CommonDialogInterface dialogs = new CommonDialogInterface(activity);
        dialogs.init("d", 10, 20);
        dialogs.setData("d", "{\"title\":\"T\",\"content\":\"C\",\"confirmText\":\"OK\"}");
        dialogs.show("d");
        idle();
        BaseFloatView view = overlay(activity, CommonDialogView.class);
        // Coordinates are pixels for the card's left and top.
        dialogs.setPosition("d", 50, 60);
        idle();
        assertEquals(50, card(view).left);
        assertEquals(60, card(view).top);
        // -1 centres the card across, whatever margin it had
        dialogs.setPosition("d", -1, 60);
        idle();
        // The two side gaps match within 1 px of rounding. For example, a 960 px overlay with a
        // 400 px card gives left 280 and right 680, so both gaps are 280.
        assertEquals(view.getWidth() - card(view).right, card(view).left, 1);
        // Puts the card back at a known spot before the drag checks.
        dialogs.setPosition("d", 50, 60);
        idle();

        dialogs.setEnableDrag("d", true);
        Rect before = card(view);
        // Starts 5 px inside the card; the card must follow by 40 across and 30 down.
        drag(view, before.left + 5, before.top + 5, 40, 30);
        assertEquals(before.left + 40, card(view).left);
        assertEquals(before.top + 30, card(view).top);
        dialogs.setEnableDrag("d", false);
        drag(view, card(view).left + 5, card(view).top + 5, 40, 30);
        // With drag off, the same gesture leaves the card where the first drag put it.
        assertEquals(before.left + 40, card(view).left);
    }

    @Test
    public void dialogLaysOutItsButtonsAndTellsUnityWhichWasTapped() throws Exception {
        CommonDialogInterface dialogs = new CommonDialogInterface(activity);
        dialogs.init("d", -1, -1);
        dialogs.setNativeViewCallback("d", new UnityCallback());
        dialogs.setData("d", "{\"title\":\"Title\",\"content\":\"Body\",\"cancelText\":\"No\",\"confirmText\":\"Yes\",\"showCloseIcon\":false,\"strongButton\":false}");
        dialogs.show("d");
        idle();
        CommonDialogView view = overlay(activity, CommonDialogView.class);
        TextView cancel = view.findViewById(R.id.tv_cancel), confirm = view.findViewById(R.id.tv_confirm);
        assertEquals("Title", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("No", cancel.getText().toString());
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(View.VISIBLE, confirm.getVisibility());

        // Partial data changes only the keys given. An empty cancelText hides the cancel button,
        // while the confirm text and content stay as before.
        dialogs.setData("d", "{\"cancelText\":\"\"}");
        assertEquals(View.GONE, cancel.getVisibility());
        assertEquals("Yes", confirm.getText().toString());
        assertEquals("Body", ((TextView) view.findViewById(R.id.tv_content)).getText().toString());
        // content set while there is no title, then a title before the next layout: the titled margins stay
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view.findViewById(R.id.tv_content).getLayoutParams();
        // Recorded while the dialog has a title, as the reference for the margin check below.
        int top = margins.topMargin;
        dialogs.setData("d", "{\"title\":\"\",\"content\":\"Body\"}");
        // Two setData calls without a layout pass in between; only then does the looper idle.
        dialogs.setData("d", "{\"title\":\"Title\"}");
        idle();
        assertEquals(top, margins.topMargin);

        // A tap hides the dialog as a user touch and reports onHide before onConfirm.
        confirm.performClick();
        idle();
        assertEquals(List.of("onShow d", "onHide d true", "onConfirm"), unity);
        assertFalse(dialogs.isShow("d"));

        // The same view is shown again, so the `cancel` reference taken earlier still points at
        // the live button.
        dialogs.setData("d", "{\"cancelText\":\"No\",\"confirmText\":\"\"}");
        dialogs.show("d");
        cancel.performClick();
        idle();
        assertEquals("onCancel", unity.get(unity.size() - 1));
    }

    @Test
    public void dragLineMovesAlongItsAxisAndReportsOnRelease() throws Exception {
        DragLineViewInterface lines = new DragLineViewInterface(activity);
        List<String> drags = new ArrayList<>();
        lines.init("line", 0, 0);
        // Receives view id, line type and the card's position; one event per completed drag, as
        // the single-element list shows.
        lines.setDragLineListener("line", (viewId, type, x, y) -> drags.add(viewId + " " + type + " " + x + " " + y));
        // A row line keeps its x: of the 30 by 25 drag only the 25 down applies.
        lines.setData("line", "{\"type\":\"row\",\"x\":300,\"y\":300,\"width\":200,\"height\":20}");
        lines.show("line");
        idle();
        DragLineView view = overlay(activity, DragLineView.class);
        Rect before = card(view);
        drag(view, before.left + 10, before.top + 10, 30, 25);
        Rect after = card(view);
        assertEquals(before.left, after.left);
        assertEquals(before.top + 25, after.top);
        assertEquals(List.of("line row " + after.left + " " + after.top), drags);

        // A column line is the reverse: it moves 30 across and keeps its top.
        lines.setData("line", "{\"type\":\"column\",\"x\":300,\"y\":200,\"width\":20,\"height\":200}");
        idle();
        before = card(view);
        drag(view, before.left + 10, before.top + 10, 30, 25);
        assertEquals(before.left + 30, card(view).left);
        assertEquals(before.top, card(view).top);
        // The second event reports the new type.
        assertTrue(drags.get(1).startsWith("line column "));
    }

    @Test
    public void imageViewerShowsPagesAndZoomsImagesFromStorage() throws Exception {
        ImageViewInterface images = new ImageViewInterface(activity);
        // Two stored PNGs of different sizes give the viewer two distinct pages.
        List<String> urls = List.of(UnityLaunch.uploadPng(activity, 40, 30), UnityLaunch.uploadPng(activity, 60, 20));
        images.init("img", 0, 0);
        images.setNativeViewCallback("img", new UnityCallback());
        // Index 1 opens on the second, last image, so "next" starts invisible and "previous"
        // visible.
        images.setData("img", "{\"index\":1,\"imageList\":[\"" + urls.get(0) + "\",\"" + urls.get(1) + "\"]}");
        images.show("img");
        PictureLookView view = overlay(activity, PictureLookView.class);
        ImageView photo = view.findViewById(R.id.iv_prompt_photo);
        // Loading is asynchronous; the drawable and then a laid-out width are awaited before the
        // original width is read.
        await(() -> photo.getDrawable() != null);
        await(() -> photo.getLayoutParams().width > 0);
        int width = photo.getLayoutParams().width;
        View scroll = view.findViewById(R.id.scroll_view);
        // Each pass sends a double tap: two taps 80 ms apart, each held 30 ms. The first pass must
        // widen the photo; the second must restore the original width.
        for (int zoomed : new int[]{1, 0}) {
            long t = SystemClock.uptimeMillis();
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 10, 0));
            scroll.dispatchTouchEvent(MotionEvent.obtain(t + 80, t + 80, MotionEvent.ACTION_DOWN, 10, 10, 0));
            scroll.dispatchTouchEvent(MotionEvent.obtain(t + 80, t + 110, MotionEvent.ACTION_UP, 10, 10, 0));
            idle();
            if (zoomed == 1) {
                assertTrue(photo.getLayoutParams().width > width);
            } else {
                assertEquals(width, photo.getLayoutParams().width);
            }
        }
        View pre = view.findViewById(R.id.iv_pre_image), next = view.findViewById(R.id.iv_next_image);
        assertEquals(View.VISIBLE, pre.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());
        // Going back to index 0 hides "previous" and shows "next".
        pre.performClick();
        assertEquals(View.INVISIBLE, pre.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
        // the close icon lies inside the window, and a tap at its centre closes the viewer
        ImageView close = overlay(activity, ImageView.class);
        int[] at = new int[2];
        close.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        // All four edges of the icon lie inside the decor view's bounds.
        assertTrue(at[0] >= 0 && at[1] >= 0 && at[0] + close.getWidth() <= window.getWidth() && at[1] + close.getHeight() <= window.getHeight());
        float x = at[0] + close.getWidth() / 2f, y = at[1] + close.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The tap goes through the decor view, so it reaches the icon by normal hit testing. The
        // viewer closes as a user touch.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertEquals("onHide img true", unity.get(unity.size() - 1));
    }

    @Test
    public void videoViewerPlaysThroughTheVideoBridgeAndStopsOnHide() throws Exception {
        String url = "https://cdn.upload.example/androidPad/video/lesson.mp4";
        // 5000 ms long and 100 ms to prepare, so the sleep of 300 ms below passes preparation
        // before the looper idles again.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 100));
        VideoViewInterface videos = new VideoViewInterface(activity);
        videos.init("vid", -1, -1);
        videos.setData("vid", "{\"url\":\"" + url + "\"}");
        videos.show("vid");
        idle();
        SystemClock.sleep(300);
        idle();
        // The video viewer plays through the bridge bound under "Video".
        assertTrue(UnityVideoMediaBridge.getInstance().getBindMediaBridge("Video").getVideoView().isPlaying());
        videos.hide("vid");
        idle();
        // After hide, that bridge's video view must have left STATE_START.
        assertNotEquals(VideoStatus.STATE_START, UnityVideoMediaBridge.getInstance().getBindMediaBridge("Video").getVideoView().getVideoStatus());
    }
}
