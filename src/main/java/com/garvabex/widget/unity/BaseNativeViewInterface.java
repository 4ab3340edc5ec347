/*
 * Routes calls keyed by a view id to one NativeViewController per id, created by the subclass
 * through createController. Each operation runs on the main thread through NativeHelper, so the
 * HashMap of controllers is read and written only inside those runnables. The constructor
 * registers the activity with NativeHelper, which must happen first, because init takes each
 * controller's context from there. Calls for an id that has no controller do nothing.
 */
package com.garvabex.widget.unity;

import android.app.Activity;

import com.garvabex.widget.WidgetLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseNativeViewInterface implements NativeViewInterface {
    private Map<String, NativeViewController> controllerMap;
    protected NativeViewCallback callback;

    public BaseNativeViewInterface(Activity unityActivity) {
        NativeHelper.getInstance().setContext(unityActivity);
        controllerMap = new HashMap<>();
    }

    @Override
    public void init(String viewId, int w, int h) {
        WidgetLog.INSTANCE.i("init," + viewId + ",x=" + w+",y"+h);
        NativeHelper.getInstance().runUIThread(() -> {
            // Here we are already on the main thread, so this nested runUIThread runs inline. The
            // old controller for the id is removed and released before the new one is stored.
            destroy(viewId);
            NativeViewController controller = createController(viewId);
            controller.init(NativeHelper.getInstance().getContext(), w, h);
            controllerMap.put(viewId, controller);
        });
    }

    @Override
    public void show(String viewId) {
        NativeHelper.getInstance().runUIThread(() -> {
            NativeViewController controller = getController(viewId);
            if (controller == null) return;
            controller.show();
        });
    }

    /**
     * Blocks the caller for up to one second while the main thread reads the visibility. Called
     * from the main thread, the check runs inline and the wait returns at once.
     */
    public boolean isShow(String viewId) {
        final AtomicBoolean shown = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);
        try {
            NativeHelper.getInstance().runUIThread(() -> {
                try {
                    NativeViewController controller = getController(viewId);
                    if (controller == null) {
                        shown.set(false);
                        return;
                    }
                    shown.set(controller.isShow());
                } finally {
                    latch.countDown();
                }
            });
            // The timeout result is ignored, so if the main thread does not answer within a second
            // the method returns the initial false.
            latch.await(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            latch.countDown();
        }
        return shown.get();
    }

    @Override
    public void hide(String viewId) {
        NativeHelper.getInstance().runUIThread(() -> {
            NativeViewController controller = getController(viewId);
            if (controller == null) return;
            controller.hide();
        });
    }

    @Override
    public void destroy(String viewId) {
        NativeHelper.getInstance().runUIThread(() -> {
            // Removing before destroying means a second destroy for the same id finds nothing and
            // does nothing.
            NativeViewController controller = controllerMap.remove(viewId);
            if (controller == null) return;
            controller.destroy();
        });
    }

    @Override
    public void setScale(String viewId, float ratio) {
        NativeHelper.getInstance().runUIThread(() -> {
            NativeViewController controller = getController(viewId);
            if (controller == null) return;
            controller.setScale(ratio);
        });
    }

    @Override
    public void setPosition(String viewId, int x, int y) {
        NativeHelper.getInstance().runUIThread(() -> {
            NativeViewController controller = getController(viewId);
            if (controller == null) return;
            controller.setPosition(x, y);
        });
    }

    @Override
    public void setTransparent(String viewId, boolean isOpen) {
        NativeHelper.getInstance().runUIThread(() -> {
            NativeViewController controller = getController(viewId);
            if (controller == null) return;
            controller.setTransparent(isOpen);
        });
    }

    @Override
    public void setEnableDrag(String viewId, boolean isEnable) {
        NativeHelper.getInstance().runUIThread(() -> {
            NativeViewController controller = getController(viewId);
            if (controller == null) return;
            controller.setEnableDrag(isEnable);
        });
    }

    @Override
    public void setData(String viewId, String data) {
        NativeHelper.getInstance().runUIThread(() -> {
            NativeViewController controller = getController(viewId);
            if (controller == null) return;
            controller.setData(data);
        });
    }

    @Override
    public void setNativeViewCallback(String viewId, NativeViewCallback callback) {
        // The viewId is not used: the callback goes to every existing controller, and a controller
        // created by a later init does not get it, so call this after init.
        WidgetLog.INSTANCE.i("isetNativeViewCallbacknit," + viewId);
        NativeHelper.getInstance().runUIThread(() -> {
            for (NativeViewController controller : controllerMap.values()) {
                controller.setNativeViewCallback(callback);
            }

        });
    }

    /**
     * Returns null for unknown ids. Every caller checks for that and skips the call.
     */
    protected NativeViewController getController(String viewId) {
        if (controllerMap.containsKey(viewId)) {
            return controllerMap.get(viewId);
        }
        return null;
    }

    protected abstract NativeViewController createController(String viewId);
}
