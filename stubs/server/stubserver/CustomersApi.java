package stubserver;

import java.util.Map;

/** The stand-in server's request handlers of the app's customers part (shared helpers: Api). */
class CustomersApi {
    private final Store store;

    CustomersApi(Store store) {
        this.store = store;
    }

    void register(Map<String, StubServer.Handler> routes) {
    }
}
