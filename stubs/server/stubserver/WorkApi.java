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
     * A new work plan (a form of module 8800 holding v30_bd_work_plan.code, .category and .plan_time
     * yyyy-MM-dd) kept as the employee's v30_bd_workplan row (downlink workList) in the columns of
     * the app's table: plan_date the day's start in milliseconds, category the plan item's
     * new_content and name that item's name, work_duration and work_status as not yet worked.
     */
    static void keepPlan(Store store, JsonObject a, org.w3c.dom.Element module) {
        Map<String, String> v = new java.util.HashMap<String, String>();
        org.w3c.dom.NodeList items = module.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            org.w3c.dom.Element item = (org.w3c.dom.Element) items.item(i);
            v.put(item.getAttribute("metadata_column_code"), item.getAttribute("value"));
        }
        if (!v.containsKey("v30_bd_work_plan.code")) {
            return;
        }
        String ent = Store.str(a, "entCode");
        JsonObject plan = new JsonObject();
        plan.addProperty("id", v.get("v30_bd_work_plan.code"));
        plan.addProperty("code", v.get("v30_bd_work_plan.code"));
        try {
            plan.addProperty("plan_date", String.valueOf(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(v.get("v30_bd_work_plan.plan_time")).getTime()));
        } catch (Exception e) {
            return;
        }
        plan.addProperty("category", v.get("v30_bd_work_plan.category"));
        for (JsonObject item : store.changedSince(ent, "v30_bd_plan_item", 0)) {
            if (Store.str(item, "new_content").equals(v.get("v30_bd_work_plan.category"))) {
                plan.addProperty("name", Store.str(item, "name"));
            }
        }
        plan.addProperty("work_duration", "0");
        plan.addProperty("work_status", "0");
        plan.addProperty("_owner", Store.str(a, "empCode"));
        store.put(ent, "v30_bd_workplan", plan);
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
