/*
 * JSON shape for the image viewer: a start index, default 0, and the image paths.
 */
package com.garvabex.widget.unity.image;

import java.util.List;

public class ImagesDataBean {
    public int index = 0;
    public List<String> imageList;
}
