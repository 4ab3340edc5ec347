package com.dianping.logan;

import java.io.File;

/**
 * Stand-in for Logan's SendLogRunnable (the Logan library is not served here): run() hands the
 * log file given to it to sendLog, and finish() ends the send, so the file is not sent again.
 */
public abstract class SendLogRunnable implements Runnable {
    private File logFile;

    public abstract void sendLog(File logFile);

    public void setSendLogFile(File logFile) {
        this.logFile = logFile;
    }

    @Override
    public void run() {
        if (logFile != null) {
            sendLog(logFile);
        }
    }

    protected void finish() {
        logFile = null;
    }
}
