package stubserver;

import java.util.Map;

/** The stand-in server's request handlers of the app's reports part (shared helpers: Api). */
class ReportsApi {
    private final Store store;

    ReportsApi(Store store) {
        this.store = store;
    }

    void register(Map<String, StubServer.Handler> routes) {
    }
}
