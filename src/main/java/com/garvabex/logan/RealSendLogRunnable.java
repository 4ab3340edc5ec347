/*
 * Uploads one Logan log file to a collection server as a single multipart/form-data POST and
 * reports the outcome through an optional LoganCallback. sendLog picks the endpoint from the
 * HtLogan configuration, takes the file's date from its name, builds the request headers, posts
 * the file and hands the response bytes to a JSON parser that decides success. The date is held in
 * a field between getFileDate and getActionHeader, so the order of calls inside sendLog matters.
 * Every network, file or parse failure is turned into a callback message, not thrown to the
 * caller.
 */
package com.garvabex.logan;

import android.text.TextUtils;
import android.util.Log;

import com.dianping.logan.SendLogRunnable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class RealSendLogRunnable extends SendLogRunnable {

    /**
     * Filled only by getFileDate; getActionHeader reads it for both the file-date and signature
     * headers, so it must be set before the headers are built.
     */
    private String fileDateLong ;//文件的日期时间戳
    private static final String CLIENT_ANDROID = "android";

    private String mUploadLogUrl ;

    /**
     * While this is null, progress, success and failure all go unreported; set it through the
     * setter before sendLog runs.
     */
    private LoganCallback mLoganCallback = null;

     /**
      * Created once per instance and used both in the Content-Type header and in the body
      * delimiters, so the two always match.
      */
     String BOUNDARY = UUID.randomUUID().toString();//边界标识
     String PREFIX = "--";
     String LINEND = "\r\n";
    String MULTIPART_FROM_DATA = "multipart/form-data";
     String CHARSET = "UTF-8";

    public RealSendLogRunnable() {
    }

    @Override
    public void sendLog(File file) {
        // An empty configured URL falls back to a built-in test or production endpoint chosen by
        // the debug flag; any non-empty configured URL is used as given.
        if(TextUtils.isEmpty(HtLogan.INSTANCE.getHtLoganConfig().upLoadUrl)) {
        if(HtLogan.INSTANCE.getHtLoganConfig().isDebug){
            mUploadLogUrl = "https://api-test.logan-upload.example/htlogan-server/logan/mobile";
        }else{
            //正式
            mUploadLogUrl = "https://api.logan-upload.example/htlogan-server/logan/mobile";
        }
        } else {
            mUploadLogUrl = HtLogan.INSTANCE.getHtLoganConfig().upLoadUrl;
        }
        //设置临时参数
        getFileDate(file);
        // getFileDate has just run because the headers built inside this call need fileDateLong.
        doSendFileByAction(file);
        // The base class's finish is reached whether the upload succeeded or failed, since the
        // boolean result is ignored.
        finish();
        // Only names containing ".copy" are removed, and this happens after every attempt, failed
        // ones included; other log files stay on disk.
        if(file.getName().contains(".copy")){
            file.delete();
        }
    }

    public void getFileDate(File file) {
       String fileName = file.getName();
       // Drops the ".copy" that today's log carries: "1600000000000.copy" becomes
       // "1600000000000". Earlier days' logs have the plain date as their name.
       fileDateLong = fileName.endsWith(".copy") ? fileName.substring(0, fileName.length() - 5) : fileName;
    }


    /**
     * Carries the configured identity values plus the file date; the thread header holds the name
     * of whichever thread runs the upload.
     */
    private HashMap<String, String> getActionHeader() {
        HashMap<String, String> header = new HashMap<>();
        header.put("connection", "Keep-Alive");
        header.put("Content-Type", MULTIPART_FROM_DATA);
        header.put("client", CLIENT_ANDROID);
        header.put("app-id",  HtLogan.INSTANCE.getHtLoganConfig().appId);
        header.put("device-id", HtLogan.INSTANCE.getHtLoganConfig().deviceId);
        header.put("union-id", HtLogan.INSTANCE.getHtLoganConfig().userId);
        header.put("file-date", fileDateLong);
        header.put("thread", Thread.currentThread().getName());
        header.put("build-version", "1.2.4");
        header.put("app-version", HtLogan.INSTANCE.getHtLoganConfig().appVersion);
        header.put("custom-info", HtLogan.INSTANCE.getHtLoganConfig().customInfo);
        // A plain concatenation, so device id "abc" and date "1600000000000" give
        // "abc1600000000000".
        header.put("signature", HtLogan.INSTANCE.getHtLoganConfig().deviceId + fileDateLong);
        return header;
    }

    private boolean doSendFileByAction(File file) {
        boolean isSendLogSuccess = false;
        try {
            byte[] data = doPostRequest(mUploadLogUrl, file,getActionHeader());
            // A null result (non-200 reply or any caught exception) makes the handler return false
            // without a second callback, so each failure is reported once.
            isSendLogSuccess = handleSendLogBackData(data);
        } catch (JSONException e) {
            // Json 异常
            if (null != mLoganCallback) {
                mLoganCallback.failed("数据异常，日志上传失败");
            }
        }
        return isSendLogSuccess;
    }

    /**
     * doPostRequest </br>
     *
     * @param url 请求地址
     * @param file 真实需要传输的文件
     * @param param 参数
     * @return byte[]
     */
    private byte[] doPostRequest(String url, File file, Map<String, String> param) {
        // 60 000 ms, used for both the connect and the read timeout.
        final int TIME_OUT = 1 * 60 * 1000; // 超时时间
        long total = 0;
        HttpURLConnection conn = null;
        final String PREFIX = "--";
        final String LINE_END = "\r\n";
        final String CONTENT_TYPE = "multipart/form-data"; //内容类型
        ByteArrayOutputStream byteArrayOutputStream = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        FileInputStream fileInputStream = null;//文件数据输入流
        byte tmpBytes[] = new byte[2 * 1024];
        long contentLength = 0;
        byte[] readBytes = null;
        try {
            contentLength = file.length();
            fileInputStream = new FileInputStream(file);
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn instanceof HttpsURLConnection){
                //设置主机名校验器
                ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // Every hostname check goes to the platform's default verifier, so results
                        // match a connection with no custom verifier.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
            }
            StringBuilder stringBuilder = new StringBuilder();
            // set headers
            for (Map.Entry<String, String> headerLine : param.entrySet()) {
                conn.addRequestProperty(headerLine.getKey(), headerLine.getValue());
                if(HtLogan.INSTANCE.getHtLoganConfig().isDebug){
                    stringBuilder.append(headerLine.getKey()).append(":").append(headerLine.getValue())
                            .append(",");
                }
            }
            // Header names and values are only assembled and logged when the debug flag is on.
            if(HtLogan.INSTANCE.getHtLoganConfig().isDebug) {
                Log.e("Logan", "logan>>>>http:doPostRequest url:" + url + ",\nparam:" + stringBuilder.toString());
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Charsert", "UTF-8");
            // Set after the header map, this replaces the map's plain multipart Content-Type with
            // one that carries the boundary the body uses.
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
            conn.setReadTimeout(TIME_OUT);
            conn.setConnectTimeout(TIME_OUT);
            conn.setDoInput(true); //允许输入流
            conn.setDoOutput(true); //允许输出流
            outputStream = conn.getOutputStream(); //获取输出流
            // Part header: opening delimiter, a form field named "file", an octet-stream type,
            // then the blank line that must come before the raw bytes.
            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX);
            sb.append(BOUNDARY);
            sb.append(LINE_END);
            sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"file\"" + LINE_END);
            sb.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINE_END);
            sb.append(LINE_END);
            outputStream.write(sb.toString().getBytes());
            int read;
            // Copies in 2 KB chunks; for an 8192-byte file the first chunk reports 100 × 2048 /
            // 8192 = 25. An empty file skips the loop, so progress is never reported.
            while ((read = fileInputStream.read(tmpBytes)) != -1) {
                outputStream.write(tmpBytes, 0, read);
                if (null != mLoganCallback) {
                    total += read; //总的读取字节数
                    mLoganCallback.progress((int) (100L * total / contentLength));
                }
            }
            // The CRLF ends the file part, and the boundary with two trailing dashes marks the end
            // of the whole body.
            outputStream.write(LINEND.getBytes());
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
            outputStream.write(end_data);
            outputStream.flush();
            // Only a 200 status reads the body; any other code reports a server error and leaves
            // readBytes null.
            if (conn.getResponseCode() == 200) {
                //读取返回数据
                byteArrayOutputStream = new ByteArrayOutputStream();
                // The reply is buffered in full, reusing the upload chunk array, before it is
                // parsed.
                inputStream = conn.getInputStream();
                //将inputStream写入byteArrayOutputStream
                while ((read = inputStream.read(tmpBytes)) != -1) {
                    byteArrayOutputStream.write(tmpBytes, 0, read);
                }
                readBytes = byteArrayOutputStream.toByteArray();
            } else {
                if (null != mLoganCallback) {
                    mLoganCallback.failed("服务器异常，日志上传失败");
                }
            }
        } catch (FileNotFoundException e) {
            // 文件读取失败
            if (null != mLoganCallback) {
                mLoganCallback.failed("数据异常，日志上传失败");
            }
        } catch (UnknownHostException e) {
            // DNS 解析异常
            if (null != mLoganCallback) {
                mLoganCallback.failed("服务器异常，日志上传失败");
            }
        } catch (ConnectException e) {
            // 网络连接异常
            if (null != mLoganCallback) {
                mLoganCallback.failed("网络异常，日志上传失败");
            }
        } catch (SocketException e) {
            // socket 异常
            if (null != mLoganCallback) {
                mLoganCallback.failed("网络异常，日志上传失败");
            }
        } catch (SocketTimeoutException e) {
            // 访问超时
            if (null != mLoganCallback) {
                mLoganCallback.failed("网络异常，日志上传失败");
            }
        } catch (IOException e) {
            //异常 IOException
            if (null != mLoganCallback) {
                mLoganCallback.failed("网络异常，日志上传失败");
            }
        } catch (Exception e) {
            if (null != mLoganCallback) {
                mLoganCallback.failed("数据异常，日志上传失败");
            }
            //异常 Exception
        } finally {
            // Each resource is closed on its own so a failed close does not stop the rest; the
            // connection is closed last.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Null on a non-200 reply and on every caught exception.
        return readBytes;
    }

    /**
     * 处理服务器返回的数据
     */
    private boolean handleSendLogBackData(byte[] data) throws JSONException {
        // Null data or an empty body returns false with no callback, because the failure, if any,
        // was already reported upstream.
        if (data != null) {
            String dataString = new String(data);
            if (!TextUtils.isEmpty(dataString)) {
                JSONObject jsonObject = new JSONObject(dataString);
                //服务器回传数据
                int code = jsonObject.getInt("code");
                Object msg = jsonObject.get("message");
                // Only code 0 counts as success; any other code passes the server's message text
                // to the failure callback.
                if (code == 0) {
                    if (null != mLoganCallback) {
                        mLoganCallback.success();
                    }
                    return true;
                } else {
                    if (null != mLoganCallback) {
                        mLoganCallback.failed(msg.toString());
                    }
                }
            }
        }
        return false;
    }

    /**
     * Replaces any earlier callback; passing null silences all later reports.
     */
    public void setmLoganCallback(LoganCallback mLoganCallback) {
        this.mLoganCallback = mLoganCallback;
    }
}
