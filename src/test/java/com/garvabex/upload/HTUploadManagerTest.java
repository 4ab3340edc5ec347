/*
 * Runs HTUploadManager uploads against one StandInServer shared by all tests, which records token
 * requests and can mark hosts as down. Each test gets a newly initialised manager and listens two
 * ways: a Listener per upload for progress and the final result, and a data-track listener that
 * logs each attempt as type, step and result. Waiting polls while idling the main looper, so work
 * queued there keeps running. The tests follow route order, fallback, retry rounds, token refresh
 * and stored credentials.
 */
package com.garvabex.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HTUploadManagerTest {
    private static final String SCENE = "AndroidPad_OnlineClass";
    /**
     * Started once for the class, so hosts marked down and requests recorded carry across tests
     * unless cleared.
     */
    private static StandInServer server;
    /**
     * CopyOnWriteArrayList lets listener calls from other threads append while the test thread
     * reads.
     */
    private final List<String> tracks = new CopyOnWriteArrayList<>();
    private Context context;
    private HTUploadManager manager;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // a new manager for each test's main looper (its token handler is bound to the looper's queue)
        Field instance = HTUploadManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // Setting the static field to null makes getInstance build a new manager just below.
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        manager = HTUploadManager.getInstance();
        // as NativeHelper sets it up
        manager.init(new UploadConfig.Builder("", "").setDebug(false).setToken("xxxx").setSceneId(SCENE).build(), context);
        // A track line reads type, step, result, as in "file_upload_result retry0-aliyunCDN
        // success".
        manager.setDataTrackListener((type, map) -> tracks.add(type + " " + map.get("step") + " " + map.get("result")));
    }

    @After
    public void tearDown() {
        // Only downHosts is reset; tokenRequests keeps growing, so tests count from a size taken
        // before they act.
        server.downHosts.clear();
    }

    /** Records the listener's calls; result completes with "success <url>" or "error <code> <msg>". */
    private static class Listener implements FileUploadListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Completes on the first onSuccess or onError; a later call finds it done and changes
         * nothing.
         */
        final CompletableFuture<String> result = new CompletableFuture<>();

        @Override
        public void onBegin(String tag) {
            events.add("begin " + tag);
        }

        @Override
        public void onProgress(String tag, long current, long total) {
            events.add("progress " + current + "/" + total);
        }

        @Override
        public void onSuccess(String tag, String url) {
            result.complete("success " + url);
        }

        @Override
        public void onError(String tag, int code, String msg) {
            result.complete("error " + code + " " + msg);
        }

        @Override
        public Map<String, ?> customTrackParams() {
            return null;
        }
    }

    private static void await(BooleanSupplier done) throws Exception {
        // The condition is checked before each round, so a result already in costs no idle.
        // Otherwise each 20 ms round runs the main looper's due work, until 30 seconds of wall
        // time have passed.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new TimeoutException();
            }
        }
    }

    private static String result(Listener listener) throws Exception {
        await(listener.result::isDone);
        return listener.result.get(0, TimeUnit.SECONDS);
    }

    private File file(String name, byte[] content) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads back what is stored at a returned URL, so a test can compare it with the bytes
            // sent.
            return in.readAllBytes();
        }
    }

    @Test
    public void uploadsAnImageAndTriesTheRouteThatWorkedFirst() throws Exception {
        byte[] jpg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        Listener listener = new Listener();
        manager.upload(context, "msg-1", "im/images", file("a.jpg", jpg).getPath(), listener);
        String result = result(listener);
        assertTrue(result, result.startsWith("success https://cdn.upload.example/androidPad/im/images/"));
        assertEquals("begin msg-1", listener.events.get(0));
        // Progress reports 5/5 because the file holds five bytes.
        assertTrue(listener.events.contains("progress 5/5"));
        // substring(8) drops "success " (seven letters and a space), leaving the URL.
        assertArrayEquals(jpg, fetch(result.substring(8)));
        assertEquals(UploadState.ALI_CDN_UPLOAD, manager.getLastUploadSuccessState());
        assertTrue(tracks.toString(), tracks.contains("file_upload_result retry0-aliyunCDN success"));

        server.downHosts.add("cdn.upload.example");
        listener = new Listener();
        manager.upload(context, "msg-2", "im/images", file("b.jpg", jpg).getPath(), listener);
        assertTrue(result(listener).startsWith("success https://cdn.upload.example/"));
        // With the CDN host down the upload succeeds through ALI_ACCELERATE_UPLOAD, yet the
        // returned URL still uses the CDN host.
        assertEquals(UploadState.ALI_ACCELERATE_UPLOAD, manager.getLastUploadSuccessState());
        tracks.clear();
        listener = new Listener();
        manager.upload(context, "msg-3", "im/images", file("c.jpg", jpg).getPath(), listener);
        assertTrue(result(listener).startsWith("success"));
        // The first track of the next upload names the aliyunOSS step, so the route that last
        // succeeded is tried first, not the CDN one that is down.
        assertTrue(tracks.toString(), tracks.get(0).equals("file_upload_result retry0-aliyunOSS success"));
    }

    @Test
    public void uploadsBytesWithASuffixAndAFileWithAScene() throws Exception {
        Listener listener = new Listener();
        // An empty folder lands under androidPad/image/, and the suffix "png" becomes the ".png"
        // ending.
        manager.upload(context, "bytes", "", new byte[]{7, 8, 9}, "png", listener);
        String result = result(listener);
        assertTrue(result, result.startsWith("success https://cdn.upload.example/androidPad/image/") && result.endsWith(".png"));
        assertArrayEquals(new byte[]{7, 8, 9}, fetch(result.substring(8)));

        int before = server.tokenRequests.size();
        listener = new Listener();
        // This overload takes the File itself plus a scene id, and that scene gets its own token
        // request.
        manager.upload(context, "voice", "im/audio", file("v.mp4", new byte[]{1}), "AndroidPad_Homework", listener);
        assertTrue(result(listener).startsWith("success"));
        // skip(before) looks only at requests made since this upload began; a request line ends
        // with its Authorization value.
        await(() -> server.tokenRequests.stream().skip(before).anyMatch(r -> r.contains("sceneId=AndroidPad_Homework") && r.endsWith("Authorization=xxxx")));
        // Credentials for this scene are stored under their own bucket name.
        await(() -> !UploadSharedPreferences.getInstance().getAliyunAccessKeyId(context, "ali-androidpad-homework").isEmpty());
    }

    @Test
    public void fallsBackToAccelerateThenTencentAndFailsAfterThreeRounds() throws Exception {
        server.downHosts.add("cdn.upload.example");
        // With the CDN and accelerate hosts down, the upload falls through to TX_UPLOAD and its
        // URL uses that host.
        server.downHosts.add("ali-class.oss-accelerate.aliyuncs.com");
        Listener listener = new Listener();
        manager.upload(context, "tx", "im/images", file("t.jpg", new byte[]{4, 2}).getPath(), listener);
        String result = result(listener);
        assertTrue(result, result.startsWith("success https://tx-class.cos.ap-guangzhou.myqcloud.com/androidPad/im/images/"));
        assertArrayEquals(new byte[]{4, 2}, fetch(result.substring(8)));
        assertEquals(UploadState.TX_UPLOAD, manager.getLastUploadSuccessState());

        // a request signed with another secret is refused
        UploadSharedPreferences prefs = UploadSharedPreferences.getInstance();
        // Keeps the stored key id and token but replaces the secret, so the next request is signed
        // with a secret the server does not match.
        prefs.putTxInfo(context, "tx-class", prefs.getTxAccessKeyId(context, "tx-class"), "not-the-secret", prefs.getTxToken(context, "tx-class"), 3600);
        listener = new Listener();
        manager.upload(context, "forged", "im/images", file("w.jpg", new byte[]{1}).getPath(), listener);
        result = result(listener);
        // The refusal reaches the listener as an error with code 403 and a message naming the
        // signature.
        assertTrue(result, result.startsWith("error 403") && result.contains("signature"));

        server.downHosts.add("tx-class.cos.ap-guangzhou.myqcloud.com");
        tracks.clear();
        listener = new Listener();
        manager.upload(context, "none", "im/images", file("n.jpg", new byte[]{1}).getPath(), listener);
        assertTrue(result(listener).startsWith("error 503"));
        // Steps are named retry<round>-<route>. Tracks were cleared just before, and round-2
        // failures for all three routes show three full rounds before the 503 error.
        for (String step : new String[]{"retry0-tencentOSS", "retry2-aliyunCDN", "retry2-aliyunOSS", "retry2-tencentOSS"}) {
            assertTrue(tracks.toString(), tracks.contains("file_upload_result " + step + " fail"));
        }
    }

    @Test
    public void anExpiredTokenIsRefreshedOnce() throws Exception {
        Listener listener = new Listener();
        manager.upload(context, "first", "im/images", file("f.jpg", new byte[]{1}).getPath(), listener);
        assertTrue(result(listener).startsWith("success"));
        server.expireCredentials();
        int before = server.tokenRequests.size();
        listener = new Listener();
        manager.upload(context, "again", "im/images", file("g.jpg", new byte[]{2}).getPath(), listener);
        assertTrue(result(listener).startsWith("success https://cdn.upload.example/"));
        // After the credentials expire, the first CDN attempt fails and exactly one new token is
        // fetched; the upload then succeeds on the CDN route.
        assertEquals(before + 1, server.tokenRequests.size());
        assertTrue(tracks.toString(), tracks.contains("file_upload_result retry0-aliyunCDN fail"));
    }

    @Test
    public void customUploadGoesToItsFixedPlace() throws Exception {
        Listener listener = new Listener();
        manager.upload(context, "first", "im/images", file("f.jpg", new byte[]{1}).getPath(), listener);
        result(listener);
        listener = new Listener();
        manager.customUpload(context, "key-1", "folder", file("c.jpg", new byte[]{5, 5}).getPath(), listener);
        // A custom upload uses the given key as the file name under the given folder, with no
        // generated part, so the URL is known in advance.
        assertEquals("success https://cdn.upload.example/androidPad/folder/key-1", result(listener));
        assertArrayEquals(new byte[]{5, 5}, fetch("https://cdn.upload.example/androidPad/folder/key-1"));
    }

    @Test
    public void updateUserIdFetchesAndStoresTokensPerBucketAndScene() throws Exception {
        int before = server.tokenRequests.size();
        manager.updateUserId("42");
        await(() -> !UploadSharedPreferences.getInstance().getTxAccessKeyId(context, "tx-class").isEmpty());
        // The token request carries the user id and the configured scene as a query, followed by
        // the Authorization value.
        assertEquals("userId=42&sceneId=" + SCENE + " Authorization=xxxx", server.tokenRequests.get(before));
        UploadSharedPreferences prefs = UploadSharedPreferences.getInstance();
        assertEquals("ali-class", prefs.getAliBucketByScene(context, SCENE));
        assertEquals("tx-class", prefs.getTxBucketByScene(context, SCENE));
        // Each scene maps to one bucket per route, and the key ids are stored per bucket.
        assertTrue(prefs.getAliyunAccessKeyId(context, "ali-class").startsWith("STS."));
        assertTrue(prefs.getTxAccessKeyId(context, "tx-class").startsWith("AKID"));
        // tokens are kept on the wall clock, which a reboot does not reset
        assertTrue(prefs.getAliyunExpirationTime(context, "ali-class") > System.currentTimeMillis());
    }

    @Test
    public void aFailedTokenRequestIsMadeAgainAMinuteLater() throws Exception {
        server.downHosts.add("api.vendor.example");
        int before = server.tokenRequests.size();
        manager.updateUserId("42");
        // The request is logged by the server even while the token host is down, and it fails.
        await(() -> server.tokenRequests.size() > before);
        server.downHosts.clear();
        await(() -> {
            // Each polling round moves the main looper's clock on by a minute, which runs the
            // delayed retry; the check then looks for the stored key id.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            return !UploadSharedPreferences.getInstance().getTxAccessKeyId(context, "tx-class").isEmpty();
        });
        // Exactly two requests: the failed one and a single retry.
        assertEquals(before + 2, server.tokenRequests.size());
    }
}
