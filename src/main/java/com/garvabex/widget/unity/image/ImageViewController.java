/*
 * Shows an image viewer for Unity. createView builds a PictureLookView, and setData parses JSON
 * into ImagesDataBean and hands its start index and path list to the viewer.
 */
package com.garvabex.widget.unity.image;

import android.content.Context;

import com.garvabex.widget.IHTView;
import com.garvabex.widget.im.IMUtils;
import com.garvabex.widget.image.PictureLookView;
import com.garvabex.widget.unity.BaseViewController;

public class ImageViewController extends BaseViewController {

    private PictureLookView pictureLookView;

    public ImageViewController(String vid) {
        super(vid);
    }

    @Override
    protected IHTView createView(Context context, int x, int y) {
        pictureLookView = new PictureLookView(context);
        pictureLookView.setSize(-1, -1);
        pictureLookView.setPosition(x, y);
        return pictureLookView;
    }

    @Override
    public void setData(String jsonText) {
        ImagesDataBean imagesDataBean = IMUtils.fromJson(jsonText, ImagesDataBean.class);
        // A null result from IMUtils.fromJson leaves the viewer's images unchanged.
        if(imagesDataBean != null){
            pictureLookView.setImagePaths(imagesDataBean.index, imagesDataBean.imageList);
        }
    }

}
