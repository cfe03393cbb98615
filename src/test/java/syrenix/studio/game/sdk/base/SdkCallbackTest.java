/*
 * Checks that SdkCallback's events reach Unity as JSON, that SdkRoot.logLevel gates the SDK's own
 * logging, and that the user-info report reaches a server. What Unity is sent is read back from
 * the log under the tag UnityPlayer, and each check reads the newest entry right after one call.
 */
package syrenix.studio.game.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import syrenix.studio.game.sdk.SdkRoot;

@RunWith(RobolectricTestRunner.class)
public class SdkCallbackTest {

    /** The last message that the Unity stand-in got, checked for its target. */
    private static JSONObject lastUnityMessage() throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
        String sent = logs.get(logs.size() - 1).msg;
        // Messages have the form "<GameObject>.<method> <message>", and the JSON follows the one
        // space after the method.
        String target = "SDKCallback.OnGameSdkCallback ";
        assertTrue(sent, sent.startsWith(target));
        return new JSONObject(sent.substring(target.length()));
    }

    @Test
    public void eventsReachUnityAsJson() throws Exception {
        SdkCallback.doLoginSuccCallback("alice", "token-1", "vip");
        JSONObject login = lastUnityMessage();
        assertEquals("Login", login.getString("callbackType"));
        // The code arrives as the string "100". assertEquals compares objects, so a number 100
        // would fail here.
        assertEquals("100", login.get("code"));
        // data is JSON text nested as a string, so it is parsed a second time.
        JSONObject user = new JSONObject(login.getString("data"));
        assertEquals("alice", user.getString("userName"));
        assertEquals("token-1", user.getString("password"));
        assertEquals("vip", user.getString("extraData"));

        // The pay data comes from the strings stored in SdkRoot, not from doPayCallback's
        // arguments.
        SdkRoot.setStringData("tradeNo", "T-9");
        SdkRoot.setStringData("amount", "600");
        SdkRoot.setStringData("goodsId", "gem-60");
        SdkCallback.doPayCallback(0, "x");
        JSONObject pay = new JSONObject(lastUnityMessage().getString("data"));
        assertEquals("T-9", pay.getString("tradeNo"));
        assertEquals("600", pay.getString("amount"));
        assertEquals("gem-60", pay.getString("goodsId"));

        SdkCallback.doGetValueSdkCallback(3, 7, "adult");
        JSONObject value = lastUnityMessage();
        assertEquals("GetValue", value.getString("callbackType"));
        // The gid arrives as the string "7", with gid before value. The first argument, 3, does
        // not appear in data.
        assertEquals("{\"gid\":\"7\",\"value\":\"adult\"}", value.getString("data"));

        SdkCallback.doLogoutCallback(1, null);
        // A null message leaves out the data key entirely.
        assertFalse(lastUnityMessage().has("data"));
    }

    @Test
    public void logLevelDecidesWhatIsLogged() throws Exception {
        // 41 is above the limit of 40, so the callback still reaches Unity but nothing is logged
        // under SdkRoot. At 0, one entry is logged.
        SdkRoot.logLevel = 41;
        try {
            SdkCallback.doInitSdkCallback(0, "1");
            assertEquals("InitSDK", lastUnityMessage().getString("callbackType"));
            assertTrue(ShadowLog.getLogsForTag("SdkRoot").isEmpty());
        } finally {
            // logLevel is static and shared by every test, so it is reset in finally.
            SdkRoot.logLevel = 0;
        }
        SdkCallback.doInitSdkCallback(0, "1");
        assertEquals(1, ShadowLog.getLogsForTag("SdkRoot").size());
    }

    @Test
    public void userInfoReachesTheServer() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The report's url is read from this system property, which is cleared in finally.
            System.setProperty("syrenix.userinfo.url", server.url("/userinfo").toString());
            SdkRoot.setStringData("Publisher", "syrenix");
            SdkCallback.doSendUserInfoCallback(0, "alice", true, false, null);

            // takeRequest waits up to ten seconds for the asynchronous GET. It returns null on
            // timeout, and the test then fails here.
            HttpUrl sent = server.takeRequest(10, TimeUnit.SECONDS).getRequestUrl();
            assertEquals("/userinfo", sent.encodedPath());
            assertEquals("cf-9", sent.queryParameter("gameId"));
            assertEquals("syrenix", sent.queryParameter("publisher"));
            assertEquals("alice", sent.queryParameter("userName"));
            // The two booleans arrive as the query texts "true" and "false", and publisher takes
            // the Publisher value stored above.
            assertEquals("true", sent.queryParameter("realNameStatus"));
            assertEquals("false", sent.queryParameter("minor"));
        } finally {
            System.clearProperty("syrenix.userinfo.url");
        }
    }
}
