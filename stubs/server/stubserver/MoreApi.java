package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import static stubserver.Api.fields;
import static stubserver.Store.str;

/** The stand-in server's request handlers of the app's more part (shared helpers: Api). */
class MoreApi {
    private final Store store;

    MoreApi(Store store) {
        this.store = store;
    }

    void register(Map<String, StubServer.Handler> routes) {
        routes.put("mobile/invite/code.do", r -> invite(r, false));
        routes.put("mobile/invite/friends.do", r -> invite(r, true));
    }

    /** The caller's invitation code (made once), or the phones of the accounts it invited. */
    private StubServer.Res invite(StubServer.Req r, boolean friends) {
        JsonObject a = store.accountFor(str(fields(r), "deviceId"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        JsonObject o = Api.answer("0", "");
        synchronized (store) {
            if (!a.has("invitationCode")) {
                a.addProperty("invitationCode", Long.toString(store.random.nextInt(1 << 30) + (1L << 30), 36).toUpperCase());
            }
            JsonArray phones = new JsonArray();
            for (JsonObject b : store.accounts.values()) {
                if (str(a, "invitationCode").equals(str(b, "invitedBy"))) {
                    JsonObject p = new JsonObject();
                    p.addProperty("phone", str(b, "account"));
                    phones.add(p);
                }
            }
            if (friends) {
                o.add("imData", phones);
            } else {
                o.addProperty("imData", str(a, "invitationCode"));
            }
        }
        return StubServer.Res.json(o);
    }
}
