/*
 * Result callback: onSuccess receives parsed data, onFailed a code and message.
 */
package com.garvabex.widget.http;

public interface RequestCallBack<T> {
    void onSuccess(T data);
    void onFailed(int errorCode, String errorMsg);
}
