/*
 * Holds one process-wide JSON text table and looks up display strings by key, falling back to a
 * default JSON string whenever the table is missing or empty.
 */
package com.garvabex.widget;

import android.text.TextUtils;

import org.json.JSONObject;

public class ViewTextManage {

    private static volatile ViewTextManage manage = null;

    private JSONObject jsonObject;
    private String defaultJson;

    private ViewTextManage() {
    }

    /**
     * Double-checked locking; the volatile field lets other threads see the fully built instance.
     */
    public static ViewTextManage getInstance() {
        if (manage == null) {
            synchronized (ViewTextManage.class) {
                if (manage == null) {
                    manage = new ViewTextManage();
                }
            }
        }
        return manage;
    }

    public void setDefaultTextContent(String data) {
        defaultJson = data;
        // The next lookup parses the new default, so a language switch takes effect.
        jsonObject = null;
    }

    public void setTextContent(String content) {
        try {
            jsonObject = new JSONObject(content);
        } catch (Exception e) {
            // On unparsable input an empty table is stored, so the next getText re-parses the
            // default.
            jsonObject = new JSONObject();
        }
    }

    public String getText(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        if (jsonObject == null || jsonObject.length() < 1) {
            setTextContent(defaultJson);
        }
        return jsonObject.optString(key, "");
    }
}
