package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.Store.str;

/** The stand-in server's request handlers of the app's visits part (shared helpers: Api). */
class VisitsApi {
    private final Store store;

    VisitsApi(Store store) {
        this.store = store;
    }

    void register(Map<String, StubServer.Handler> routes) {
    }

    /**
     * Who can go along on the caller's visits (downlink syncSuperOrgsInfo, the app's v40_accompany_org): the
     * enterprise's other staff changed since the time, each with his department (orgCode, orgName).
     */
    static List<JsonObject> accompanying(Store store, String ent, JsonObject account, long since) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject e : store.changedSince(ent, "v30_md_organization", since)) {
            if ("1".equals(str(e, "isEmployee")) && !str(e, "code").equals(str(account, "empCode"))) {
                JsonObject p = new JsonObject();
                p.addProperty("id", str(e, "code"));
                p.addProperty("code", str(e, "code"));
                p.addProperty("name", str(e, "name"));
                p.addProperty("orgCode", str(e, "parentCode"));
                p.addProperty("orgName", str(store.row(ent, "v30_md_organization", str(e, "parentCode")), "name"));
                out.add(p);
            }
        }
        return out;
    }
}
