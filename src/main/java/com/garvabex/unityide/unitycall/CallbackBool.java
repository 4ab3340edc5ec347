/*
 * Callback through which Java reports a plain success or failure to Unity.
 */
package com.garvabex.unityide.unitycall;

/**
 * Implemented by Unity (AndroidJavaProxy) to receive a result.
 */
public interface CallbackBool {
    void CallFuncBool(boolean ok);
}
