/*
 * Callback carrying a success flag and any object, such as a String[] of paths, to Unity.
 */
package com.garvabex.unityide.unitycall;

/**
 * Implemented by Unity (AndroidJavaProxy) to receive a result.
 */
public interface CallbackObject {
    void CallFuncObject(boolean ok, Object data);
}
