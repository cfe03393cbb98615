package syrenix.studio.game.sdk.okhttp;

import java.util.Map;

public interface IHttpManager {

    // GET url with params on its query; the answer comes to callback, which may be null.
    void asyncGet(String url, Map<String, String> params, Callback callback);

    interface Callback {
        void onRequest(IRequest request);

        void onResponse(String data);

        void onError(String errorMsg);
    }
}
