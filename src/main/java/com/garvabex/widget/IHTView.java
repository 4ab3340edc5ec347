/*
 * Contract for a floating view: show, hide, release and visibility query, frame, position, size
 * and scale changes, a horizontal animation, touch interception and drag toggling, plus an
 * IViewCallback for events.
 */
package com.garvabex.widget;

import android.content.res.Resources;
import android.view.ViewTreeObserver;

public interface IHTView {

    void show();

    void hide();

    void release();

    boolean isShow();

    void setFrame(int gravity, int x, int y, int w, int h);

    void setPosition(int x, int y);

    void setSize(int w, int h);

    void animateTo(int translateX);

    void setScale(float scale);

    void setInterceptTouch(boolean intercept);

    void setEnableDrag(boolean enable);

    void setIViewCallback(IViewCallback iHTViewCallback);

    ViewTreeObserver getViewTreeObserver();

    Resources getResources();

}
