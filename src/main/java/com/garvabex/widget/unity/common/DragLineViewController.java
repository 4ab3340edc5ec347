/*
 * Hosts a draggable line view for Unity. createView builds it, setData sets its axis, size and
 * position from JSON, and setDragListener reports drags as a row or column string with integer
 * coordinates. All of these share the dragLineView field that createView fills, and they do
 * nothing while it is null.
 */
package com.garvabex.widget.unity.common;

import android.content.Context;
import android.util.DisplayMetrics;

import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.IHTView;
import com.garvabex.widget.common.DragLineView;
import com.garvabex.widget.unity.BaseViewController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拖动线 控制器
 * */
public class DragLineViewController extends BaseViewController {

    private DragLineView dragLineView;

    public DragLineViewController(String viewId) {
        super(viewId);
    }

    @Override
    protected IHTView createView(Context context, int x, int y) {
        dragLineView = new DragLineView(context);
        dragLineView.setPosition(x, y);
        return dragLineView;
    }

    @Override
    public void setData(String jsonText) {
        if (dragLineView == null ) return;
        try {
            // A null string is ignored rather than parsed, which leaves the line unchanged.
            if (jsonText != null) {
                JSONObject jsonObject = new JSONObject(jsonText);

                // Missing keys fall back to type "row" and to -1 for x, y, width and height, and
                // these fallbacks are passed to the view as they are.
                String dragType = jsonObject.optString("type" , "row");

                int xPos = jsonObject.optInt( "x" , -1);
                int yPos = jsonObject.optInt( "y" , -1);

                int width = jsonObject.optInt( "width" , -1);
                int height = jsonObject.optInt( "height" , -1);

                // Only the exact string "column" gives a horizontal drag axis; "row", a typo or
                // any other value gives vertical.
                if ("column".equals(dragType)){
                    dragLineView.setDragAxis(BaseFloatView.DragAxis.HORIZONTAL);
                }else{
                    dragLineView.setDragAxis(BaseFloatView.DragAxis.VERTICAL);
                }
                dragLineView.setSize(width, height);
                dragLineView.setPosition(xPos, yPos);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 设置拖拽监听
     * @param callback
     */
    public void setDragListener(DragLineViewCallback callback) {
        if (dragLineView != null) {
            dragLineView.setDragCallback((axis, xPos, yPos) -> {
                if (callback != null) {
                    String dragType = "row"; // Default to "row" if unspecified
                    // This reverses the mapping in setData, so a line configured with type
                    // "column" reports "column" back, tagged with this controller's viewId.
                    if (axis == BaseFloatView.DragAxis.HORIZONTAL) {
                        dragType = "column"; // Horizontal drag is represented as "column"
                    }

                    // Invoke the callback
                    callback.onDragEvent(viewId, dragType, (int) xPos, (int) yPos);

                }
            });
        }
    }



    private int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }



}
