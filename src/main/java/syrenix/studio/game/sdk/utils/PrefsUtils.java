/*
 * Reads and writes single strings in private SharedPreferences files named by prefs. A missing key
 * reads as "". apply() stores the value in memory at once and writes it to disk later.
 */
package syrenix.studio.game.sdk.utils;

import android.content.Context;

public class PrefsUtils {

    // 读取保存的值，没有时为 ""
    public static String GetWithContext(Context context, String prefs, String key) {
        return context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void SetWithContext(Context context, String prefs, String key, String value) {
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
