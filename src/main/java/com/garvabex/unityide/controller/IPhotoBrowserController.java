/*
 * Contract for opening a photo picker from Unity, with the result delivered through a
 * CallbackObject.
 */
package com.garvabex.unityide.controller;

import com.garvabex.unityide.unitycall.CallbackObject;

/**
 * Opens the photo album for Unity and answers with the picked images.
 */
public interface IPhotoBrowserController {
    void openPhotoBrowser(int maxPickCount, int selectLimitCount, CallbackObject callback);
}
