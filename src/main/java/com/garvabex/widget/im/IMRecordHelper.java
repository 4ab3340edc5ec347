/*
 * Singleton that records microphone audio as AAC in an MPEG-4 file with MediaRecorder, and tells
 * each registered OnRecordCallback when recording starts, with the file path, and when it
 * finishes, with the length in milliseconds. startRecord opens a recording and stopRecord closes
 * it; stopRecord does nothing when no recorder is active. A failed start or a stop with nothing
 * captured reports length 0. validateMicAvailability is a static microphone probe that runs only
 * on platform versions below N.
 */
package com.garvabex.widget.im;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class IMRecordHelper {
    /**
     * volatile so the double-checked locking in getHelper never sees a half-built instance.
     */
    private static volatile IMRecordHelper helper;
    private MediaRecorder mediaRecorder;
    private String filePath;
    /**
     * Time in milliseconds when the output file was set, which stopRecord subtracts from the
     * current time.
     */
    private long recordTime;

    private IMRecordHelper() {
    }

    public static IMRecordHelper getHelper() {
        if (helper == null) {
            synchronized (IMRecordHelper.class) {
                if (helper == null) {
                    helper = new IMRecordHelper();
                }
            }
        }
        return helper;
    }

    /**
     * Callbacks are called in insertion order; add does not check for duplicates, so a callback
     * added twice is called twice.
     */
    private List<OnRecordCallback> list = new ArrayList<>();

    /**
     * 设置路径
     *
     * @param filePath 文件存放路径 为""则使用缓存路径
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * 开始录制
     */
    public void startRecord(Context context, String saveFileName) {
        try {
            // A recorder still running is stopped and released first. stop throws if nothing was
            // recorded; the error is ignored and the recorder released all the same.
            if (mediaRecorder != null) {
                try {
                    //可能: RuntimeException
                    mediaRecorder.stop();
                } catch (Exception e) {
                }
                mediaRecorder.release();
                mediaRecorder = null;
            }
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            //设置存储路径
            if (TextUtils.isEmpty(filePath)) {
                // Once filled with the cache default, filePath keeps that value for later
                // recordings.
                filePath = context.getApplicationContext().getCacheDir().getPath() + "/im";
            }
            File fileDir = new File(filePath);
            if (!fileDir.exists()) {
                // mkdir creates only the last directory level, and its result is not checked.
                fileDir.mkdir();
            }
            String fileName;
            if (TextUtils.isEmpty(saveFileName)) {
                // Without a given name, the file is named from the current time in milliseconds.
                fileName = "im_" + System.currentTimeMillis() + ".mp4";
            } else {
                fileName = saveFileName;
            }
            File mAudioFile = new File(fileDir, fileName);
            String mAudioFilePath = mAudioFile.getAbsolutePath();
            // Taken before prepare and start, so the reported length includes setup time.
            recordTime = System.currentTimeMillis();
            mediaRecorder.setOutputFile(mAudioFilePath);
            //录音准备
            mediaRecorder.prepare();
            //开始录音
            mediaRecorder.start();
            //开始回调
            for (OnRecordCallback callback : list) {
                if (callback != null) {
                    callback.onRecordStart(mAudioFilePath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A recorder that failed to prepare or start is released, and callers hear a
            // recording of length 0, too short to send.
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            notifyRecordFinish(0);
        }
    }

    public void stopRecord() {
        if (mediaRecorder != null) {
            // Example: recordTime 10,000 and now 13,500 gives 3500 ms.
            int recordTimeLen = (int) (System.currentTimeMillis() - recordTime);
            try {
                //可能：RuntimeException
                mediaRecorder.stop();
            } catch (Exception e) {
                // Nothing was captured: reported as length 0, too short to send.
                e.printStackTrace();
                recordTimeLen = 0;
            }
            mediaRecorder.release();
            mediaRecorder = null;
            //停止回调
            notifyRecordFinish(recordTimeLen);
        }
    }

    private void notifyRecordFinish(int recordTimeLen) {
        for (OnRecordCallback callback : list) {
            if (callback != null) {
                callback.onRecordFinish(recordTimeLen);
            }
        }
    }


    public static boolean validateMicAvailability(Context context) {
        // From version N on the probe is skipped and the microphone is reported available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return true;
        }
        //指定录音机配置
        AudioRecord mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_DEFAULT, 44100);
        try {
            boolean available;
            try {
                //开始录音
                mAudioRecord.startRecording();
                // Available only if the recorder reports the recording state right after starting.
                available = mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            } catch (Exception e) {
                // The finally block still releases the probe recorder on this early return.
                return false;
            }
            try {
                mAudioRecord.stop();
            } catch (Exception e) {
                // 停止失败不影响检测结果
            }
            return available;
        } finally {
            mAudioRecord.release();
        }
    }

    public void addOnRecordCallback(OnRecordCallback recordCallback) {
        if (recordCallback == null) {
            return;
        }
        list.add(recordCallback);
    }

    public void removeOnRecordCallback(OnRecordCallback recordCallback) {
        if (recordCallback == null) {
            return;
        }
        // Removes the first matching entry, so a callback added twice stays registered once.
        list.remove(recordCallback);
    }

    public interface OnRecordCallback {
        void onRecordStart(String filePath);

        void onRecordFinish(int time);
    }
}
