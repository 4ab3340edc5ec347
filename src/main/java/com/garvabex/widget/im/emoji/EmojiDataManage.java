/*
 * Loads two emoji lists once, when the object is built: each named text resource is parsed as a
 * JSON object, and Gson maps its "emojis" array to a list of EmojiBean. The two getters then
 * return those lists without loading anything again.
 */
package com.garvabex.widget.im.emoji;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvabex.widget.im.IMUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmojiDataManage {

    public static final byte EMOJI_NATURE = 0;
    public static final byte EMOJI_PEOPLE = 1;

    private List<EmojiBean> natureList;
    private List<EmojiBean> defaultList;

    public EmojiDataManage(Context context) {
        try {
            String natureStr = IMUtils.readTextContent(context, "emoji_nature.json");
            String peopleStr = IMUtils.readTextContent(context, "emoji_default.json");
            // Both parses share one try block, so a read or JSON failure on the nature text skips
            // the people list too; a list that fails stays null, and its getter then returns null.
            JSONObject obj = new JSONObject(natureStr);
            JSONArray emojis = obj.optJSONArray("emojis");
            Gson mGson = new Gson();
            // optJSONArray gives null when the key is missing or is not an array, which leaves the
            // list null rather than empty.
            if (emojis != null) {
                natureList = mGson.fromJson(emojis.toString(), new TypeToken<List<EmojiBean>>() {
                }.getType());
            }

            obj = new JSONObject(peopleStr);
            emojis = obj.optJSONArray("emojis");
            if (emojis != null) {
                defaultList = mGson.fromJson(emojis.toString(), new TypeToken<List<EmojiBean>>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<EmojiBean> getNatureList() {
        return natureList;
    }

    public List<EmojiBean> getDefaultList() {
        return defaultList;
    }
}
