/*
 * Single callback for a tap on a list row, identified only by its position.
 */
package com.garvabex.widget;

/**
 * A tap on the row at the given position.
 */
public interface OnItemClickListener {
    void onItemClick(int position);
}
