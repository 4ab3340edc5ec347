/*
 * Static helpers for the chat widgets. They convert to and from JSON through one shared Gson
 * instance, read text assets, format timestamps and durations for display, and force URLs to
 * https. The parsing helpers return null instead of throwing on empty or malformed input, and
 * toJson returns an empty string for null. getTimeText builds on formatTime and getDayOfWeek to
 * choose a label by how far a message time lies from now.
 */
package com.garvabex.widget.im;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

// Tools类
public class IMUtils {
    /**
     * One Gson instance is reused by every JSON helper below.
     */
    private static final Gson gson = new Gson();

    /**
     * A null object gives an empty string rather than the JSON literal null.
     */
    public static String toJson(Object obj) {
        if(obj == null){
            return "";
        }
        return gson.toJson(obj);
    }

    /**
     * Returns null for null or empty input and for any exception thrown while parsing, so a
     * malformed string and an empty one give the same result.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        T ret;
        if(TextUtils.isEmpty(json)){
            return null;
        }
        try {
            ret = gson.fromJson(json, clazz);
        } catch (Exception e){
            ret = null;
            return ret;
        }
        return ret;
    }

    public static <T> ArrayList fromJsonList(String json,Class<T> clazz){
        if(TextUtils.isEmpty(json))
        {
            return null;
        }
        try {
            // TypeToken.getParameterized builds the type ArrayList<clazz> at runtime, so Gson
            // creates elements of clazz instead of generic maps. The declared return type stays a
            // raw ArrayList, and empty input or a parse failure gives null.
            Type type = TypeToken.getParameterized(ArrayList.class, clazz).getType();
            return gson.fromJson(json, type);
        }catch (Exception e){
            return null;
        }
    }





    /**
     * 读取txt/json等文件内容
     *
     * @param context  上下文
     * @param fileName assets下面的文件名
     */
    public static String readTextContent(Context context, String fileName) {
        InputStream is = null;
        BufferedReader bufferedReader = null;
        try {
            is = context.getAssets().open(fileName);
            StringBuilder buffer = new StringBuilder();
            String line = "";
            // InputStreamReader without a charset decodes the asset with the platform default
            // charset.
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            while ((line = bufferedReader.readLine()) != null) {
                // The CRLF separator goes before each line once text has been gathered, so the
                // result has no trailing line break. readLine strips the original endings, so LF
                // and CRLF files both come back joined with CRLF.
                if (!buffer.toString().isEmpty()) {
                    buffer.append("\r\n");
                }
                buffer.append(line);
            }
            return buffer.toString();

        } catch (IOException e) {
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached only when opening or reading the asset throws IOException; errors while closing
        // are ignored in every case.
        return "";
    }

    public static String formatTime(long timeMillis, String pattern) {
        /*yyyy：年
        MM：月
        dd：日
        HH：时(24小时制)
        hh：时(12小时制)
        mm：分
        ss：秒*/
        if (TextUtils.isEmpty(pattern)) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }
        // A new SimpleDateFormat is made on every call, using the default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(new Date(timeMillis));
    }

