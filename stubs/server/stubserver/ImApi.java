package stubserver;

import java.util.Map;

/** The stand-in server's request handlers of the app's im part (shared helpers: Api). */
class ImApi {
    private final Store store;

    ImApi(Store store) {
        this.store = store;
    }

    void register(Map<String, StubServer.Handler> routes) {
    }
}
