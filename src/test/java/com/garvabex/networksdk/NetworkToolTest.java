/*
 * Posts JSON through NetworkTool to StandInServer and turns the asynchronous callback into one
 * string that each test compares. A token request with its Authorization header succeeds with the
 * server's body, one without it fails with 3401, and a refused port yields 2001 after another
 * address has been tried, as the tlog lines show.
 */
package com.garvabex.networksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvabex.networksdk.cb.APICallback;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkToolTest {
    private static final String TOKEN_URL = "https://im.example/im-business/v1/rtc/token";

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    /** Sends the request and waits for its answer: "ok:<body>" or "error:<code>". */
    private static String call(String url, Map<String, String> headers, String json) throws Exception {
        NetworkTool.init(RuntimeEnvironment.getApplication(), new java.util.ArrayList<>(List.of("https://im.example")));
        CompletableFuture<String> answer = new CompletableFuture<>();
        NetworkTool.asyncCall(new NTHttpRequest.Builder().setUrl(url).setHeaders(headers).setMethod("POST").setJsonBody(json).build(),
                new APICallback() {
                    @Override
                    public void onSuccess(String result) {
                        answer.complete("ok:" + result);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        answer.complete("error:" + code);
                    }
                });
        // Blocks until a callback completes the future or 20 seconds pass, when get throws
        // TimeoutException.
        return answer.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void postsJsonWithHeadersAndReturnsTheBody() throws Exception {
        String answer = call(TOKEN_URL, Map.of("Authorization", "user-token"),
                "{\"appName\":\"onlineclass\",\"userId\":7,\"channel\":\"c1\",\"authorization\":\"user-token\"}");
        // substring(3) strips the "ok:" prefix.
        JSONObject body = new JSONObject(answer.substring(3));
        assertEquals(0, body.getInt("errcode"));
        assertEquals(64, body.getJSONObject("data").getString("token").length());
    }

    @Test
    public void httpErrorStatusIs3000PlusStatus() throws Exception {
        // No Authorization header gets HTTP 401, which reaches onError as 3000 + 401 = 3401.
        assertEquals("error:3401", call(TOKEN_URL, new HashMap<>(), "{}"));
    }

    @Test
    public void refusedConnectionIsANetworkErrorAfterAnotherAddressIsTried() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        // Records tlog lines only; connection statistics are ignored.
        NetworkTool.setMetaStat(new IMetaStat() {
            @Override
            public void tlog(String level, String line) {
                log.add(line);
            }

            @Override
            public void trackConn(HashMap<String, Double> values, HashMap<String, String> labels) {
            }
        });
        assertEquals("error:2001", call("https://localhost:1/x", new HashMap<>(), "{}"));
        assertTrue(log.toString(), log.stream().anyMatch(line -> line.contains("apply SwitchIpStrategy")));
        assertTrue(log.toString(), log.stream().anyMatch(line -> line.contains("127.0.0.1") && line.contains(":0:0:0:0:0:0:1")));
        // setMetaStat is static, so the recorder is cleared to keep it out of later tests.
        NetworkTool.setMetaStat(null);
    }
}
