/*
 * Runs RealSendLogRunnable directly on the test thread against StandInServer and checks the
 * callback events, the bytes and headers the server received, and that the log file is deleted
 * after success. Both tests set fields on the HtLogan.INSTANCE config, which outlives each test,
 * so each sets the device id it needs.
 */
package com.garvabex.logan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RealSendLogRunnableTest {
    /**
     * The started server, whose logUploads list records each received upload in order.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    /**
     * Returns the callback events in order; they are read right after run() returns on this
     * thread, so the tests rely on it reporting before returning.
     */
    private static List<String> send(File file) {
        List<String> events = new ArrayList<>();
        RealSendLogRunnable runnable = new RealSendLogRunnable();
        runnable.setmLoganCallback(new LoganCallback() {
            @Override
            public void progress(int percent) {
                events.add("progress " + percent);
            }

            @Override
            public void failed(String msg) {
                events.add("failed " + msg);
            }

            @Override
            public void success() {
                events.add("success");
            }
        });
        runnable.setSendLogFile(file);
        runnable.run();
        return events;
    }

    @Test
    public void uploadsTheLogFileToTheLoganServer() throws Exception {
        HtLogan.HtLoganConfig config = HtLogan.INSTANCE.getHtLoganConfig();
        config.deviceId = "device-1";
        config.appId = "app-1";
        File dir = Files.createTempDirectory("logan").toFile();
        // The name without ".copy" becomes file-date, 1700000000000 here, and signature is the
        // device id followed by it: "device-1" + "1700000000000".
        File log = new File(dir, "1700000000000.copy");
        byte[] content = "line one\nline two\n".getBytes();
        Files.write(log.toPath(), content);

        List<String> events = send(log);
        assertEquals("progress 100", events.get(0));
        assertEquals("success", events.get(events.size() - 1));
        assertFalse(log.exists());
        StandInServer.LogUpload upload = server.logUploads.get(server.logUploads.size() - 1);
        assertArrayEquals(content, upload.file());
        assertEquals("1700000000000", upload.headers().get("file-date"));
        assertEquals("app-1", upload.headers().get("app-id"));
        assertEquals("device-11700000000000", upload.headers().get("signature"));

        // A name without the .copy suffix is sent whole as the file date.
        File earlier = new File(dir, "1600000000000");
        Files.write(earlier.toPath(), content);
        send(earlier);
        assertEquals("1600000000000", server.logUploads.get(server.logUploads.size() - 1).headers().get("file-date"));
    }

    @Test
    public void anAnswerOtherThanCodeZeroFails() throws Exception {
        // An empty device id makes the server refuse the upload, and its message reaches failed().
        HtLogan.INSTANCE.getHtLoganConfig().deviceId = "";
        File log = File.createTempFile("170", ".copy");
        Files.write(log.toPath(), new byte[]{1});
        List<String> events = send(log);
        assertEquals("failed device-id missing", events.get(events.size() - 1));
    }
}
