package syrenix.studio.game.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import syrenix.studio.game.sdk.okhttp.IHttpManager;
import syrenix.studio.game.sdk.okhttp.OkhttpManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's shared state: its log level, the application's meta-data, the data the game hands
 * over (tradeNo, amount, goodsId, Publisher), and the user-info report to the server.
 */
public class SdkRoot {

    // A lower logLevel logs more: messages at 40 or below, errors at 20 or below.
    public static int logLevel = 0;

    private static final Map<String, String> stringData = new HashMap<>();

    private static Bundle getMetaData(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // 获取 application 的 meta-data 值，不存在时为 null
    public static String GetApplicationMetaDataBefore(Context context, String key) {
        Bundle metaData = getMetaData(context);
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? null : String.valueOf(value);
    }

    // 获取 application 的整数 meta-data 值（十进制文本），不存在时为 null
    public static String GetApplicationMetaDataIntBefore(Context context, String key) {
        Bundle metaData = getMetaData(context);
        return metaData == null || !metaData.containsKey(key) ? null : String.valueOf(metaData.getInt(key));
    }

    public static String getStringData(String key) {
        return stringData.get(key);
    }

    // 游戏传入的数据，如 tradeNo, amount, goodsId, Publisher
    public static void setStringData(String key, String value) {
        stringData.put(key, value);
    }

    // 发送用户信息到服务器，地址由系统属性 syrenix.userinfo.url 给出
    public static void sendUserInfo(Map<String, String> params, IHttpManager.Callback callback) {
        new OkhttpManager().asyncGet(System.getProperty("syrenix.userinfo.url"), params, callback);
    }
}
