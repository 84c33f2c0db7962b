package stubserver;

import java.util.Map;

/** The stand-in server's request handlers of the app's work part (shared helpers: Api). */
class WorkApi {
    private final Store store;

    WorkApi(Store store) {
        this.store = store;
    }

    void register(Map<String, StubServer.Handler> routes) {
    }
}
