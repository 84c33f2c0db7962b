package stubserver;

import java.util.Map;

/** The stand-in server's request handlers of the app's visits part (shared helpers: Api). */
class VisitsApi {
    private final Store store;

    VisitsApi(Store store) {
        this.store = store;
    }

    void register(Map<String, StubServer.Handler> routes) {
    }
}
