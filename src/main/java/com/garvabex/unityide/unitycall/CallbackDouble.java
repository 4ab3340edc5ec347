/*
 * Callback carrying a success flag and a progress value to Unity.
 */
package com.garvabex.unityide.unitycall;

/**
 * Implemented by Unity (AndroidJavaProxy) to receive a result.
 */
public interface CallbackDouble {
    void CallFuncDouble(boolean ok, double progress);
}
