/*
 * Names each step of the upload flow, namely each upload route and the token request, each with
 * its failure, plus the two final outcomes.
 */
package com.garvabex.upload;

/**
 * States of the upload state machine. The names are stored (the last route that worked), so they
 * must not change.
 */
public enum UploadState {
    ALI_CDN_UPLOAD,
    Ali_CDN_UPLOAD_FAILED,
    ALI_ACCELERATE_UPLOAD,
    ALI_ACCELERATE_UPLOAD_FAILED,
    TX_UPLOAD,
    TX_UPLOAD_FAILED,
    ALI_TOKEN_REQUEST,
    ALI_TOKEN_REQUEST_FAILED,
    FINAL_RESULT_SUCCESS,
    FINAL_RESULT_FAILED
}
