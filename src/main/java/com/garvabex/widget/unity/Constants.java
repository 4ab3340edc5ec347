/*
 * Fixed UI dimensions of 1920 wide by 1080 high.
 */
package com.garvabex.widget.unity;

public interface Constants {
    int UI_WIDTH = 1920;
    int UI_HEIGHT = 1080;
}
