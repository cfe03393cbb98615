/*
 * Turns a string map into the text of an org.json object.
 */
package syrenix.studio.game.sdk.utils;

import org.json.JSONObject;

import java.util.Map;

public class JsonUtils {

    // Map -> JSON 对象文本
    public static String FormatJson(Map<String, String> map) {
        return new JSONObject(map).toString();
    }
}