    public static String formatColonDuration(long timePosition) {
        int totalSeconds = (int) (timePosition / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        StringBuilder mFormatBuilder = new StringBuilder("");
        // Hours appear only when non-zero, padded to two digits, while minutes and seconds always
        // appear. 65000 ms gives "01:05", and 3725000 ms gives 3725 s, which is "01:02:05".
        if (hours > 9) {
            mFormatBuilder.append(hours).append(":");
        } else if (hours > 0) {
            mFormatBuilder.append("0").append(hours).append(":");
        }
        if (minutes > 9) {
            mFormatBuilder.append(minutes).append(":");
        } else if (minutes > 0) {
            mFormatBuilder.append("0").append(minutes).append(":");
        } else {
            mFormatBuilder.append("00").append(":");
        }
        if (seconds > 9) {
            mFormatBuilder.append(seconds);
        } else if (seconds > 0) {
            mFormatBuilder.append("0").append(seconds);
        } else {
            mFormatBuilder.append("00");
        }
        return mFormatBuilder.toString();
    }

    // 格式化时间，例如：125秒--》2'5"
    public static String formatQuoteDuration(long timeMillis) {
        // Days and hours are split off and dropped, so only the remainder under one hour is shown.
        // 125000 ms gives 2'5", and 3725000 ms also gives 2'5". A zero part is left out, so 60000
        // ms gives 1', and anything below 1000 ms gives an empty string.
        long day = timeMillis / (24 * 60 * 60 * 1000);    //除以每天的毫秒数
        timeMillis -= (day * 24 * 60 * 60 * 1000);        //减去实际运算之后的毫秒数
        long hours = timeMillis / (60 * 60 * 1000);         //除以每小时的毫秒数
        timeMillis -= (hours * 60 * 60 * 1000);        //减去实际运算之后的毫秒数
        long min = timeMillis / (60 * 1000);                        //除以每分的毫秒数
        timeMillis -= (min * 60 * 1000);                       //减去实际运算之后的毫秒数
        long second = timeMillis / 1000;                            //1秒=1000毫秒

        StringBuilder builder = new StringBuilder();
        if (min > 0) {
            builder.append(min).append('\'');
        }
        if (second > 0) {
            builder.append(second).append('\"');
        }
        return builder.toString();
    }

    // 格式化时间。例如：3.45
    public static String formatDotDuration(long timeMillis) {
        // The split matches formatQuoteDuration, and only minutes and seconds are printed.
        long day = timeMillis / (24 * 60 * 60 * 1000);    //除以每天的毫秒数
        timeMillis -= (day * 24 * 60 * 60 * 1000);        //减去实际运算之后的毫秒数
        long hours = timeMillis / (60 * 60 * 1000);         //除以每小时的毫秒数
        timeMillis -= (hours * 60 * 60 * 1000);        //减去实际运算之后的毫秒数
        long min = timeMillis / (60 * 1000);                        //除以每分的毫秒数
        timeMillis -= (min * 60 * 1000);                       //减去实际运算之后的毫秒数
        long second = timeMillis / 1000;                            //1秒=1000毫秒

        // Seconds are not padded, so 3 min 45 s gives "3.45" but 3 min 5 s gives "3.5".
        return min + "." + second;
    }

    public static String formatUnitDuration(long timePosition) {
        int totalSeconds = (int) (timePosition / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        StringBuilder mFormatBuilder = new StringBuilder("");
        // Hours are unpadded and shown only when non-zero, while minutes and seconds always take
        // two digits. 65000 ms gives "01分05秒", and 3725000 ms gives "1小时02分05秒".
        if (hours > 0) {
            mFormatBuilder.append(hours).append("小时");
        }
        if (minutes > 9) {
            mFormatBuilder.append(minutes).append("分");
        } else if (minutes > 0) {
            mFormatBuilder.append("0").append(minutes).append("分");
        } else {
            mFormatBuilder.append("00").append("分");
        }
        if (seconds > 9) {
            mFormatBuilder.append(seconds);
        } else if (seconds > 0) {
            mFormatBuilder.append("0").append(seconds);
        } else {
            mFormatBuilder.append("00");
        }
        return mFormatBuilder.append("秒").toString();
    }

    public static String getTimeText(long time) {
        // 获取当前时间
        Calendar currTime = Calendar.getInstance();
        currTime.setTime(new Date());
        // 获取消息是什么时候发送的
        Calendar msgTime = Calendar.getInstance();
        msgTime.setTime(new Date(time));

        // 不是今年。直接显示格式：2018/05/16 13:58:12
        if (currTime.get(Calendar.YEAR) != msgTime.get(Calendar.YEAR)) {
            return formatTime(time, "yyyy/MM/dd HH:mm:ss");
        } else { // 今年
            // 不是本周。直接显示格式：05-16 13:58:12
            // A week or more apart is not this week, even where late December counts as week 1.
            if (currTime.get(Calendar.WEEK_OF_YEAR) != msgTime.get(Calendar.WEEK_OF_YEAR)
                    || currTime.get(Calendar.DAY_OF_YEAR) - msgTime.get(Calendar.DAY_OF_YEAR) >= 7) {
                return formatTime(time, "MM-dd HH:mm:ss");
            } else { // 本周
                // Within the same week, the day-of-year difference picks the label. 1 gives
                // yesterday and 0 gives today. Any other value, including a negative one for a
                // later time in the same week, gives the weekday name.
                int dayOfYear = currTime.get(Calendar.DAY_OF_YEAR) - msgTime.get(Calendar.DAY_OF_YEAR);
                if (dayOfYear == 1) { // 昨天。显示格式：昨日 03:12:00
                    return formatTime(time, "昨日 HH:mm:ss");
                } else if (dayOfYear == 0) { // 今天。显示格式：今日 03:12:00
                    return formatTime(time, "今日 HH:mm:ss");
                } else { // 本周其它时间。显示格式：周三 03:12:00
                    // The weekday name is put straight into the pattern; Chinese characters are
                    // not SimpleDateFormat pattern letters, so they print literally.
                    return formatTime(time, getDayOfWeek(msgTime.get(Calendar.DAY_OF_WEEK)) + " HH:mm:ss");
                }
            }
        }
    }

    // 格式化时间
    public static String getTimeStr(long duration) {
        // Same layout as formatColonDuration, except that zero or negative durations give "00:00".
        if (duration <= 0) {
            return "00:00";
        }
        int totalSeconds = (int) (duration / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        StringBuilder mFormatBuilder = new StringBuilder("");
        if (hours > 9) {
            mFormatBuilder.append(hours).append(":");
        } else if (hours > 0) {
            mFormatBuilder.append("0").append(hours).append(":");
        }
        if (minutes > 9) {
            mFormatBuilder.append(minutes).append(":");
        } else if (minutes > 0) {
            mFormatBuilder.append("0").append(minutes).append(":");
        } else {
            mFormatBuilder.append("00").append(":");
        }
        if (seconds > 9) {
            mFormatBuilder.append(seconds);
        } else if (seconds > 0) {
            mFormatBuilder.append("0").append(seconds);
        } else {
            mFormatBuilder.append("00");
        }
        return mFormatBuilder.toString();
    }

    public static String checkScheme(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        if (url.startsWith("http://")) { //去掉了http字样 统一使用https
            return url.replaceFirst("http://", "https://");
        } else if (!url.startsWith("https:")) {//缺少https字样  增加
            return "https:" + url;
        }
        return url;
    }

    /**
     * Maps Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for Saturday, to Chinese weekday
     * names; any other value gives an empty string.
     */
    public static String getDayOfWeek(int day) {
        switch (day) {
            case 1:
                return "周日";
            case 2:
                return "周一";
            case 3:
                return "周二";
            case 4:
                return "周三";
            case 5:
                return "周四";
            case 6:
                return "周五";
            case 7:
                return "周六";
        }
        return "";
    }
}
