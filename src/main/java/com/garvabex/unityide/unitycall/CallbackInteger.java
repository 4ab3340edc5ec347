/*
 * Callback carrying a success flag and a 64-bit integer value to Unity.
 */
package com.garvabex.unityide.unitycall;

/**
 * Implemented by Unity (AndroidJavaProxy) to receive a result.
 */
public interface CallbackInteger {
    void CallFuncInteger(boolean ok, long value);
}
