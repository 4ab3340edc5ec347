/*
 * Sends one upload request's file or bytes to the COS bucket picked for its scene, as a single PUT
 * on the shared OkHttp client. The key id, secret, token and expiry are looked up per bucket in
 * the upload preferences, and an expired set ends the request with -2 before any network call. The
 * body streams the source while reporting progress, and sign supplies the Authorization signature.
 * The call ends with uploadSusscess, or with uploadError carrying -1 for a transport failure, or
 * the HTTP status and response text otherwise.
 */
package com.tencent.oss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garvabex.upload.UploadRequest;
import com.garvabex.upload.UploadSharedPreferences;
import com.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Uploads a request to Tencent COS with the temporary credentials stored for its scene: a PUT of
 * the object, signed as COS documents its request signature (HMAC-SHA1 over the method, path and
 * host header). It sets the request's URL and always answers on another thread, after the caller
 * has set its observer.
 */
public class TencentOss {
    private static final String HOST = ".cos.ap-guangzhou.myqcloud.com";
    /**
     * One client for every instance, so all uploads share its connection pool and dispatcher
     * threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final Context context;

    public TencentOss(Context context) {
        this.context = context;
    }

    public void uploadFile(UploadRequest request) {
        UploadSharedPreferences prefs = UploadSharedPreferences.getInstance();
        String bucket = prefs.getTxBucketByScene(context, request.getSceneId());
        String secretId = prefs.getTxAccessKeyId(context, bucket);
        String secretKey = prefs.getTxAccessKeySecret(context, bucket);
        String token = prefs.getTxToken(context, bucket);
        // The expiry is compared with System.currentTimeMillis, so it must be stored in epoch
        // milliseconds; the error is posted to the main looper rather than given on the caller's
        // thread.
        if (prefs.getTxExpirationTime(context, bucket) < System.currentTimeMillis()) {
            new Handler(Looper.getMainLooper()).post(() -> request.uploadError(-2, "tencent credentials expired"));
            return;
        }
        String key = request.getRemoteFilePath();
        String host = bucket + HOST;
        String url = "https://" + host + "/" + key;
        // Set before the upload starts, so the request carries the object URL even when the PUT
        // later fails.
        request.setCdnUrl(url);
        long now = System.currentTimeMillis() / 1000;
        // Seconds since the epoch paired with ten minutes later, e.g. now 1000 gives "1000;1600";
        // the same window serves as both sign time and key time.
        String keyTime = now + ";" + (now + 600);
        // Either the file or the data must be set; the length is taken once here and declared as
        // the body's Content-Length.
        long length = request.getFile() != null ? request.getFile().length() : request.getData().length;
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public long contentLength() {
                return length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Each call opens a new stream from the first byte, so the body can be written
                // again without reusing a consumed stream; progress is reported on the writing
                // thread after every chunk of up to 8192 bytes.
                try (InputStream in = request.getFile() != null ? new FileInputStream(request.getFile()) : new ByteArrayInputStream(request.getData())) {
                    byte[] buffer = new byte[8192];
                    long sent = 0;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        sink.write(buffer, 0, n);
                        sent += n;
                        request.changeProgress(sent, length);
                    }
                }
            }
        };
        Request put = new Request.Builder().url(url).put(body)
                .header("Authorization", "q-sign-algorithm=sha1&q-ak=" + secretId + "&q-sign-time=" + keyTime + "&q-key-time=" + keyTime
                        + "&q-header-list=host&q-url-param-list=&q-signature=" + sign(secretKey, keyTime, key, host))
                .header("x-cos-security-token", token)
                .build();
        client.newCall(put).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                request.uploadError(-1, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body text is read before close releases the response; the status code stays
                // readable afterwards.
                String message = response.body() != null ? response.body().string() : "";
                response.close();
                if (response.isSuccessful()) {
                    request.uploadSusscess();
                } else {
                    request.uploadError(response.code(), message);
                }
            }
        });
    }

    /** The signature of a PUT of the key, with only the host header signed and no parameters. */
    private static String sign(String secretKey, String keyTime, String key, String host) {
        try {
            // Method in lower case, the path, an empty parameter line and host as the only signed
            // header, each line ending in a newline; e.g. bucket b gives
            // host=b.cos.ap-guangzhou.myqcloud.com unchanged, since URLEncoder leaves letters,
            // digits, dots and hyphens alone.
            String httpString = "put\n/" + key + "\n\nhost=" + URLEncoder.encode(host.toLowerCase(Locale.ROOT), "UTF-8") + "\n";
            String stringToSign = "sha1\n" + keyTime + "\n" + FileUtil.hex(MessageDigest.getInstance("SHA-1").digest(httpString.getBytes(StandardCharsets.UTF_8))) + "\n";
            // The sign key is the hex HMAC of the key time under the secret, and the signature is
            // the HMAC of stringToSign under that hex text; each is 40 hex characters.
            return hmacSha1(hmacSha1(secretKey, keyTime), stringToSign);
        } catch (Exception e) {
            return "";
        }
    }

    /** Lower-case hex of HMAC-SHA1 of the text with the key. */
    private static String hmacSha1(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return FileUtil.hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

}
