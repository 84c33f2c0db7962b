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
        routes.put("mobile/log/userTrack.do", this::log); // the user-track log (LogArchiver.uploadUserTrack), kept as the other logs
        routes.put("mobile/workplan.do", this::workRecord);
        routes.put("mobile/task/today.do", this::todayTasks);
        StubServer.Handler comment = routes.get("im/commentCircleMessage.do");
        routes.put("im/commentCircleMessage.do", r -> newCircleMessage(comment, r));
        StubServer.Handler uplink = routes.get("#uplinkStr");
        routes.put("mobile/daily.do", r -> newDaily(uplink, r));
        StubServer.Handler apply = routes.get("mobile/apply/apply.do");
        routes.put("mobile/apply/apply.do", r -> newApply(apply, r));
        for (String path : new String[]{"mobile/apply/approve.do", "mobile/apply/withdraw.do"}) {
            StubServer.Handler h = routes.get(path);
            routes.put(path, r -> decided(h, r, path.endsWith("withdraw.do")));
        }
        StubServer.Handler task = routes.get("mobile/worktask/create.do");
        routes.put("mobile/worktask/create.do", r -> newTask(task, r));
    }

    /**
     * Runs the like or comment; one that another account added to a post goes to the post's author
     * as a command message of type 2 through the chat service's inbox (im_inbox), its content the
     * new-message JSON (base64) that the app's work circle keeps and lists as new messages.
     */
    private StubServer.Res newCircleMessage(StubServer.Handler h, StubServer.Req r) throws Exception {
        JsonObject q = Api.fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return h.handle(r);
        }
        String ent = Store.str(a, "entCode");
        JsonObject post = store.table(ent, "im_circle").get(Store.str(q, "id"));
        int count = post == null ? 0 : post.getAsJsonArray("innerMessage").size();
        StubServer.Res res = h.handle(r);
        post = store.table(ent, "im_circle").get(Store.str(q, "id"));
        if (post == null || post.getAsJsonArray("innerMessage").size() <= count
                || Store.str(a, "account").equals(Store.str(post, "login_id"))) {
            return res;
        }
        long now = store.now();
        JsonObject user = new JsonObject();
        user.addProperty("login_id", Store.str(a, "account"));
        user.addProperty("name", Store.str(store.employee(a), "name"));
        user.addProperty("user_image", Store.str(a, "headerUrl"));
        JsonObject news = new JsonObject();
        news.addProperty("operate_type", 1);
        news.addProperty("comment_type", Store.str(q, "type"));
        news.addProperty("bus_type", Store.str(post, "type"));
        news.addProperty("server_time", now);
        news.addProperty("text", Store.str(q, "text"));
        news.addProperty("id", Store.str(post, "id"));
        news.addProperty("circle_text", Store.str(post, "text"));
        news.add("user_obj", user);
        command(ent, Store.str(a, "account"), Store.str(post, "login_id"), 2, Store.str(post, "id"), news);
        return res;
    }

    /**
     * Creates the task; each executor is told by a command message of type 20 whose content
     * (base64) is the task as the app's work messages read it: code, title, taskContent, endTime
     * (the plan time) and employeeCode (who sent it).
     */
    private StubServer.Res newTask(StubServer.Handler h, StubServer.Req r) throws Exception {
        StubServer.Res res = h.handle(r);
        JsonObject o = body(res);
        JsonObject a = who(Api.fields(r));
        if (a == null || !"0".equals(Store.str(o, "result"))) {
            return res;
        }
        String ent = Store.str(a, "entCode");
        JsonObject t = store.findRowByCode(ent, "work_task", Store.str(o.getAsJsonObject("data"), "code"));
        JsonObject news = new JsonObject();
        news.addProperty("code", Store.str(t, "code"));
        news.addProperty("title", Store.str(t, "title"));
        news.addProperty("taskContent", Store.str(t, "taskDescribe"));
        news.addProperty("endTime", Api.num(t, "planTime"));
        news.addProperty("employeeCode", Store.str(t, "employeeCode"));
        tell(ent, a, Store.str(t, "executeEmployeeCode"), 20, Store.str(t, "code"), news);
        return res;
    }

    /**
     * Keeps the daily as an uplink; the writer's superiors (the employees of the departments above
     * the writer's) are told by a command of type 19 whose content is the daily as the work
     * messages read it: content, imLoginId (the writer) and sendTime.
     */
    private StubServer.Res newDaily(StubServer.Handler h, StubServer.Req r) throws Exception {
        StubServer.Res res = h.handle(r);
        JsonObject q = r.json("uplinkStr");
        JsonObject a = who(q.has("data") && q.get("data").isJsonObject() ? q.getAsJsonObject("data") : q);
        if (a == null) {
            return res;
        }
        String ent = Store.str(a, "entCode");
        JsonObject news = new JsonObject();
        news.addProperty("content", Store.str(q.getAsJsonObject("data"), "content"));
        news.addProperty("imLoginId", Store.str(a, "account"));
        news.addProperty("sendTime", String.valueOf(store.now()));
        JsonObject dept = store.findRowByCode(ent, "v30_md_organization", Store.str(store.employee(a), "parentCode"));
        for (String up = Store.str(dept, "parentCode"); !up.isEmpty(); up = Store.str(store.findRowByCode(ent, "v30_md_organization", up), "parentCode")) {
            for (JsonObject e : store.changedSince(ent, "v30_md_organization", 0)) {
                if ("1".equals(Store.str(e, "isEmployee")) && up.equals(Store.str(e, "parentCode"))) {
                    command(ent, Store.str(a, "account"), Store.str(e, "deviceId"), 19, "", news);
                }
            }
        }
        return res;
    }

    /** Keeps the apply; its approvers (flow) are told by a command of type 21 naming it: code and type. */
    private StubServer.Res newApply(StubServer.Handler h, StubServer.Req r) throws Exception {
        StubServer.Res res = h.handle(r);
        JsonObject q = Api.fields(r);
        JsonObject a = who(q);
        if (a == null || !q.has("obj") || !"0".equals(Store.str(body(res), "result"))) {
            return res;
        }
        String ent = Store.str(a, "entCode");
        JsonObject news = new JsonObject();
        news.addProperty("code", Store.str(q.getAsJsonObject("obj"), "code"));
        news.addProperty("type", Store.str(q.getAsJsonObject("obj"), "type"));
        tell(ent, a, Store.str(q.getAsJsonObject("obj"), "flow"), 21, Store.str(news, "code"), news);
        return res;
    }

    /**
     * Runs the decision or the withdrawal; the applicant of a decided apply, or the approvers of a
     * withdrawn one (type -1), are told by a command of type 21 naming it.
     */
    private StubServer.Res decided(StubServer.Handler h, StubServer.Req r, boolean withdraw) throws Exception {
        StubServer.Res res = h.handle(r);
        JsonObject q = Api.fields(r);
        JsonObject a = who(q);
        if (a == null || !q.has("obj") || !"1".equals(Store.str(body(res), "result"))) {
            return res;
        }
        String ent = Store.str(a, "entCode");
        JsonObject row = store.findRowByCode(ent, "v40_apply_info", Store.str(q.getAsJsonObject("obj"), "examine_code"));
        JsonObject news = new JsonObject();
        news.addProperty("code", Store.str(row, "code"));
        news.addProperty("type", withdraw ? "-1" : Store.str(row, "type"));
        tell(ent, a, Store.str(row, withdraw ? "flow" : "employee_code"), 21, Store.str(news, "code"), news);
        return res;
    }

    private static JsonObject body(StubServer.Res res) {
        return com.google.gson.JsonParser.parseString(new String(res.bytes, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The logged-in account a request names (as Api's handlers look it up). */
    private JsonObject who(JsonObject q) {
        JsonObject a = null;
        for (String k : new String[]{"deviceId", "account", "loginId", "commentLoginId"}) {
            a = a == null ? store.accountFor(Store.str(q, k)) : a;
        }
        return a;
    }

    /** Tells the employees of the codes (comma-separated), at their accounts, by a command message. */
    private void tell(String ent, JsonObject from, String codes, int type, String id, JsonObject content) {
        for (String code : codes.split(",")) {
            JsonObject emp = store.findRowByCode(ent, "v30_md_organization", code);
            if (emp != null) {
                command(ent, Store.str(from, "account"), Store.str(emp, "deviceId"), type, id, content);
            }
        }
    }

    /** A command message (ext type, id, content base64) from one account to another, through the chat service's inbox. */
    private void command(String ent, String from, String to, int type, String id, JsonObject content) {
        ImApi.command(store, ent, from, to, "work", type, id, content.toString());
    }

    /**
     * A new work plan (a form of module 8800 holding v30_bd_work_plan.code, .category and .plan_time
     * yyyy-MM-dd) kept as the employee's v30_bd_workplan row (downlink workList) in the columns of
     * the app's table: plan_date the day's start in milliseconds, category the plan item's
     * new_content and name that item's name, work_duration the hours planned (.work_duration, else 0) and
     * work_status as not yet worked.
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
        String hours = v.get("v30_bd_work_plan.work_duration");
        plan.addProperty("work_duration", hours == null || hours.isEmpty() ? "0" : hours);
        plan.addProperty("work_status", "0");
        plan.addProperty("_owner", Store.str(a, "empCode"));
        store.put(ent, "v30_bd_workplan", plan);
    }

    /**
     * A work record of a plan (uplinkStr {type, data: the app's ixnofen_workrecords_tb row, detail_code
     * the plan's code, start_time, end_time, end_flag 1 once done}): the plan's v30_bd_workplan row
     * takes the times worked (work_start_time, work_end_time as the time of day HH:mm) and its status (5 under way, 10
     * done); the record is kept as an uplink of type workRecord.
     */
    private StubServer.Res workRecord(StubServer.Req r) {
        JsonObject d = r.json("uplinkStr").has("data") ? r.json("uplinkStr").getAsJsonObject("data") : new JsonObject();
        JsonObject a = store.accountFor(Store.str(d, "deviceId"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        boolean done = "1".equals(Store.str(d, "end_flag"));
        synchronized (store) {
            JsonObject plan = store.findRowByCode(Store.str(a, "entCode"), "v30_bd_workplan", Store.str(d, "detail_code"));
            if (plan == null) {
                return Api.fail("1", "工作计划不存在");
            }
            java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("HH:mm");
            plan.addProperty("work_start_time", time.format(new java.util.Date(Long.parseLong(Store.str(d, "start_time")))));
            plan.addProperty("work_end_time", done ? time.format(new java.util.Date(Long.parseLong(Store.str(d, "end_time")))) : "");
            plan.addProperty("work_status", done ? "10" : "5");
            store.put(Store.str(a, "entCode"), "v30_bd_workplan", plan);
            JsonObject u = new JsonObject();
            u.addProperty("type", "workRecord");
            u.addProperty("createon", store.now());
            u.add("data", d);
            store.uplinks.add(u);
        }
        return Api.ok("上传成功");
    }

    /**
     * Today's tasks of the caller (deviceId) as {taskCode, status 1 done / 0 not}: 3002 a customer
     * visited (uplink visit), 3003 all of today's work plans done, 3004 a post in the work circle,
     * 3005 checked in (uplink chockingIn), each from what the server holds of today.
     */
    private StubServer.Res todayTasks(StubServer.Req r) {
        JsonObject a = store.accountFor(r.params.get("deviceId"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        String ent = Store.str(a, "entCode");
        long day = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        boolean[] done = new boolean[4];
        for (JsonObject u : store.uplinks(null)) {
            boolean mine = Store.str(a, "account").equals(Store.str(u, "account")) && Api.num(u, "createon") >= day;
            done[0] |= mine && "visit".equals(Store.str(u, "type"));
            done[3] |= mine && "chockingIn".equals(Store.str(u, "type"));
        }
        int plans = 0;
        int worked = 0;
        for (JsonObject p : store.changedSince(ent, "v30_bd_workplan", 0)) {
            if (Store.str(a, "empCode").equals(Store.str(p, "_owner")) && Api.num(p, "plan_date") == day) {
                plans++;
                worked += "10".equals(Store.str(p, "work_status")) ? 1 : 0;
            }
        }
        done[1] = plans > 0 && worked == plans;
        for (JsonObject c : store.changedSince(ent, "im_circle", 0)) {
            done[2] |= Store.str(a, "account").equals(Store.str(c, "login_id")) && Api.num(c, "createon") >= day;
        }
        com.google.gson.JsonArray data = new com.google.gson.JsonArray();
        for (int i = 0; i < done.length; i++) {
            JsonObject t = new JsonObject();
            t.addProperty("taskCode", 3002 + i);
            t.addProperty("status", done[i] ? 1 : 0);
            data.add(t);
        }
        JsonObject o = Api.answer("0", "");
        o.add("data", data);
        return Api.json(o);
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
