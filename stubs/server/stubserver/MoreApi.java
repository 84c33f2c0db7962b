package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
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
        routes.put("mobile/upgrade/check.do", this::latestVersion);
        routes.put("mobile/invite/desc.do", r -> page("什么是邀请码", "邀请码是系统为每位用户生成的专属号码，可在“邀请好友”中查看和分享。",
                "新朋友注册时填入您的邀请码，注册成功后会出现在您的邀请好友列表中。"));
        routes.put("mobile/task/detail.html", this::taskPage);
        routes.put("mobile/plugin/market.do", this::market);
        routes.put("mobile/integral/share.html", r -> page("荣誉分享", r.params.get("name") + "在" + r.params.get("start") + "年"
                + r.params.get("end") + "月的销售排名为No." + r.params.get("rank") + "。", "突破自我，实现自我。快来为我点赞。"));
        routes.put("mobile/integral/add.do", this::keepIntegral);
        routes.put("mobile/integral/upgrade.do", this::upgradeReward);
        routes.put("mobile/personal/center.do", this::personalCenter);
        routes.put("mobile/integral/record.do", r -> integralHistory(r, false));
        routes.put("mobile/integral/month.do", r -> integralHistory(r, true));
        routes.put("mobile/integral/type.do", this::integralByType);
        routes.put("mobile/achievement/list.do", this::achievements);
        routes.put("push/messageStatus", this::keepMessageStates);
        routes.put("mobile/order/search.do", this::orders);
        StubServer.Handler upload = routes.get("mobile/upload.do");
        routes.put("mobile/upload.do", r -> "2".equals(str(r.json("downlinkReqStr"), "noticeType")) ? answerWarning(r) : upload.handle(r));
        for (String path : new String[]{"downlinkdata/downlink.do", "#downlinkReqStr"}) {
            StubServer.Handler down = routes.get(path);
            routes.put(path, r -> str(r.json("downlinkReqStr"), "type").startsWith("v43OrderList") ? orders(r)
                    : "issueNotice".equals(str(r.json("downlinkReqStr"), "type")) ? warnings(r) : down.handle(r));
        }
    }

    /** An integral task's page (t_class 1-6 as the today's-tasks screen numbers them, t_status 4 done, integral). */
    private StubServer.Res taskPage(StubServer.Req r) {
        String[] names = {"连续使用", "客户拜访", "完成今日计划", "发布个人动态", "考勤", "更新版本"};
        int k = Integer.parseInt(r.params.getOrDefault("t_class", "1"));
        return page(names[Math.max(1, Math.min(6, k)) - 1], "4".equals(r.params.get("t_status")) ? "今日已完成" : "今日未完成",
                (k == 1 ? "每连续使用一天得3积分，最多21积分，" : "完成可得积分，") + "本项积分：" + r.params.get("integral"));
    }

    /** The plugin market's page: the plugins the server holds of the asked type (apptype), one line each, or that there is none. */
    private StubServer.Res market(StubServer.Req r) {
        List<String> lines = new ArrayList<String>();
        for (com.google.gson.JsonElement e : store.seed.getAsJsonArray("plugins")) {
            JsonObject p = e.getAsJsonObject();
            if (str(p, "apptype").equals(r.params.getOrDefault("type", ""))) {
                lines.add(str(p, "appname") + "：" + str(p, "desc") + "（版本" + str(p, "vers") + "）");
            }
        }
        return page("插件市场", lines.isEmpty() ? new String[]{"暂无可用插件"} : lines.toArray(new String[0]));
    }

    /** A plain H5 page: the title and one paragraph a line. */
    private static StubServer.Res page(String title, String... lines) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>");
        for (String l : lines) {
            b.append("<p>").append(esc(l)).append("</p>");
        }
        return new StubServer.Res(200, "text/html;charset=UTF-8", b.append("</body></html>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * A detail asked by kind (promotionDetail, orderDetail) as the detail dialogs read it: one tsText
     * item a field, its label in value ({"text":label}) and what was filled in as text. A form the
     * app sent (module XML: each item's label in original, its filling in infoValue) is rewritten so.
     */
    static String detail(String xml) {
        try {
            org.w3c.dom.Element module = Api.xml(xml);
            if (!"module".equals(module.getTagName())) {
                return xml;
            }
            StringBuilder b = new StringBuilder("<detail>");
            org.w3c.dom.NodeList items = module.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                org.w3c.dom.Element item = (org.w3c.dom.Element) items.item(i);
                JsonObject label = new JsonObject();
                label.addProperty("text", str(com.google.gson.JsonParser.parseString(item.getAttribute("original")).getAsJsonObject(), "text"));
                String text = item.hasAttribute("infoValue") ? item.getAttribute("infoValue") : item.getAttribute("value");
                b.append("<item type=\"tsText\" value=\"").append(attr(label.toString())).append("\" text=\"").append(attr(text)).append("\"/>");
            }
            return b.append("</detail>").toString();
        } catch (Exception e) {
            return xml;
        }
    }

    private static String attr(String s) {
        return esc(s).replace("\"", "&quot;");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A receiver's answer (noticeType 2: id of the warning, content), kept for the warning's sender. */
    private StubServer.Res answerWarning(StubServer.Req r) {
        JsonObject q = r.json("downlinkReqStr");
        JsonObject a = store.accountFor(str(q, "deviceId"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("id", str(q, "id") + "/" + str(a, "empCode"));
        reply.addProperty("codeId", str(q, "id"));
        reply.addProperty("code", str(a, "empCode"));
        reply.addProperty("content", str(q, "content"));
        reply.addProperty("renderTime", String.valueOf(store.now()));
        store.put(str(a, "entCode"), "waring_reply", reply);
        return Api.ok("回复成功");
    }

    /**
     * The warnings sent to the caller since lastUpdateTime (issueNotice), one row each as the app
     * stores a received warning: id, title, sendTime, reponseType, content, pointType, grayRange,
     * messageSender(Name), noticeType 1, and the caller as receiver (isReceiver 0) or copy (1), and
     * those the caller sent (see sent); then the answers to the caller's own warnings (noticeType 2, messageSender the one answering).
     */
    private StubServer.Res warnings(StubServer.Req r) {
        JsonObject q = r.json("downlinkReqStr");
        JsonObject a = store.accountFor(str(q, "deviceId"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        JsonArray rows = new JsonArray();
        for (JsonObject w : store.changedSince(str(a, "entCode"), "ixnofen_issue_waring_tb", Api.time(str(q, "lastUpdateTime")))) {
            boolean to = java.util.Arrays.asList(str(w, "receiver").split(",")).contains(str(a, "empCode"));
            JsonObject sender = store.account(str(w, "sender"));
            if (a == sender) {
                rows.add(sent(w));
            }
            if (!to && !java.util.Arrays.asList(str(w, "copySend").split(",")).contains(str(a, "empCode"))) {
                continue;
            }
            JsonObject row = new JsonObject();
            String[][] fields = {{"id", str(w, "codeId")}, {"title", "1".equals(str(w, "warningType")) ? "拜访警告" : "定位警告"},
                    {"sendTime", str(w, "renderTime")}, {"reponseType", str(w, "responseType")}, {"content", str(w, "content")},
                    {"pointType", str(w, "pointType")}, {"grayRange", str(w, "rateRange")}, {"messageSender", str(sender, "empCode")},
                    {"messageSenderName", str(w, "name")}, {"noticeType", "1"}, {"code", str(a, "empCode")}, {"isReceiver", to ? "0" : "1"}};
            for (String[] f : fields) {
                row.addProperty(f[0], f[1]);
            }
            rows.add(row);
        }
        for (JsonObject reply : store.changedSince(str(a, "entCode"), "waring_reply", Api.time(str(q, "lastUpdateTime")))) {
            JsonObject w = store.row(str(a, "entCode"), "ixnofen_issue_waring_tb", str(reply, "codeId"));
            if (w != null && a == store.account(str(w, "sender"))) { // answers to the caller's warnings
                JsonObject row = new JsonObject();
                String[][] fields = {{"id", str(reply, "codeId")}, {"noticeType", "2"}, {"sendTime", str(reply, "renderTime")},
                        {"content", str(reply, "content")}, {"messageSender", str(reply, "code")}};
                for (String[] f : fields) {
                    row.addProperty(f[0], f[1]);
                }
                rows.add(row);
            }
        }
        JsonObject o = Api.answer("0", "");
        o.addProperty("lastUpdateTime", String.valueOf(store.now()));
        o.addProperty("type", "issueNotice");
        o.add("data", rows);
        return StubServer.Res.json(o);
    }

    /** A warning the caller sent, as its device keeps it: the warning row (noticeType 2) and one row a receiver or copy. */
    private static JsonObject sent(JsonObject w) {
        JsonObject warning = new JsonObject();
        String[][] fields = {{"codeId", str(w, "codeId")}, {"titleType", "1".equals(str(w, "warningType")) ? "拜访警告" : "定位警告"},
                {"renderTime", str(w, "renderTime")}, {"serverTime", str(w, "serverTime")}, {"responseType", str(w, "responseType")},
                {"content", str(w, "content")}, {"deviceId", str(w, "deviceId")}, {"pointType", str(w, "pointType")},
                {"rateRange", str(w, "rateRange")}, {"noticeType", "2"}};
        for (String[] f : fields) {
            warning.addProperty(f[0], f[1]);
        }
        JsonArray receivers = new JsonArray();
        for (String k : new String[]{"receiver", "copySend"}) {
            for (String code : str(w, k).split(",")) {
                if (!code.isEmpty()) {
                    JsonObject r = new JsonObject();
                    r.addProperty("codeId", str(w, "codeId"));
                    r.addProperty("code", code);
                    r.addProperty("noticeType", "2");
                    r.addProperty("isReceiver", "receiver".equals(k) ? "0" : "1");
                    receivers.add(r);
                }
            }
        }
        JsonObject row = new JsonObject();
        row.add("warning", warning);
        row.add("receivers", receivers);
        return row;
    }

    /**
     * Order management (downlinkReqStr: type v43OrderList...Service or v43OrderSearch...Service,
     * pageIndex from 1, pageSize): the enterprise's orders, newest first, one row each with its
     * employee, customer and money.
     */
    private StubServer.Res orders(StubServer.Req r) {
        JsonObject q = r.json("downlinkReqStr");
        JsonObject a = store.accountFor(str(q, "deviceId"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        String ent = str(a, "entCode");
        List<JsonObject> all = store.changedSince(ent, "ixnofen_order_tb", 0);
        all.sort((x, y) -> str(y, "createTime").compareTo(str(x, "createTime"))); // yyyy-MM-dd HH:mm:ss
        int size = q.has("pageSize") ? q.get("pageSize").getAsInt() : 10;
        int from = (Math.max(1, q.has("pageIndex") ? q.get("pageIndex").getAsInt() : 1) - 1) * size;
        JsonArray rows = new JsonArray();
        for (JsonObject o : all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()))) {
            JsonObject customer = store.row(ent, "v30_md_customer", str(o, "customer_code"));
            JsonObject emp = store.row(ent, "v30_md_organization", str(o, "_owner"));
            JsonObject row = new JsonObject();
            String[][] fields = {{"orderId", str(o, "id")}, {"orderCode", str(o, "code")}, {"employeeCode", str(o, "_owner")},
                    {"employeeName", str(emp, "name")}, {"customerCode", str(o, "customer_code")}, {"customerName", str(o, "name")},
                    {"createTime", str(o, "createTime")}, {"lastUpdateTime", str(o, "createTime")}, {"custLevels", str(customer, "levels")},
                    {"examineStatus", str(o, "state")}, {"hasGift", "0"}, {"hasDiscount", "0"}, {"orderCount", "1"},
                    {"totalMoney", str(o, "orderMoney")}, {"productCount", str(o, "productCount")}};
            for (String[] f : fields) {
                row.addProperty(f[0], f[1]);
            }
            row.addProperty("orderSumMoney", Integer.parseInt("0" + str(o, "orderMoney")));
            JsonObject c = new JsonObject();
            c.addProperty("customerCode", str(o, "customer_code"));
            c.addProperty("customerName", str(o, "name"));
            c.addProperty("orderSumAmount", Integer.parseInt("0" + str(o, "orderMoney")));
            c.addProperty("productCount", Integer.parseInt("0" + str(o, "productCount")));
            row.add("data", new JsonArray());
            row.getAsJsonArray("data").add(c);
            rows.add(row);
        }
        JsonObject d = new JsonObject();
        d.add("jsonData", rows);
        JsonObject o = Api.answer("0", "");
        o.add("data", d);
        return StubServer.Res.json(o);
    }

    /**
     * The caller's integral totals (integral, conDay, useDay) kept on its account; or, asked with
     * integralReqStr (honour page), this month's integral, rank and the sum of the one ranked above.
     */
    private StubServer.Res keepIntegral(StubServer.Req r) {
        JsonObject q = fields(r);
        JsonObject a = store.accountFor(str(q, "deviceId"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        JsonObject o = Api.answer("0", "");
        synchronized (store) {
            if (!r.params.containsKey("integralReqStr")) {
                int gained = Integer.parseInt(str(q, "integral").isEmpty() ? "0" : str(q, "integral")) - integral(a);
                if (gained > 0) { // one record of each rise: the integral records and months pages
                    if (!a.has("integralRecords")) {
                        a.add("integralRecords", new JsonArray());
                    }
                    JsonObject rec = new JsonObject();
                    rec.addProperty("id", a.getAsJsonArray("integralRecords").size() + 1);
                    rec.addProperty("integralCode", 0);
                    rec.addProperty("integral", gained);
                    rec.addProperty("integralDayTime", System.currentTimeMillis());
                    rec.addProperty("createon", System.currentTimeMillis());
                    a.getAsJsonArray("integralRecords").add(rec);
                }
                for (String k : new String[]{"integral", "conDay", "useDay"}) {
                    a.addProperty(k, Integer.parseInt(str(q, k).isEmpty() ? "0" : str(q, k)));
                }
                return StubServer.Res.json(o);
            }
            List<Integer> above = above(a);
            JsonObject d = new JsonObject();
            JsonObject month = new JsonObject();
            month.addProperty("INTEGRAL_MM", java.time.LocalDate.now().toString().substring(0, 7));
            month.addProperty("INTEGRAL_SUM", integral(a));
            month.addProperty("RANK_NUM", above.size() + 1);
            d.addProperty("SELF_CURRENT_INTEGRA_SUM", integral(a));
            d.addProperty("PRE_INTEGRAL_RANK", above.size());
            d.addProperty("PRE_INTEGRAL_SUM", above.isEmpty() ? 0 : java.util.Collections.min(above));
            d.add("INTEGRAL_INFO", new JsonArray());
            d.getAsJsonArray("INTEGRAL_INFO").add(month);
            o.add("data", d);
        }
        return StubServer.Res.json(o);
    }

    /**
     * The reward for updating the app (integralReqStr: deviceId; version): 15 integral, as the
     * today's-tasks screen offers it (task 3006), once for each version the caller names.
     */
    private StubServer.Res upgradeReward(StubServer.Req r) {
        JsonObject a = store.accountFor(str(r.json("integralReqStr"), "deviceId"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        String version = r.params.getOrDefault("version", "");
        synchronized (store) {
            if (!a.has("upgradeRewards")) {
                a.add("upgradeRewards", new JsonArray());
            }
            for (com.google.gson.JsonElement v : a.getAsJsonArray("upgradeRewards")) {
                if (v.getAsString().equals(version)) {
                    return Api.ok("该版本已奖励");
                }
            }
            a.getAsJsonArray("upgradeRewards").add(version);
            if (!a.has("integralRecords")) {
                a.add("integralRecords", new JsonArray());
            }
            JsonObject rec = new JsonObject();
            rec.addProperty("id", a.getAsJsonArray("integralRecords").size() + 1);
            rec.addProperty("integralCode", 3006);
            rec.addProperty("integral", 15);
            rec.addProperty("integralDayTime", System.currentTimeMillis());
            rec.addProperty("createon", System.currentTimeMillis());
            a.getAsJsonArray("integralRecords").add(rec);
            a.addProperty("integral", integral(a) + 15);
        }
        return Api.ok("升级奖励15积分");
    }

    /**
     * The caller's integral records (integralReqStr: pageSize, nextId the last id shown), newest
     * first; or the integral it gained in each month (INTEGRAL_MM yyyy-MM, INTEGRAL_SUM), oldest first.
     */
    private StubServer.Res integralHistory(StubServer.Req r, boolean months) {
        JsonObject q = r.json("integralReqStr");
        JsonObject a = store.accountFor(str(q, "deviceId"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        JsonArray out = new JsonArray();
        java.util.TreeMap<String, Integer> byMonth = new java.util.TreeMap<String, Integer>();
        synchronized (store) {
            JsonArray all = a.has("integralRecords") ? a.getAsJsonArray("integralRecords") : new JsonArray();
            int next = q.has("nextId") ? q.get("nextId").getAsInt() : 0;
            int size = q.has("pageSize") ? q.get("pageSize").getAsInt() : 10;
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject rec = all.get(i).getAsJsonObject();
                byMonth.merge(new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date(rec.get("createon").getAsLong())),
                        rec.get("integral").getAsInt(), Integer::sum);
                if (!months && out.size() < size && (next <= 0 || rec.get("id").getAsInt() < next)) {
                    out.add(rec.deepCopy());
                }
            }
        }
        for (Map.Entry<String, Integer> m : months ? byMonth.entrySet() : new java.util.HashSet<Map.Entry<String, Integer>>()) {
            JsonObject o = new JsonObject();
            o.addProperty("INTEGRAL_MM", m.getKey());
            o.addProperty("INTEGRAL_SUM", m.getValue());
            out.add(o);
        }
        JsonObject o = Api.answer("0", "");
        o.addProperty("lastUpdateTime", String.valueOf(store.now()));
        o.add("data", out);
        return StubServer.Res.json(o);
    }

    /**
     * The caller's kept integral by kind (INTEGRAL_TYPE 1 medals, 2 achievements, 3 integral tasks,
     * INTEGRAL_SUM): the app reports only the totals of its integral tasks, so all it keeps is kind 3.
     */
    private StubServer.Res integralByType(StubServer.Req r) {
        JsonObject a = store.accountFor(str(r.json("integralReqStr"), "deviceId"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        JsonObject tasks = new JsonObject();
        tasks.addProperty("INTEGRAL_TYPE", 3);
        synchronized (store) {
            tasks.addProperty("INTEGRAL_SUM", integral(a));
        }
        JsonObject o = Api.answer("0", "");
        o.add("data", new JsonArray());
        o.getAsJsonArray("data").add(tasks);
        return StubServer.Res.json(o);
    }

    /** The push service's message states (body {"data": [{userId, status, code, topic}]}), kept on the account each names. */
    private StubServer.Res keepMessageStates(StubServer.Req r) {
        synchronized (store) {
            for (com.google.gson.JsonElement e : com.google.gson.JsonParser.parseString(r.body).getAsJsonObject().getAsJsonArray("data")) {
                JsonObject a = store.accountFor(str(e.getAsJsonObject(), "userId"));
                if (a == null) {
                    return Api.notLoggedIn();
                }
                if (!a.has("messageStates")) {
                    a.add("messageStates", new JsonArray());
                }
                a.getAsJsonArray("messageStates").add(e);
            }
        }
        return Api.ok("");
    }

    /**
     * The caller's medals (module_id below 2000) and achievements (seed "achievements": module_id,
     * module_title, module_description, unit), each with its counts: for "level" the level its kept
     * integral reaches, else the number of the caller's rows in the table that "count" names.
     */
    private StubServer.Res achievements(StubServer.Req r) {
        JsonObject a = store.accountFor(str(r.json("integralReqStr"), "deviceId"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        JsonArray rows = new JsonArray();
        synchronized (store) {
            for (com.google.gson.JsonElement e : store.seed.getAsJsonArray("achievements")) {
                JsonObject row = e.getAsJsonObject().deepCopy();
                String counted = str(row, "count");
                int n = 0;
                if ("level".equals(counted)) {
                    n = level(a);
                } else {
                    for (JsonObject k : store.changedSince(str(a, "entCode"), counted, 0)) {
                        n += str(a, "empCode").equals(str(k, "_owner")) ? 1 : 0;
                    }
                }
                row.remove("count");
                row.addProperty("counts", n);
                rows.add(row);
            }
        }
        JsonObject o = Api.answer("0", "");
        o.add("data", rows);
        return StubServer.Res.json(o);
    }

    /** The level the kept integral reaches: 140 points a level, up to 10. */
    private static int level(JsonObject a) {
        return Math.min(10, integral(a) / 140 + 1);
    }

    private static int integral(JsonObject a) {
        return a.has("integral") ? a.get("integral").getAsInt() : 0;
    }

    /** The integrals of the accounts of the caller's enterprise that are above it. */
    private List<Integer> above(JsonObject a) {
        List<Integer> out = new ArrayList<Integer>();
        for (JsonObject b : store.accounts.values()) {
            if (str(a, "entCode").equals(str(b, "entCode")) && integral(b) > integral(a)) {
                out.add(integral(b));
            }
        }
        return out;
    }

    /**
     * The caller's personal centre: its kept integral and use days, the level they reach (140
     * points a level, up to 10) and its rank by integral among its enterprise's accounts.
     */
    private StubServer.Res personalCenter(StubServer.Req r) {
        JsonObject a = store.accountFor(str(fields(r), "deviceId"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        JsonObject d = new JsonObject();
        synchronized (store) {
            d.addProperty("integral", integral(a));
            d.addProperty("integralLevel", level(a));
            d.addProperty("conDay", a.has("conDay") ? a.get("conDay").getAsInt() : 0);
            d.addProperty("useDay", a.has("useDay") ? a.get("useDay").getAsInt() : 0);
            d.addProperty("rankNum", above(a).size() + 1);
        }
        JsonObject o = Api.answer("0", "");
        o.add("data", d);
        return StubServer.Res.json(o);
    }

    /**
     * The newest release of the asking package (downlinkReqStr: type latestVersion, packageName,
     * versionName): flag 1 when it is newer than the app's version, its package file (kept under
     * files/, named by version) and that file's MD5.
     */
    private StubServer.Res latestVersion(StubServer.Req r) throws Exception {
        JsonObject q = r.json("downlinkReqStr");
        JsonObject newest = null;
        for (com.google.gson.JsonElement e : store.seed.getAsJsonArray("releases")) {
            JsonObject v = e.getAsJsonObject();
            if (str(v, "packageName").equals(str(q, "packageName")) && (newest == null || newer(str(v, "versionName"), str(newest, "versionName")))) {
                newest = v;
            }
        }
        if (newest == null) {
            return Api.fail("1", "没有该应用的版本");
        }
        String file = str(newest, "packageName") + "-" + str(newest, "versionName") + ".apk";
        byte[] apk = (str(newest, "packageName") + " " + str(newest, "versionName")).getBytes("UTF-8");
        synchronized (store) {
            store.files.put(file, apk);
        }
        JsonObject o = Api.answer("0", "");
        o.addProperty("flag", newer(str(newest, "versionName"), str(q, "versionName")) ? "1" : "0");
        o.addProperty("versionName", str(newest, "versionName"));
        o.addProperty("versionPath", "http://" + r.host + "/files/" + file);
        o.addProperty("versionMd5", String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(apk))));
        o.addProperty("versionTitle", str(newest, "versionTitle"));
        o.addProperty("versionSummary", str(newest, "versionSummary"));
        return StubServer.Res.json(o);
    }

    /** Whether dotted version a is above b (4.4.0 > 4.3.4). */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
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
