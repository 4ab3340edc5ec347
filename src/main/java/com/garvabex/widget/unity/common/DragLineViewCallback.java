package com.garvabex.widget.unity.common;

/**
 * 拖动线 回调
 * */
public interface DragLineViewCallback {

    /**
     * viewId    同一种布局 多个的情况下  可以用来区分是哪一个
     * dragType  线的类型 "row"  行  "column" 列
     * x         x轴位置
     * y         y轴位置
     * */
    void onDragEvent(String viewId , String dragType ,  int  x , int y);
}
