package stubserver;

import java.util.Map;

import com.google.gson.JsonObject;

/** The stand-in server's request handlers of the app's work part (shared helpers: Api). */
class WorkApi {
    private final Store store;

    WorkApi(Store store) {
        this.store = store;
    }

    void register(Map<String, StubServer.Handler> routes) {
        routes.put("mobile/log/upload.do", this::log);
    }

    /**
     * A zipped part of a device's logs (multipart "file"; the phone's IMEI as deviceId in the
     * query), kept under logs/<deviceId>/ and listed as an uplink of type log.
     */
    private StubServer.Res log(StubServer.Req r) {
        if (r.files.isEmpty()) {
            return new StubServer.Res(400, "application/json;charset=UTF-8", Api.answer("-1", "没有日志").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        synchronized (store) {
            for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
                String path = "logs/" + r.params.get("deviceId") + "/" + f.getKey().substring(f.getKey().indexOf(':') + 1);
                store.files.put(path, f.getValue());
                JsonObject u = new JsonObject();
                u.addProperty("type", "log");
                u.addProperty("createon", store.now());
                JsonObject d = new JsonObject();
                d.addProperty("file", path);
                d.addProperty("size", f.getValue().length);
                u.add("data", d);
                store.uplinks.add(u);
            }
        }
        return Api.ok("上传成功");
    }
}
