/*
 * Tests OkhttpManager against a local MockWebServer. The helper turns the asynchronous callback
 * into one string by completing a future, so each check waits up to ten seconds for whichever of
 * onResponse or onError is called.
 */
package syrenix.studio.game.sdk.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric, as in the app: there OkHttp's Kotlin runtime finds android.os.Build in the sandbox.
@RunWith(RobolectricTestRunner.class)
public class OkhttpManagerTest {

    /** What the callback got: "response: <body>" or "error: <message>". */
    private static String get(String url) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        new OkhttpManager().asyncGet(url, Collections.singletonMap("k", "a b"), new IHttpManager.Callback() {
            @Override
            public void onRequest(IRequest request) {
            }

            @Override
            public void onResponse(String data) {
                // Whichever callback fires first completes the future, and a second completion is
                // ignored.
                answer.complete("response: " + data);
            }

            @Override
            public void onError(String errorMsg) {
                answer.complete("error: " + errorMsg);
            }
        });
        // Throws TimeoutException if neither callback arrives in ten seconds, which fails the
        // test.
        return answer.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void okBodyGoesToOnResponseWithParamsOnTheQuery() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{}"));
            assertEquals("response: {}", get(server.url("/p").toString()));
            // The space in the parameter "a b" goes out as %20.
            assertEquals("/p?k=a%20b", server.takeRequest().getPath());
        }
    }

    @Test
    public void otherStatusOrNoServerGoesToOnError() throws Exception {
        HttpUrl url;
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
            url = server.url("/p");
            // The message is built from the status code and the reason phrase that MockWebServer
            // sends for a 4xx status.
            assertEquals("error: HTTP 404 Client Error", get(url.toString()));
        }
        // After the server closes, its port refuses connections. onFailure then passes the
        // exception's string form, which starts with its class name.
        assertTrue(get(url.toString()).startsWith("error: java.net.ConnectException"));
    }
}
