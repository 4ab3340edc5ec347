/*
 * Declares the three outcomes a permission request can report: granted, refused, and refused with
 * never ask again.
 */
package com.garvabex.permission;

/**
 * How a permission request ended.
 */
public interface ResultCallBack {
    void successCallback();

    void refuseCallback();

    void neverAskAgainCallback();
}
