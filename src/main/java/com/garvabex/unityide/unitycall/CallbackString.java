/*
 * Callback carrying a success flag and a string to Unity.
 */
package com.garvabex.unityide.unitycall;

/**
 * Implemented by Unity (AndroidJavaProxy) to receive a result.
 */
public interface CallbackString {
    void CallFuncString(boolean ok, String s);
}
