package syrenix.studio.game.sdk.okhttp;

/**
 * The request under way, handed to IHttpManager.Callback.onRequest before it is sent.
 */
public interface IRequest {
}
