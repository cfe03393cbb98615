/*
 * Sends a GET through one OkHttp client shared by every instance. The params are added to the
 * url's query, the callback hears onRequest on the caller's thread, and then the call is queued.
 * The reply comes back later on an OkHttp thread.
 */
package syrenix.studio.game.sdk.okhttp;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * IHttpManager on OkHttp. A 2xx body goes to onResponse; a failure or any other status to onError.
 */
public class OkhttpManager implements IHttpManager {

    private static final OkHttpClient client = new OkHttpClient();

    @Override
    public void asyncGet(String url, Map<String, String> params, final Callback callback) {
        // HttpUrl.get throws IllegalArgumentException on a malformed url, here on the caller's
        // thread, before any callback is told.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Keys and values are percent-encoded, so "a b" goes out as a%20b.
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Call call = client.newCall(new Request.Builder().url(urlBuilder.build()).build());
        if (callback != null) {
            // The request handed over has no members and only marks that the call was built; it
            // runs before enqueue, so it always precedes onResponse or onError.
            callback.onRequest(new IRequest() { });
        }
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onError(String.valueOf(e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The try-with-resources closes the response on every path, including a null
                // callback and a non-2xx status, which frees its connection.
                try (Response answer = response) {
                    if (callback == null) {
                        return;
                    }
                    if (answer.isSuccessful()) {
                        callback.onResponse(answer.body().string());
                    } else {
                        // For example, a 404 from the test server becomes "HTTP 404 Client Error".
                        callback.onError("HTTP " + answer.code() + " " + answer.message());
                    }
                }
            }
        });
    }
}
