/*
 * Adapts OkHttp's Callback into two abstract hooks, one for text bodies and one for errors.
 */
package com.garvabex.upload;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

/**
 * An OkHttp callback that hands on the body of a successful answer as text; an error status or a
 * failed call go to onError (the status, or -1). Runs on OkHttp's thread.
 */
abstract class StringCallback implements Callback {

    abstract void onSuccess(String responseBody, Headers headers);

    abstract void onError(int errorCode, String message);

    @Override
    public void onFailure(Call call, IOException e) {
        // String.valueOf keeps the message non-null: an exception without a message gives "null".
        onError(-1, String.valueOf(e.getMessage()));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            if (response.isSuccessful() && response.body() != null) {
                // string() reads the whole body into memory before onSuccess runs.
                onSuccess(response.body().string(), response.headers());
            } else {
                // A success status with no body also lands here, with that status code.
                onError(response.code(), response.message());
            }
        } finally {
            // Closing in finally releases the response whichever hook ran, even if that hook
            // threw.
            response.close();
        }
    }
}
