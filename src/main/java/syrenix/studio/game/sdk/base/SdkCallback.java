/*
 * Delivers SDK results to the Unity side as JSON strings. Each do* method builds its own payload
 * and calls callback, which wraps it with the callback type and the code, and unity3dSendMessage
 * passes it to UnitySendMessage for a fixed game object and method. Some methods first turn their
 * data into a JSON string, so Unity gets that payload as a string nested inside the outer object.
 * doSendUserInfoCallback instead passes user fields to SdkRoot.sendUserInfo and sends nothing to
 * Unity.
 */
package syrenix.studio.game.sdk.base;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import syrenix.studio.game.sdk.SdkRoot;
import syrenix.studio.game.sdk.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SdkCallback {

    /**
     * The Unity scene needs a game object with this name and a method with the name below; both
     * are fixed for every message.
     */
    public static final String U3D_GAMEOBJECT_NAME = "SDKCallback";
    public static final String U3D_FUNCTION_NAME = "OnGameSdkCallback";

    /**
     * These values go into "callbackType" and let the Unity handler tell messages apart.
     */
    public static final String CALLBACK_TYPE_InitSDK = "InitSDK";
    public static final String CALLBACK_TYPE_Login = "Login";
    public static final String CALLBACK_TYPE_Logout = "Logout";
    public static final String CALLBACK_TYPE_Pay = "Pay";
    public static final String CALLBACK_TYPE_Dialog = "Dialog";
    public static final String CALLBACK_TYPE_PayOrder = "PayOrder";
    public static final String CALLBACK_TYPE_EnterUI = "EnterUI";
    public static final String CALLBACK_TYPE_ExitSdk = "ExitSdk";
    public static final String CALLBACK_TYPE_GETVALUE = "GetValue";
    public static final String CALLBACK_TYPE_CallExit = "CallExit";
    public static final String CALLBACK_TYPE_CallGoto = "CallGoto";
    public static final String CALLBACK_TYPE_SCREENSTATEC = "ChangeScreenState";
    public static final String CALLBACK_TYPE_SendUserInfo = "SendUserInfo";
    public static final String CALLBACK_TYPE_LogMessage = "LogMessage";

    public static  void unity3dSendMessage(String msg) {
        // Messages are logged only when SdkRoot.logLevel is 40 or lower.
        if (SdkRoot.logLevel <= 40) {
            Log.d("SdkRoot", "send message to Unity3D, message data=" + msg.toString());
        }
        UnityPlayer.UnitySendMessage(U3D_GAMEOBJECT_NAME, U3D_FUNCTION_NAME, msg);
    }

    /**
     * Builds {"callbackType","code","data"} with the code as a string. For example, ("Login", 100,
     * "x") sends {"callbackType":"Login","code":"100","data":"x"}. A null data removes the "data"
     * key, since JSONObject.put drops the mapping for null.
     */
    public static  void callback(String type, int code, Object data) {
        try {
            JSONObject jsobj = new JSONObject();
            jsobj.put("callbackType", type);
            jsobj.put("code", String.valueOf(code));
            jsobj.put("data", data);

            unity3dSendMessage(jsobj.toString());
        } catch (Throwable ex) {
            if (SdkRoot.logLevel <= 20) {
                Log.e("SdkRoot", "call back to Unity3D error: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * SDK初始化回调
     *
     * @param code         状态码
     * @param initSdkCount 初始化数据
     */
    public static void doInitSdkCallback(int code, String initSdkCount) {
        callback(CALLBACK_TYPE_InitSDK, code, initSdkCount);
    }

    /**
     * 登录成功回调
     *
     * @param userName  渠道用户名称
     * @param token     登录令牌
     * @param extraData 渠道附加数据
     */
    public static void doLoginSuccCallback(String userName, String token, String extraData) {
        // Login success always uses code 100, and the token is sent under the key "password"; for
        // example, ("u", "t", "") gives data {"userName":"u","password":"t","extraData":""} before
        // JsonUtils formatting.
        Map<String, String> loginResult = new HashMap<>();
        loginResult.put("userName", userName);
        loginResult.put("password", token);
        loginResult.put("extraData", extraData);
        doLoginCallback(100, JsonUtils.FormatJson(loginResult));
    }

    /**
     * 登录回调
     *
     * @param code 回调状态码
     */
    public static void doLoginCallback(int code, String data) {
        callback(CALLBACK_TYPE_Login, code, data);
    }

    /**
     * 登出回调
     *
     * @param code   状态码
     * @param userID 用户id
     */
    public static void doLogoutCallback(int code, String userID) {
        callback(CALLBACK_TYPE_Logout, code, userID);
    }

    /**
     * 支付回调
     *
     * @param code 状态码
     */
    public static void doPayCallback(int code, String extraData) {
        Map<String, String> data = new HashMap<>();
        // The trade number, amount and goods id are whatever SdkRoot holds under these keys when
        // the callback runs, not values passed in.
        data.put("tradeNo", SdkRoot.getStringData("tradeNo"));
        data.put("amount", SdkRoot.getStringData("amount"));
        data.put("goodsId", SdkRoot.getStringData("goodsId"));
        data.put("extraData", extraData);
        callback(CALLBACK_TYPE_Pay, code, JsonUtils.FormatJson(data));
    }
    public static void doPayCallbackDetail(int code, Map<String, String> data) {
        // The caller's map is copied into a new HashMap before formatting, so the payload's key
        // order follows the HashMap.
        Map<String, String> data_ret = new HashMap<>();
        data_ret.putAll(data);
        callback(CALLBACK_TYPE_Pay, code, JsonUtils.FormatJson(data_ret));
    }

    /**
     * 请求支付订单结果
     *
     * @param code
     */
    public static void doPayOrderCallback(int code, String data) {
        callback(CALLBACK_TYPE_PayOrder, code, data);
    }

    /**
     * 进入UI回调
     *
     * @param code 状态码
     */
    public static void doEnterUICallback(int code, String data) {
        callback(CALLBACK_TYPE_EnterUI, code, data);
    }

    /**
     * 退出sdk回调
     *
     * @param code
     */
    public static void doExitSdkCallback(int code, String data) {
        callback(CALLBACK_TYPE_ExitSdk, code, data);
    }

    /**
     * 获取属性值,ex:防沉迷状态
     *
     * @param code
     * @param data
     */
    public static void doGetValueSdkCallback(int code, String data) {
        callback(CALLBACK_TYPE_GETVALUE, code, data);
    }

    /**
     * 获取属性值,ex:防沉迷状态
     * @param code
     * @param gid
     * @param values
     */
    public static void doGetValueSdkCallback(int code, int gid, String values) {
        // Both values go out as strings; for example, gid 3 with values "1" gives the data string
        // {"gid":"3","value":"1"}, sent as a GetValue callback.
        try {
            JSONObject jsobj = new JSONObject();
            jsobj.put("gid", String.valueOf(gid));
            jsobj.put("value", values);
            doGetValueSdkCallback(code, jsobj.toString());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static void doDialogCallback(int code, String data) {
        callback(CALLBACK_TYPE_Dialog, code, data);
    }

    //渠道屏幕状态变化回调
    public static void doScreenStateChangeCallbak(int code, int se){
        try {
            JSONObject jsobj = new JSONObject();
            // The screen state integer is sent as a string under "se", e.g. 2 becomes {"se":"2"}.
            jsobj.put("se", String.valueOf(se));
            callback(CALLBACK_TYPE_SCREENSTATEC, code, jsobj.toString());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static void doLogMessageCallbak(int code, String eventName, String msg) {
        try {
            JSONObject jsobj = new JSONObject();
            // The event name and message are wrapped in one JSON string and sent as a LogMessage
            // callback with the given code.
            jsobj.put("eventName", eventName);
            jsobj.put("message", msg);
            callback(CALLBACK_TYPE_LogMessage, code, jsobj.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //退出回调
    public static void doCallExitCallback(int code, String data){
        callback(CALLBACK_TYPE_CallExit, code, data);
    }


    //通道跳转回调
    public static void doCallGoto(String data) {
        // The code is fixed at 10 for every CallGoto message.
        callback(CALLBACK_TYPE_CallGoto, 10, data);
    }

    // 发送用户信息
    public static void doSendUserInfoCallback(int code, String userName, boolean realName_status,boolean minor, String paramData){
        // The booleans become "true" or "false" strings. The map goes to SdkRoot.sendUserInfo with
        // a null second argument, and nothing is sent to Unity here.
        try {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("gameId", "cf-9");
            parameters.put("publisher",SdkRoot.getStringData("Publisher"));
            parameters.put("userName",userName);
            parameters.put("realNameStatus", String.valueOf(realName_status));
            parameters.put("minor", String.valueOf(minor));
            SdkRoot.sendUserInfo(parameters, null);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
