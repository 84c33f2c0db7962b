package stubserver;

import java.util.Map;

/** The stand-in server's request handlers of the app's more part (shared helpers: Api). */
class MoreApi {
    private final Store store;

    MoreApi(Store store) {
        this.store = store;
    }

    void register(Map<String, StubServer.Handler> routes) {
    }
}
