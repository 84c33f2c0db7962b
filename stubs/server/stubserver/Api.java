/*
 * Answers the mobile app's HTTP requests: register maps each path to a handler, and a request on
 * an unknown path gets a '#' kind, which kind derives from the fields it carries. Each handler
 * reads the request's JSON fields, finds the calling account in the shared Store, and answers a
 * JSON object with result and desc. Login, terminal check and trial login bind a device to an
 * account, and from then on the data, IM, customer and task handlers find the caller by device id,
 * account or login id. Uplinks are kept as records that downlink hands back by type and creation
 * time, and a form document carried in one also fills the order, promotion and work-history
 * tables.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static stubserver.Store.str;

/**
 * The stand-in server's request handlers. Answers are JSON objects with "result" ("0" = done)
 * and "desc" (the text the app shows), as the app's parsers read them.
 */
class Api {
    private final Store store;

    Api(Store store) {
        this.store = store;
    }

    void register(Map<String, StubServer.Handler> routes) {
        routes.put("userlogin/login.do", r -> login(r, false));
        routes.put("userlogin/loginValidate.do", r -> login(r, true));
        routes.put("userlogin/checkLoginAndPw.do", r -> login(r, false));
        routes.put("userlogin/terminalValidate.do", this::terminal);
        routes.put("userlogin/getVerifyCodeImg.do", this::picture);
        routes.put("userlogin/sendSmsCode.do", r -> sendSms(r, false));
        routes.put("userlogin/sendSmsCodeByVerifyCode.do", r -> sendSms(r, true));
        routes.put("userlogin/checkSmsCode.do", this::checkSms);
        routes.put("userlogin/registerEmplInfo.do", this::registerAccount);
        routes.put("userlogin/resetPassword.do", this::resetPassword);
        routes.put("userlogin/resetPasswordForOldPw.do", this::changePassword);
        routes.put("userlogin/logout.do", this::logout);
        routes.put("userlogin/syncEmplInfo.do", this::selfInfo);
        routes.put("userlogin/uploadEmplInfo.do", this::updateSelfInfo);
        routes.put("userlogin/industryList.do", this::industries);
        routes.put("userlogin/experienceLogin.do", this::experienceLogin);
        routes.put("downlinkdata/downlink.do", this::downlink);
        routes.put("uplinkdata/uplink.do", this::uplink);
        routes.put("mobile/upload.do", this::uplink);
        routes.put("mobile/download.do", this::modules);
        routes.put("mobile/plugin/list.do", this::plugins);
        routes.put("im/initImInfo.do", this::imInit);
        routes.put("files", this::file);
        // IM: conversations and messages kept on the server, groups, contacts, the work circle
        routes.put("im/addConversation.do", r -> conversations(r, false));
        routes.put("im/modifyConversation.do", r -> conversations(r, true));
        routes.put("im/getConversationList.do", this::conversationList);
        routes.put("im/getSingleChatMessages.do", r -> chatMessages(r, false));
        routes.put("im/getMultChatMessages.do", r -> chatMessages(r, true));
        routes.put("im/deleteMessage.do", this::deleteMessage);
        routes.put("im/createGroup.do", this::createGroup);
        routes.put("im/editGroup.do", this::editGroup);
        routes.put("im/getGroupInfo.do", this::groupInfo);
        routes.put("im/setTopGroup.do", r -> groupSetting(r, "is_top"));
        routes.put("im/setNoDisturbGroup.do", r -> groupSetting(r, "is_nodisturbing"));
        routes.put("im/setShowMemberName.do", r -> groupSetting(r, "is_show_group_memuser_name"));
        routes.put("mobile/worktask/receiveState.do", r -> groupSetting(r, "receive_work_state"));
        routes.put("mobile/worktask/sendState.do", r -> groupSetting(r, "send_work_state"));
        routes.put("im/getUserInfo.do", this::userInfo);
        routes.put("im/sendCircleMessage.do", this::sendCircle);
        routes.put("im/commentCircleMessage.do", this::commentCircle);
        routes.put("im/getCircleMessage.do", this::circleList);
        routes.put("im/searchCircleMessage.do", this::circleList);
        routes.put("im/getMessage.do", this::circleList);
        routes.put("im/getCommentCircleMessage.do", this::circleComments);
        routes.put("im/getComments.do", this::circleComments);
        routes.put("im/setCircleShareManager.do", r -> accountSetting(r, "moduleIds"));
        routes.put("im/setCircleAuthManager.do", r -> accountSetting(r, "authType"));
        // visit plans and routes
        routes.put("v40VisitPlan/saveVisitPlan.do", r -> plan(r, "save"));
        routes.put("v40VisitPlan/updateVisitPlan.do", r -> plan(r, "update"));
        routes.put("v40VisitPlan/deleteVisitPlan.do", r -> plan(r, "delete"));
        routes.put("v40VisitRoute/saveVisitRoute.do", r -> route(r, false));
        routes.put("v40VisitRoute/updateVisitRoute.do", r -> route(r, false));
        routes.put("v40VisitRoute/deleteVisitRoute.do", r -> route(r, true));
        // customers
        routes.put("mobile/customer/addCustomer.do", this::addCustomer);
        routes.put("mobile/customer/setCustomerTop.do", this::customerTop);
        routes.put("mobile/customer/saveCustomerFollow.do", this::customerFollow);
        routes.put("mobile/customer/updateCustomerRemarks.do", this::customerInfo);
        routes.put("mobile/customer/updateCustomerPicAndDes.do", this::customerInfo);
        routes.put("mobile/customer/getPicture.do", this::customerInfo);
        routes.put("mobile/customer/getCustomerPlan.do", this::customerPlans);
        routes.put("mobile/customer/queryCustomerVisitHisInfo.do", this::visitHistory);
        routes.put("mobile/customer/news.do", this::news);
        // forms (orders, promotions, other module documents: kept by uplink) and their details
        routes.put("mobile/getDetailInformation.do", this::uplink);
        routes.put("mobile/module/data.do", this::document);
        routes.put("mobile/aah_detailinfor.do", this::document);
        // apply and approve, work tasks
        routes.put("mobile/apply/apply.do", this::apply);
        routes.put("mobile/apply/approve.do", r -> approve(r, false));
        routes.put("mobile/apply/withdraw.do", r -> approve(r, true));
        routes.put("mobile/worktask/create.do", this::createTask);
        routes.put("mobile/worktask/submit.do", r -> taskReport(r, true));
        routes.put("mobile/worktask/location.do", r -> taskReport(r, false));
        routes.put("mobile/worktask/cancel.do", r -> taskState(r, false));
        routes.put("mobile/worktask/delete.do", r -> taskState(r, true));
        routes.put("mobile/worktask/detail.do", this::taskDetail);
        routes.put("mobile/attendance/attendance.do", this::serverTime);
        routes.put("mobile/feedback.do", this::feedback);
        routes.put("#downlinkReqStr", this::downlink);
        routes.put("#uplinkStr", this::uplink);
        routes.put("#userImReqStr", this::imInit);
        routes.put("#userLoginReqStr", r -> r.json("userLoginReqStr").has("industryType")
                ? experienceLogin(r) : login(r, false));
        routes.put("#modules", this::modules);
        routes.put("#terminal", this::terminal);
        routes.put("#industries", this::industries);
    }

    /** The kind of a request on a path not known, told by its fields (null when none fits). */
    static String kind(StubServer.Req r) {
        for (String field : new String[]{"downlinkReqStr", "uplinkStr", "userImReqStr", "userLoginReqStr"}) {
            if (r.params.containsKey(field)) {
                return "#" + field;
            }
        }
        if (r.params.containsKey("version") && r.params.containsKey("lastUpdateTime")) {
            return "#modules";
        }
        if (r.params.isEmpty() && r.body.contains("\"isSyncConfig\"")) {
            return "#terminal";
        }
        return "GET".equals(r.method) && r.params.keySet().equals(java.util.Collections.singleton("account"))
                ? "#industries" : null;
    }

    static JsonObject answer(Object result, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("result", String.valueOf(result));
        o.addProperty("desc", desc);
        return o;
    }

    static StubServer.Res ok(String desc) {
        return StubServer.Res.json(answer("0", desc));
    }

    static StubServer.Res fail(String result, String desc) {
        return StubServer.Res.json(answer(result, desc));
    }

    /* ------------------------------------------------------------ accounts */

    /**
     * The account and its person as the app saves them after login: the fields at the top and
     * again under "data"; confData is the enterprise's configuration (a JSON array, as text).
     */
    private JsonObject userInfo(JsonObject a, String result, String desc) {
        String ent = str(a, "entCode");
        JsonObject emp = store.employee(a);
        JsonObject dept = emp == null ? null : store.findRowByCode(ent, "v30_md_organization", str(emp, "parentCode"));
        JsonObject e = store.enterprises.get(ent);
        JsonObject u = new JsonObject();
        u.addProperty("account", str(a, "account"));
        u.addProperty("loginId", str(a, "account"));
        u.addProperty("userCode", str(a, "empCode"));
        u.addProperty("empCode", str(a, "empCode"));
        u.addProperty("empName", str(emp, "name"));
        u.addProperty("dptCode", str(dept, "code"));
        u.addProperty("dptName", str(dept, "name"));
        u.addProperty("isOwner", str(emp, "isOwner"));
        u.addProperty("telphone", str(emp, "telphone"));
        for (String k : new String[]{"email", "duty", "headerUrl", "consigneeAddress"}) {
            u.addProperty(k, str(a, k));
        }
        u.addProperty("entCode", ent);
        u.addProperty("entName", str(e, "entName"));
        u.addProperty("entPicPath", str(e, "entPicPath"));
        u.addProperty("confData", e != null && e.has("confData") ? e.get("confData").toString()
                : store.seed.get("confData").toString());
        JsonObject o = answer(result, desc);
        for (String k : u.keySet()) {
            o.add(k, u.get(k));
        }
        o.addProperty("imLoginId", str(a, "account"));
        o.addProperty("imLoginPwd", imPassword(a));
        for (String k : new String[]{"integral", "conDay", "useDay"}) { // the integral the server keeps for the account
            o.addProperty(k, a.has(k) ? a.get(k).getAsInt() : 0);
        }
        o.add("data", u);
        return o;
    }

    private String imPassword(JsonObject a) {
        synchronized (store) {
            if (!a.has("imPwd")) {
                a.addProperty("imPwd", Long.toHexString(store.random.nextLong()));
            }
            return str(a, "imPwd");
        }
    }

    /** Login, its revalidation by the background service, and the password check. */
    private StubServer.Res login(StubServer.Req r, boolean validate) {
        JsonObject q = r.json("userLoginReqStr");
        JsonObject a = store.accounts.get(str(q, "account"));
        if (a == null || !str(a, "password").equals(Store.passwordForm(str(q, "password")))) {
            return fail("2", "账号或密码错误");
        }
        String device = str(q, "deviceId");
        synchronized (store) {
            if (validate && !str(a, "deviceId").isEmpty() && !str(a, "deviceId").equals(device)) {
                return fail("7", "您的账号已在其他设备登录");
            }
            bind(a, device);
        }
        boolean demo = a.has("demo") && a.get("demo").getAsBoolean();
        return StubServer.Res.json(userInfo(a, demo ? "1" : "0", "登录成功"));
    }

    /** The device check of terminals (raw JSON body): only registered terminals pass. */
    private StubServer.Res terminal(StubServer.Req r) {
        String device = str(r.json("deviceId"), "deviceId");
        JsonObject a = store.accounts.get(store.terminals.get(device));
        if (a == null) {
            return fail("1", "该设备未登记为企业终端");
        }
        bind(a, device);
        return StubServer.Res.json(userInfo(a, "0", "验证成功"));
    }

    private void bind(JsonObject a, String device) {
        synchronized (store) {
            a.addProperty("deviceId", device);
            store.devices.put(device, str(a, "account"));
        }
    }

    /** A picture of a fresh four-character code for the token given as env. */
    private StubServer.Res picture(StubServer.Req r) throws Exception {
        String env = str(r.json("userLoginReqStr"), "env");
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(chars.charAt(store.random.nextInt(chars.length())));
        }
        synchronized (store) {
            store.pictureCodes.put(env, code.toString());
        }
        System.out.println("[stubserver] picture code for " + env + ": " + code);
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
        g.drawString(code.toString(), 14, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return new StubServer.Res(200, "image/png", png.toByteArray());
    }

    /** Sends a code for register, resetpw or isExp; the picture code is checked and used up first. */
    private StubServer.Res sendSms(StubServer.Req r, boolean withPicture) {
        JsonObject q = r.json("userLoginReqStr");
        String account = str(q, "account");
        if (withPicture) {
            String expected;
            synchronized (store) {
                expected = store.pictureCodes.remove(str(q, "env"));
            }
            if (expected == null || !expected.equalsIgnoreCase(str(q, "verifyCode"))) {
                return fail("2", "图片验证码错误");
            }
        }
        if (!account.matches("1\\d{10}")) {
            return fail("2", "手机号码格式不正确");
        }
        String type = str(q, "reqType");
        if ("register".equals(type) && store.accounts.containsKey(account)) {
            return fail("1", "该手机号已注册，请直接登录");
        }
        if ("resetpw".equals(type) && !store.accounts.containsKey(account)) {
            return fail("3", "该手机号尚未注册");
        }
        store.sendSms(account, type);
        return ok("验证码已发送，请注意查收");
    }

    private StubServer.Res checkSms(StubServer.Req r) {
        JsonObject q = r.json("userLoginReqStr");
        if (!store.smsValid(str(q, "account"), str(q, "verificationCode"))) {
            return fail("1", "验证码错误或已过期");
        }
        String invitation = str(q, "invitationCode");
        if (!invitation.isEmpty() && inviter(invitation) == null) {
            return fail("2", "邀请码无效");
        }
        return ok("验证成功");
    }

    /** The logged-in account a request names by account, else by device id. */
    private JsonObject caller(JsonObject q) {
        return store.accountFor(str(q, "account").isEmpty() ? str(q, "deviceId") : str(q, "account"));
    }

    private JsonObject inviter(String code) {
        for (JsonObject a : store.accounts.values()) {
            if (code.equals(str(a, "invitationCode"))) {
                return a;
            }
        }
        return null;
    }

    /** A new account with its own enterprise, whose first employee (and owner) it is. */
    private StubServer.Res registerAccount(StubServer.Req r) {
        JsonObject q = r.json("userLoginReqStr");
        String account = str(q, "account");
        if (!store.smsValid(account, str(q, "verificationCode"))) {
            return fail("2", "验证码错误或已过期");
        }
        synchronized (store) {
            if (store.accounts.containsKey(account)) {
                return fail("1", "该手机号已注册，请直接登录");
            }
            String ent = "E" + store.now();
            JsonObject e = new JsonObject();
            e.addProperty("entCode", ent);
            e.addProperty("entName", str(q, "entName"));
            e.addProperty("industry", str(q, "apkType"));
            store.enterprises.put(ent, e);
            JsonObject dept = new JsonObject();
            dept.addProperty("code", ent + "D");
            dept.addProperty("parentCode", "");
            dept.addProperty("name", str(q, "entName"));
            dept.addProperty("isEmployee", "0");
            dept.addProperty("status", "0");
            store.put(ent, "v30_md_organization", dept);
            JsonObject emp = new JsonObject();
            emp.addProperty("code", ent + "P1");
            emp.addProperty("deviceId", account);
            emp.addProperty("parentCode", ent + "D");
            emp.addProperty("name", str(q, "name"));
            emp.addProperty("isOwner", "1");
            emp.addProperty("telphone", account);
            emp.addProperty("isEmployee", "1");
            emp.addProperty("status", "0");
            store.put(ent, "v30_md_organization", emp);
            JsonObject a = new JsonObject();
            a.addProperty("account", account);
            a.addProperty("password", Store.passwordForm(str(q, "password")));
            a.addProperty("entCode", ent);
            a.addProperty("empCode", ent + "P1");
            a.addProperty("email", str(q, "email"));
            store.accounts.put(account, a);
            store.smsCodes.remove(account);
        }
        JsonObject o = answer(0, "注册成功");
        o.addProperty("result", 0);
        return StubServer.Res.json(o);
    }

    private StubServer.Res resetPassword(StubServer.Req r) {
        JsonObject q = r.json("userLoginReqStr");
        String account = str(q, "account");
        JsonObject a = store.accounts.get(account);
        if (a == null || !store.smsValid(account, str(q, "verificationCode"))) {
            return fail("2", "验证码错误或已过期");
        }
        synchronized (store) {
            a.addProperty("password", Store.passwordForm(str(q, "password")));
            store.smsCodes.remove(account);
        }
        return ok("密码重置成功");
    }

    private StubServer.Res changePassword(StubServer.Req r) {
        JsonObject q = r.json("userLoginReqStr");
        JsonObject a = store.accounts.get(str(q, "account"));
        if (a == null || !str(a, "password").equals(Store.passwordForm(str(q, "oldPassword")))) {
            return fail("2", "原密码错误");
        }
        synchronized (store) {
            a.addProperty("password", Store.passwordForm(str(q, "password")));
        }
        return ok("密码修改成功");
    }

    private StubServer.Res logout(StubServer.Req r) {
        JsonObject q = r.json("userLoginReqStr");
        JsonObject a = caller(q);
        if (a == null) {
            return fail("1", "账号未登录");
        }
        synchronized (store) {
            final String account = str(a, "account");
            store.devices.values().removeIf(v -> v.equals(account));
            a.remove("deviceId");
        }
        return ok("已退出登录");
    }

    /** The person's own profile (the app's talnodex_self_info row). */
    private StubServer.Res selfInfo(StubServer.Req r) {
        JsonObject q = r.json("userLoginReqStr");
        JsonObject a = caller(q);
        if (a == null) {
            return fail("1", "账号未登录");
        }
        JsonObject o = answer("0", "");
        o.add("data", selfRow(a));
        return StubServer.Res.json(o);
    }

    private JsonObject selfRow(JsonObject a) {
        JsonObject u = userInfo(a, "0", "").getAsJsonObject("data");
        JsonObject row = new JsonObject();
        row.addProperty("id", 1);
        row.addProperty("account", str(u, "account"));
        row.addProperty("name", str(u, "empName"));
        row.addProperty("code", str(u, "empCode"));
        row.addProperty("apkType", str(store.enterprises.get(str(a, "entCode")), "industry"));
        row.addProperty("email", str(u, "email"));
        row.addProperty("orgName", str(u, "dptName"));
        row.addProperty("photoPath", str(u, "headerUrl"));
        row.addProperty("title", str(u, "duty"));
        row.addProperty("entCode", str(u, "entCode"));
        row.addProperty("entName", str(u, "entName"));
        return row;
    }

    /** Changes the person's name, e-mail, title or picture. */
    private StubServer.Res updateSelfInfo(StubServer.Req r) {
        JsonObject q = r.json("userLoginReqStr");
        JsonObject a = caller(q);
        if (a == null) {
            return fail("1", "账号未登录");
        }
        synchronized (store) {
            JsonObject emp = store.employee(a);
            if (emp != null && q.has("name")) {
                emp.addProperty("name", str(q, "name"));
                store.put(str(a, "entCode"), "v30_md_organization", emp);
            }
            for (String k : new String[]{"email", "duty", "headerUrl"}) {
                if (q.has(k)) {
                    a.addProperty(k, str(q, k));
                }
            }
            if (q.has("title")) {
                a.addProperty("duty", str(q, "title"));
            }
        }
        return ok("保存成功");
    }

    private StubServer.Res industries(StubServer.Req r) {
        JsonObject o = answer("0", "");
        o.add("data", store.seed.get("industries"));
        return StubServer.Res.json(o);
    }

    /** The trial: the caller is let into the demonstration account of the chosen industry. */
    private StubServer.Res experienceLogin(StubServer.Req r) {
        JsonObject q = r.json("userLoginReqStr");
        for (JsonObject a : store.accounts.values()) {
            if (a.has("demo") && str(q, "industryType").equals(str(a, "industry"))) {
                bind(a, str(q, "deviceId"));
                return StubServer.Res.json(userInfo(a, "0", "验证成功"));
            }
        }
        return fail("1", "该行业暂无体验账号");
    }

    /* ------------------------------------------------------------ data */

    /** A time as the date string the app's SQL reads with datetime(). */
    static String dateTime(long time) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(time));
    }

    static long time(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Downlinks. "time" answers the server clock (plain milliseconds); "welcomePic" the splash
     * picture setting; a table type answers {"result","type","data":[rows changed after
     * lastUpdateTime],"lastUpdateTime","pageCount","totalCount","version"}; a request whose
     * lastUpdateTime is an object of type -> time (initial/base) answers
     * {"result","data":{type:[rows]},"lastUpdateTime"}; other types answer what was uplinked under
     * that type.
     */
    private StubServer.Res downlink(StubServer.Req r) {
        JsonObject q = r.json("downlinkReqStr");
        String type = str(q, "type");
        long now = store.now();
        if ("time".equals(type)) {
            return StubServer.Res.text(String.valueOf(now));
        }
        if ("welcomePic".equals(type)) {
            JsonObject o = store.seed.getAsJsonObject("welcomePic").deepCopy();
            o.addProperty("result", "0");
            return StubServer.Res.json(o);
        }
        JsonObject a = store.accountFor(str(q, "deviceId").isEmpty() ? str(q, "loginId") : str(q, "deviceId"));
        if (a == null) {
            return fail("5", "设备未登录");
        }
        String ent = str(a, "entCode");
        JsonObject o = answer("0", "");
        o.addProperty("lastUpdateTime", String.valueOf(now));
        String since = str(q, "lastUpdateTime");
        if (since.trim().startsWith("{")) {
            JsonObject times = JsonParser.parseString(since).getAsJsonObject();
            JsonObject data = new JsonObject();
            for (String t : times.keySet()) {
                data.add(t, Store.array(rows(ent, a, t, time(str(times, t)), q)));
            }
            o.add("data", data);
            return StubServer.Res.json(o);
        }
        if ("syncDaily".equals(type)) {
            return dailies(ent, a, q);
        }
        if ("syncApprovalInfo".equals(type)) {
            return approvals(ent, str(a, "empCode"), time(since), o);
        }
        List<JsonObject> rows = rows(ent, a, type, time(since), q);
        int total = rows.size();
        if (q.has("nextId")) {
            List<JsonObject> after = new ArrayList<JsonObject>();
            for (JsonObject row : rows) {
                if (time(str(row, "id")) > time(str(q, "nextId"))) {
                    after.add(row);
                }
            }
            rows = after;
        }
        if (q.has("pageSize")) {
            int size = Math.max(1, q.get("pageSize").getAsInt());
            int from = q.has("pageIndex") ? (Math.max(1, q.get("pageIndex").getAsInt()) - 1) * size : 0;
            rows = rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size()));
        }
        o.addProperty("type", type);
        o.add("data", Store.array(rows));
        if ("v40SyncCuscontacts".equals(type)) {
            o.add("contactJsonContent", contactCards(rows));
        }
        o.addProperty("pageCount", rows.size());
        o.addProperty("totalCount", total);
        o.addProperty("version", String.valueOf(now));
        return StubServer.Res.json(o);
    }

    /**
     * A page (pageSize, newest first, after beginTime and before endTime) of the caller's own
     * dailies (selfDaily 1) or of the others' (0; only deptEmployeeCodes when given), as the daily
     * list reads them: {"code":"0","dailyList":[{content, time, employeeCode, employeeName, ...}]}.
     */
    private StubServer.Res dailies(String ent, JsonObject a, JsonObject q) {
        List<String> staff = split(str(q, "deptEmployeeCodes"));
        List<JsonObject> page = new ArrayList<JsonObject>();
        for (JsonObject d : rows(ent, a, "syncDaily", 0, q)) {
            String emp = str(d, "employeeCode");
            long t = num(d, "createon");
            boolean mine = emp.equals(str(a, "empCode"));
            if (("1".equals(str(q, "selfDaily")) ? mine : !mine && (staff.isEmpty() || staff.contains(emp)))
                    && t > num(q, "beginTime") && (num(q, "endTime") <= 0 || t < num(q, "endTime"))) {
                JsonObject e = new JsonObject();
                e.addProperty("content", str(d, "content"));
                e.addProperty("time", t);
                e.addProperty("syncTime", t);
                e.addProperty("createTime", String.valueOf(t));
                e.addProperty("dailyTime", String.valueOf(t));
                e.addProperty("employeeCode", emp);
                e.addProperty("employeeName", str(emp(ent, emp), "name"));
                page.add(0, e);
            }
        }
        JsonObject o = answer("0", "");
        o.addProperty("code", "0");
        o.add("dailyList", Store.array(page.subList(0, Math.min(page.size(), q.has("pageSize") ? q.get("pageSize").getAsInt() : 20))));
        return StubServer.Res.json(o);
    }

    /** Contacts as the app's contact cards: name and phone ([{label: number}]), and the lists a card was sent with. */
    static JsonArray contactCards(List<JsonObject> rows) {
        JsonArray cards = new JsonArray();
        for (JsonObject k : rows) {
            JsonObject card = new JsonObject();
            card.addProperty("name", str(k, "contactsName"));
            JsonArray phones = new JsonArray();
            if (!str(k, "contactsTel").isEmpty()) {
                JsonObject phone = new JsonObject();
                phone.addProperty("手机", str(k, "contactsTel"));
                phones.add(phone);
            }
            card.add("phone", phones);
            for (String field : k.keySet()) {
                if (k.get(field).isJsonArray()) {
                    card.add(field, k.get(field)); // a card kept as the app sent it: its labelled lists
                }
            }
            cards.add(card);
        }
        return cards;
    }

    /**
     * The rows of a downlink type: computed ones (tasks, a customer's contacts and visits, daily
     * reports, accompanying people), else a table's rows (a row with "_owner" only for that employee), else what was
     * uplinked under the type; a request naming a customerCode gets only that customer's rows.
     */
    private List<JsonObject> rows(String ent, JsonObject account, String type, long since, JsonObject q) {
        String table = Store.TYPE_TABLES.get(type);
        List<JsonObject> out = new ArrayList<JsonObject>();
        if ("syncEmplInfo".equals(type)) {
            out.add(selfRow(account));
            return out;
        }
        if ("syncWorkTaskV433".equals(type) || "v43SyncWorkTaskService".equals(type)) {
            return tasks(ent, account, since, q);
        }
        if ("customerDistribution".equals(type)) {
            return visitsOf(ent, str(q, "customerCode"));
        }
        if ("syncSuperOrgsInfo".equals(type)) {
            return VisitsApi.accompanying(store, ent, account, since);
        }
        if ("syncDaily".equals(type)) {
            for (JsonObject u : store.uplinks(null)) {
                if (ent.equals(str(u, "entCode")) && str(u, "type").toLowerCase().contains("daily") && u.get("data").isJsonObject()) {
                    JsonObject d = u.getAsJsonObject("data").deepCopy();
                    d.addProperty("employeeCode", str(store.accounts.get(str(u, "account")), "empCode"));
                    d.addProperty("createon", u.get("createon").getAsLong());
                    out.add(d);
                }
            }
            return out;
        }
        if ("v40SyncCuscontacts".equals(type)) {
            table = "v30_md_contacts";
        }
        List<JsonObject> all = new ArrayList<JsonObject>();
        if (table != null) {
            all = store.changedSince(ent, table, since);
        } else {
            for (JsonObject u : store.uplinks(type)) {
                if (ent.equals(str(u, "entCode")) && u.get("createon").getAsLong() > since && u.get("data").isJsonObject()) {
                    all.add(u.getAsJsonObject("data"));
                }
            }
        }
        String customer = str(q, "customerCode");
        for (JsonObject stored : all) {
            JsonObject row = stored.deepCopy();
            if ("v30_md_organization".equals(table) && !str(account, "deviceId").isEmpty() && str(account, "account").equals(str(row, "deviceId"))) {
                row.addProperty("deviceId", str(account, "deviceId")); // the caller's own row (a copy) carries the device it logged in with, as the app looks itself up
            }
            String owner = str(row, "_owner");
            row.remove("_owner");
            if ((owner.isEmpty() || owner.equals(str(account, "empCode"))) && (customer.isEmpty()
                    || customer.equals(str(row, "customer_code")) || customer.equals(str(row, "customerCode"))
                    || customer.equals(str(row, "code")))) {
                out.add(row);
            }
        }
        return out;
    }

    /**
     * Uplinks and uploads: {"type", "data"} (or the plain fields) is stored with its files, and the
     * answer hands the stored record back: {"result":"0","desc","id","data","files":[paths]}.
     */
    private StubServer.Res uplink(StubServer.Req r) {
        if (r.path.endsWith("uplink.do") && r.params.containsKey("downlinkReqStr") && !r.params.containsKey("uplinkStr")) {
            return downlink(r);
        }
        if (r.params.containsKey("version") && r.params.containsKey("lastUpdateTime") && !r.params.containsKey("uplinkStr")) {
            return modules(r); // the module configuration that start-up sync fetches here
        }
        JsonObject q = r.params.containsKey("uplinkStr") || r.body.trim().startsWith("{") ? r.json("uplinkStr")
                : r.params.containsKey("downlinkReqStr") ? r.json("downlinkReqStr") : new JsonObject();
        for (Map.Entry<String, String> p : r.params.entrySet()) {
            if (!"uplinkStr".equals(p.getKey()) && !"downlinkReqStr".equals(p.getKey()) && !q.has(p.getKey())) {
                q.addProperty(p.getKey(), p.getValue());
            }
        }
        JsonElement data = q.has("data") ? q.get("data") : q;
        if (data.isJsonPrimitive() && data.getAsString().trim().startsWith("{")) {
            data = JsonParser.parseString(data.getAsString());
        }
        JsonObject a = null;
        for (JsonObject o : new JsonObject[]{data.isJsonObject() ? data.getAsJsonObject() : null, q}) {
            for (String k : new String[]{"deviceId", "loginId", "account"}) {
                a = a == null && o != null ? store.accountFor(str(o, k)) : a;
            }
        }
        if (a != null && data.isJsonObject() && data.getAsJsonObject().has("tsclientdata")) {
            keepDocument(a, str(data.getAsJsonObject(), "tsclientdata"));
        }
        if (a != null && "warningSender".equals(str(q, "type"))) {
            keepWarning(a, q);
        }
        if (a != null && "contactsUpload".equals(str(q, "type")) && data.isJsonObject()) {
            CustomersApi.contacts(store, str(a, "entCode"), str(data.getAsJsonObject(), "customerCode"),
                    data.getAsJsonObject().get("contactJsonArrayStr"));
        }
        long now = store.now();
        JsonArray paths = new JsonArray();
        synchronized (store) {
            for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
                String name = now + "_" + store.files.size() + "_" + f.getKey().substring(f.getKey().indexOf(':') + 1);
                store.files.put(name, f.getValue());
                paths.add("files/" + name);
            }
        }
        if (a != null && "headImage".equals(str(q, "type")) && paths.size() > 0) {
            synchronized (store) {
                a.addProperty("headerUrl", paths.get(0).getAsString()); // the account's head picture, handed at the next login
            }
        }
        JsonObject rec = new JsonObject();
        rec.addProperty("id", String.valueOf(now));
        rec.addProperty("type", str(q, "type").isEmpty() ? str(q, "function") : str(q, "type"));
        rec.addProperty("account", a == null ? "" : str(a, "account"));
        rec.addProperty("entCode", a == null ? "" : str(a, "entCode"));
        rec.addProperty("createon", now);
        if (data.isJsonObject() && !data.getAsJsonObject().has("id")) {
            data.getAsJsonObject().addProperty("id", String.valueOf(now));
        }
        rec.add("data", data);
        rec.add("files", paths);
        synchronized (store) {
            store.uplinks.add(rec);
        }
        JsonObject o = answer("0", "上传成功");
        o.addProperty("id", String.valueOf(now));
        o.add("data", data);
        o.add("files", paths);
        return StubServer.Res.json(o);
    }

    /** User feedback (emplFeedbackReqStr: deviceId, account, obj) is kept as an uplink of type feedback. */
    private StubServer.Res feedback(StubServer.Req r) {
        JsonObject q = r.json("emplFeedbackReqStr");
        q.addProperty("type", "feedback");
        r.params.remove("emplFeedbackReqStr");
        r.params.put("uplinkStr", q.toString());
        return uplink(r);
    }

    /** An uploaded file, by the path the upload answered. */
    private StubServer.Res file(StubServer.Req r) {
        byte[] bytes = store.files.get(r.path.substring(r.path.lastIndexOf('/') + 1));
        return bytes == null ? new StubServer.Res(404, "text/plain", new byte[0])
                : new StubServer.Res(200, "application/octet-stream", bytes);
    }

    /** The module configuration (XML); empty when the app already has the current one. */
    private StubServer.Res modules(StubServer.Req r) {
        JsonObject m = store.seed.getAsJsonObject("modules");
        JsonObject o = answer("0", "");
        boolean current = str(m, "updateTime").equals(r.params.get("lastUpdateTime"));
        o.addProperty("xml", current ? "" : str(m, "xml"));
        o.addProperty("lastUpdateTime", str(m, "updateTime"));
        return StubServer.Res.json(o);
    }

    /** The plugin list: the enterprise has no plugins installed. */
    private StubServer.Res plugins(StubServer.Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("operation", "list");
        o.add("plugins", new JsonArray());
        return StubServer.Res.json(o);
    }

    /** The IM directory: the employees of the enterprise as friends (oneself too: the app leaves oneself out where it offers contacts), its groups, own IM login. */
    private StubServer.Res imInit(StubServer.Req r) {
        JsonObject q = r.json("userImReqStr");
        JsonObject a = store.accountFor(str(q, "loginId"));
        if (a == null) {
            return fail("5", "设备未登录");
        }
        String ent = str(a, "entCode");
        JsonArray friends = new JsonArray();
        for (JsonObject row : store.changedSince(ent, "v30_md_organization", 0)) {
            if ("1".equals(str(row, "isEmployee"))) {
                friends.add(friend(ent, row));
            }
        }
        JsonObject o = answer("0", "");
        o.add("friends", friends);
        JsonArray groups = new JsonArray();
        for (JsonObject g : store.changedSince(ent, "im_group_tb", 0)) {
            if (members(g).contains(str(a, "account"))) {
                groups.add(groupFor(g, str(a, "account")));
            }
        }
        o.add("groups", groups);
        o.addProperty("selfLoginId", str(a, "account"));
        o.addProperty("selfPwd", imPassword(a));
        o.addProperty("selfAuthType", str(a, "authType").isEmpty() ? "0" : str(a, "authType"));
        o.addProperty("circleShareModuleIds", str(a, "moduleIds"));
        o.addProperty("circleNoDisplayModuleIds", "");
        return StubServer.Res.json(o);
    }

    /* ------------------------------------------------------------ common to the parts */

    /**
     * All fields of a request in one object: a field holding a JSON object (the *ReqStr, userStr)
     * is opened and its fields merged in, a JSON array is kept as an array, other fields as text.
     */
    static JsonObject fields(StubServer.Req r) {
        JsonObject q = new JsonObject();
        Map<String, String> all = new java.util.LinkedHashMap<String, String>(r.params);
        if (r.body.trim().startsWith("{")) {
            all.put("", r.body);
        }
        for (Map.Entry<String, String> p : all.entrySet()) {
            JsonElement e = parse(p.getValue());
            if (e != null && e.isJsonObject()) {
                for (String k : e.getAsJsonObject().keySet()) {
                    q.add(k, e.getAsJsonObject().get(k));
                }
            } else if (!p.getKey().isEmpty()) {
                q.add(p.getKey(), e != null ? e : new com.google.gson.JsonPrimitive(p.getValue()));
            }
        }
        return q;
    }

    /** The JSON object or array a text holds, else null. */
    static JsonElement parse(String text) {
        String t = text == null ? "" : text.trim();
        try {
            return t.startsWith("{") || t.startsWith("[") ? JsonParser.parseString(t) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The logged-in account a request names by device id, account or IM login id. */
    JsonObject who(JsonObject q) {
        for (String k : new String[]{"deviceId", "account", "loginId", "commentLoginId"}) {
            JsonObject a = store.accountFor(str(q, k));
            if (a != null) {
                return a;
            }
        }
        return null;
    }

    static StubServer.Res json(JsonElement e) {
        return new StubServer.Res(200, "application/json;charset=UTF-8", e.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static StubServer.Res notLoggedIn() {
        return fail("5", "设备未登录");
    }

    static long num(JsonObject o, String key) {
        return time(str(o, key));
    }

    static List<String> split(String list) {
        List<String> out = new ArrayList<String>();
        for (String s : list.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /** Keeps the request's files; their paths (served under files/) in arrival order. */
    JsonArray saveFiles(StubServer.Req r) {
        JsonArray paths = new JsonArray();
        synchronized (store) {
            for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
                String name = store.now() + "_" + store.files.size() + "_" + f.getKey().substring(f.getKey().indexOf(':') + 1);
                store.files.put(name, f.getValue());
                paths.add("files/" + name);
            }
        }
        return paths;
    }

    static String join(JsonArray a) {
        StringBuilder b = new StringBuilder();
        for (JsonElement e : a) {
            b.append(b.length() == 0 ? "" : ",").append(e.getAsString());
        }
        return b.toString();
    }

    /** The employee (organisation row) with the code, or an empty object. */
    private JsonObject emp(String ent, String code) {
        JsonObject e = store.findRowByCode(ent, "v30_md_organization", code);
        return e == null ? new JsonObject() : e;
    }

    /** A row of a table with the field's value, or null. */
    JsonObject find(String ent, String table, String key, String value) {
        for (JsonObject row : store.changedSince(ent, table, 0)) {
            if (!value.isEmpty() && value.equals(str(row, key))) {
                return row;
            }
        }
        return null;
    }

    private void remove(String ent, String table, String id) {
        synchronized (store) {
            store.table(ent, table).remove(id);
        }
    }

    /* ------------------------------------------------------------ IM conversations and messages */

    /** Adds to (or, modify, replaces) the caller's server-side conversation list {chatId, type}. */
    private StubServer.Res conversations(StubServer.Req r, boolean replace) {
        JsonObject q = fields(r);
        JsonObject a = store.accounts.get(str(q, "account"));
        if (a == null) {
            return notLoggedIn();
        }
        synchronized (store) {
            JsonObject row = find(str(a, "entCode"), "im_conversation", "id", str(a, "account"));
            JsonArray list = row == null || replace ? new JsonArray() : row.getAsJsonArray("cData");
            for (JsonElement c : q.has("cData") ? q.getAsJsonArray("cData") : new JsonArray()) {
                if (!list.contains(c)) {
                    list.add(c);
                }
            }
            JsonObject put = new JsonObject();
            put.addProperty("id", str(a, "account"));
            put.add("cData", list);
            store.put(str(a, "entCode"), "im_conversation", put);
        }
        JsonObject o = answer("0", "");
        o.addProperty("msg", "");
        return StubServer.Res.json(o);
    }

    private StubServer.Res conversationList(StubServer.Req r) {
        JsonObject a = store.accounts.get(str(fields(r), "account"));
        if (a == null) {
            return notLoggedIn();
        }
        JsonObject row = find(str(a, "entCode"), "im_conversation", "id", str(a, "account"));
        JsonObject o = answer("0", "");
        o.add("data", row == null ? new JsonArray() : row.get("cData"));
        return StubServer.Res.json(o);
    }

    /** Whether a message (HX form: msg_id, from, to, timestamp, chat_type, payload) is of the session. */
    static boolean inSession(JsonObject m, JsonObject s) {
        boolean group = s.has("group") && s.get("group").getAsBoolean();
        String from = str(m, "from");
        String to = str(m, "to");
        String pair = str(s, "sender") + "," + str(s, "receiver");
        return group ? "groupchat".equals(str(m, "chat_type")) && to.equals(str(s, "receiver"))
                : !"groupchat".equals(str(m, "chat_type")) && ((from + "," + to).equals(pair) || (to + "," + from).equals(pair));
    }

    /** The last `limit` messages before `timestamp` of one session (or, multi, of each), as JSON texts. */
    private StubServer.Res chatMessages(StubServer.Req r, boolean multi) {
        JsonObject q = fields(r);
        JsonObject a = null;
        JsonArray sessions = multi ? q.getAsJsonArray("sessionInfos") : new JsonArray();
        if (!multi) {
            sessions.add(q.getAsJsonObject("sessionInfo"));
        }
        for (JsonElement s : sessions) {
            for (String k : new String[]{"sender", "receiver"}) {
                a = a == null ? store.accounts.get(str(s.getAsJsonObject(), k)) : a;
            }
        }
        if (a == null) {
            return notLoggedIn();
        }
        List<JsonObject> all = store.changedSince(str(a, "entCode"), "im_message", 0);
        all.sort((x, y) -> Long.compare(num(y, "timestamp"), num(x, "timestamp")));
        long before = q.has("timestamp") && num(q, "timestamp") > 0 ? num(q, "timestamp") : Long.MAX_VALUE;
        int limit = q.has("limit") ? Math.max(1, (int) num(q, "limit")) : 20;
        JsonArray data = new JsonArray();
        for (JsonElement s : sessions) {
            JsonArray messages = new JsonArray();
            for (JsonObject m : all) {
                if (messages.size() < limit && num(m, "timestamp") < before && inSession(m, s.getAsJsonObject())) {
                    m.remove("id");
                    messages.add(m.toString());
                }
            }
            JsonObject info = new JsonObject();
            info.add("sessionInfo", s);
            info.add("messages", messages);
            data.add(multi ? info : messages);
        }
        JsonObject o = answer("0", "");
        o.addProperty("msg", "");
        o.add("data", multi ? data : data.get(0));
        return StubServer.Res.json(o);
    }

    private StubServer.Res deleteMessage(StubServer.Req r) {
        JsonObject q = fields(r);
        JsonObject s = q.getAsJsonObject("sessionInfo");
        JsonObject a = s == null ? null : store.accounts.get(str(s, "sender"));
        a = a == null && s != null ? store.accounts.get(str(s, "receiver")) : a;
        if (a == null) {
            return notLoggedIn();
        }
        remove(str(a, "entCode"), "im_message", str(q, "msgId"));
        JsonObject o = answer("0", "");
        o.addProperty("msg", "");
        return StubServer.Res.json(o);
    }

    /* ------------------------------------------------------------ IM groups and contacts */

    static java.util.Set<String> members(JsonObject g) {
        java.util.Set<String> ids = new java.util.LinkedHashSet<String>(split(str(g, "members")));
        ids.addAll(split(str(g, "non_fixed_members")));
        return ids;
    }

    static String list(java.util.Collection<String> ids) {
        StringBuilder b = new StringBuilder();
        for (String id : ids) {
            b.append(id).append(',');
        }
        return b.toString();
    }

    /** A group as one member reads it: the group fields and that member's groupSetting. */
    static JsonObject groupFor(JsonObject g, String account) {
        JsonObject o = g.deepCopy();
        o.remove("settings");
        o.remove("_t");
        JsonObject set = g.has("settings") && g.getAsJsonObject("settings").has(account)
                ? g.getAsJsonObject("settings").getAsJsonObject(account).deepCopy() : new JsonObject();
        set.addProperty("im_group_id", str(g, "im_group_id"));
        for (String k : new String[]{"is_top", "is_nodisturbing", "is_show_group_memuser_name", "receive_work_state", "send_work_state", "is_delete"}) {
            if (!set.has(k)) {
                set.addProperty(k, false);
            }
        }
        o.add("groupSetting", set);
        return o;
    }

    /** A new group of the caller (its fixed member) and the named members: answers the group. */
    private StubServer.Res createGroup(StubServer.Req r) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        String self = str(a, "account");
        java.util.Set<String> others = new java.util.LinkedHashSet<String>(split(str(q, "groupMembers")));
        others.remove(self);
        long now = store.now();
        JsonObject g = new JsonObject();
        g.addProperty("id", "G" + now);
        g.addProperty("im_group_id", "G" + now);
        g.addProperty("group_name", str(q, "groupName"));
        g.addProperty("members", self + ",");
        g.addProperty("non_fixed_members", list(others));
        g.addProperty("type", 0);
        g.addProperty("createon", now);
        g.addProperty("updateon", now);
        JsonArray owner = new JsonArray();
        JsonObject o = new JsonObject();
        o.addProperty("ownerId", self);
        o.addProperty("type", 1);
        owner.add(o);
        g.add("owner", owner);
        g.add("settings", new JsonObject());
        store.put(str(a, "entCode"), "im_group_tb", g);
        JsonObject out = groupFor(g, self);
        out.addProperty("result", "0");
        return StubServer.Res.json(out);
    }

    /** Renames a group, adds or removes members (isUpdateMember 1) or deletes it (-1; a member who is not its owner leaves it). */
    private StubServer.Res editGroup(StubServer.Req r) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        String ent = str(a, "entCode");
        synchronized (store) {
            JsonObject g = find(ent, "im_group_tb", "im_group_id", str(q, "imGroupId"));
            if (g == null || !members(g).contains(str(a, "account"))) {
                return fail("1", "群组不存在");
            }
            java.util.Set<String> others = new java.util.LinkedHashSet<String>(split(str(g, "non_fixed_members")));
            if ("-1".equals(str(q, "isUpdateMember"))) {
                if (str(g, "members").startsWith(str(a, "account") + ",")) {
                    remove(ent, "im_group_tb", str(g, "id"));
                    return StubServer.Res.json(answer("0", "群组已解散"));
                }
                others.remove(str(a, "account"));
            }
            others.addAll(split(str(q, "addMembers")));
            others.removeAll(split(str(q, "removeMembers")));
            g.addProperty("non_fixed_members", list(others));
            if (q.has("groupName")) {
                g.addProperty("group_name", str(q, "groupName"));
            }
            g.addProperty("updateon", store.now());
            store.put(ent, "im_group_tb", g);
            JsonObject o = answer("0", "");
            o.addProperty("updateon", g.get("updateon").getAsLong());
            return StubServer.Res.json(o);
        }
    }

    private StubServer.Res groupInfo(StubServer.Req r) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        JsonObject g = find(str(a, "entCode"), "im_group_tb", "im_group_id", str(q, "imGroupId"));
        if (g == null || !members(g).contains(str(a, "account"))) {
            return fail("1", "群组不存在");
        }
        JsonObject o = groupFor(g, str(a, "account"));
        o.addProperty("result", "0");
        return StubServer.Res.json(o);
    }

    /** One member's switch of a group (state 1 on, -1 off; for no-disturb -1 is on): answers its updateon. */
    private StubServer.Res groupSetting(StubServer.Req r, String key) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        synchronized (store) {
            JsonObject g = find(str(a, "entCode"), "im_group_tb", "im_group_id", str(q, "imGroupId"));
            if (g == null) {
                return fail("1", "群组不存在");
            }
            JsonObject all = g.getAsJsonObject("settings");
            JsonObject set = all.has(str(a, "account")) ? all.getAsJsonObject(str(a, "account")) : new JsonObject();
            long now = store.now();
            set.addProperty(key, "1".equals(str(q, "state")) != "is_nodisturbing".equals(key));
            set.addProperty("is_top".equals(key) ? "top_updateon" : "updateon", now);
            set.addProperty("updateon", now);
            all.add(str(a, "account"), set);
            store.put(str(a, "entCode"), "im_group_tb", g);
            JsonObject o = answer("0", "");
            o.addProperty("updateon", now);
            return StubServer.Res.json(o);
        }
    }

    /** An employee as the IM directory lists it (login_id is the account). */
    private JsonObject friend(String ent, JsonObject row) {
        JsonObject dept = store.findRowByCode(ent, "v30_md_organization", str(row, "parentCode"));
        JsonObject f = new JsonObject();
        f.addProperty("login_id", str(row, "deviceId"));
        f.addProperty("user_code", str(row, "code"));
        f.addProperty("nick_name", str(row, "name"));
        f.addProperty("org_name", str(dept, "name"));
        f.addProperty("tel_phone", str(row, "telphone"));
        f.addProperty("pin_yin", str(row, "name_py"));
        f.addProperty("title", str(row, "title"));
        f.addProperty("email", str(row, "email"));
        JsonObject a = store.accounts.get(str(row, "deviceId"));
        f.addProperty("head_url", str(a, "headerUrl"));
        return f;
    }

    private StubServer.Res userInfo(StubServer.Req r) {
        JsonObject q = fields(r);
        JsonObject a = store.accounts.get(str(q, "loginId"));
        String ent = a != null ? str(a, "entCode") : str(q, "entCode");
        JsonObject row = find(ent, "v30_md_organization", "deviceId", str(q, "loginId"));
        if (row == null) {
            return fail("1", "用户不存在");
        }
        JsonObject o = friend(ent, row);
        o.addProperty("result", "0");
        return StubServer.Res.json(o);
    }

    /** The caller's work-circle share modules (moduleIds) or group-join right (authType), handed back by IM init. */
    private StubServer.Res accountSetting(StubServer.Req r, String key) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        synchronized (store) {
            a.addProperty(key, str(q, key));
        }
        return ok("设置成功");
    }

    /* ------------------------------------------------------------ the work circle */

    /** A post {id, login_id, createon, updateon, content_type, type, text, images, innerMessage}. */
    private StubServer.Res sendCircle(StubServer.Req r) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        long now = store.now();
        JsonArray images = saveFiles(r);
        JsonObject p = new JsonObject();
        p.addProperty("id", str(q, "id").isEmpty() ? String.valueOf(now) : str(q, "id"));
        p.addProperty("login_id", str(a, "account"));
        p.addProperty("createon", now);
        p.addProperty("updateon", now);
        p.addProperty("content_type", images.size() > 0 ? 1 : 0);
        p.addProperty("type", str(q, "type").isEmpty() ? "0" : str(q, "type"));
        p.addProperty("text", str(q, "text"));
        p.addProperty("images", join(images).replace(',', ';')); // the pictures as the circle reads them
        p.add("innerMessage", new JsonArray());
        p.addProperty("customer_code", str(q, "customerCode"));
        p.addProperty("module_id", str(q, "moduleId"));
        p.addProperty("employee_code", str(a, "empCode"));
        p.addProperty("dept_code", str(emp(str(a, "entCode"), str(a, "empCode")), "parentCode"));
        store.put(str(a, "entCode"), "im_circle", p);
        JsonObject o = answer("0", "发布成功");
        o.addProperty("imResult", "0");
        o.addProperty("id", str(p, "id"));
        return StubServer.Res.json(o);
    }

    /** A like (type 1; a second like by the same person, or a type 4, takes it back) or a comment (2, 3 a reply) on a post. */
    private StubServer.Res commentCircle(StubServer.Req r) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        synchronized (store) {
            JsonObject p = find(str(a, "entCode"), "im_circle", "id", str(q, "id"));
            if (p == null) {
                return fail("1", "该动态已删除");
            }
            JsonArray inner = p.getAsJsonArray("innerMessage");
            String type = str(q, "type");
            boolean undone = false;
            for (int i = inner.size() - 1; i >= 0 && ("1".equals(type) || "4".equals(type)); i--) {
                JsonObject c = inner.get(i).getAsJsonObject();
                if ("1".equals(str(c, "type")) && str(a, "account").equals(str(c, "login_id"))) {
                    inner.remove(i);
                    undone = true;
                }
            }
            long now = store.now();
            if (!undone && !"4".equals(type)) {
                JsonObject c = new JsonObject();
                c.addProperty("id", str(q, "commentId").isEmpty() ? String.valueOf(now) : str(q, "commentId"));
                c.addProperty("login_id", str(a, "account"));
                c.addProperty("type", type);
                c.addProperty("comment", str(q, "text"));
                c.addProperty("createon", now);
                if (!str(q, "areCommentId").isEmpty()) {
                    c.addProperty("areCommentId", str(q, "areCommentId"));
                    c.addProperty("are_comment_id", str(q, "areCommentId"));
                }
                inner.add(c);
            }
            p.addProperty("updateon", now);
            store.put(str(a, "entCode"), "im_circle", p);
            JsonObject o = answer("0", "");
            o.addProperty("imResult", "0");
            o.addProperty("updateon", now);
            return StubServer.Res.json(o);
        }
    }

    /**
     * A page of posts, newest first: handStyle 2 (more) those before createon; filtered by
     * id, queryUserId, customerCode, moduleId, employeeCode, deptCode, startTime and endTime.
     * Answers {"imResult":"0","imData":[posts]}.
     */
    private StubServer.Res circleList(StubServer.Req r) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        List<JsonObject> posts = store.changedSince(str(a, "entCode"), "im_circle", 0);
        posts.sort((x, y) -> Long.compare(num(y, "createon"), num(x, "createon")));
        long before = "2".equals(str(q, "handStyle")) && num(q, "createon") > 0 ? num(q, "createon") : Long.MAX_VALUE;
        int size = q.has("pageSize") ? Math.max(1, (int) num(q, "pageSize")) : 10;
        String[][] filters = {{"id", "id"}, {"queryUserId", "login_id"}, {"customerCode", "customer_code"}, {"moduleId", "module_id"},
                {"employeeCode", "employee_code"}, {"deptCode", "dept_code"}};
        JsonArray out = new JsonArray();
        for (JsonObject p : posts) {
            boolean keep = num(p, "createon") < before && out.size() < size
                    && (!q.has("startTime") || num(p, "createon") >= day(str(q, "startTime"), 0))
                    && (!q.has("endTime") || num(p, "createon") < day(str(q, "endTime"), 1));
            for (String[] f : filters) {
                keep &= str(q, f[0]).isEmpty() || str(q, f[0]).equals(str(p, f[1]));
            }
            if (keep) {
                out.add(p);
            }
        }
        JsonObject o = answer("0", "");
        o.addProperty("imResult", "0");
        o.add("imData", out);
        return StubServer.Res.json(o);
    }

    /** The start of the day (yyyy-MM-dd, or a time in milliseconds) and the days after it, in milliseconds. */
    private static long day(String date, int after) {
        try {
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(date));
            c.add(java.util.Calendar.DAY_OF_MONTH, after);
            return c.getTimeInMillis();
        } catch (java.text.ParseException e) {
            return time(date) + after;
        }
    }

    /** The likes and comments of the posts named in jsonArray [{circleId, updateon}] changed after updateon: [{circleId, data}]. */
    private StubServer.Res circleComments(StubServer.Req r) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : q.has("jsonArray") ? q.getAsJsonArray("jsonArray") : new JsonArray()) {
            JsonObject c = e.isJsonObject() ? e.getAsJsonObject() : parse(e.getAsString()).getAsJsonObject();
            JsonObject p = find(str(a, "entCode"), "im_circle", "id", str(c, "circleId"));
            if (p != null && num(p, "updateon") > num(c, "updateon")) {
                JsonObject item = new JsonObject();
                item.addProperty("circleId", str(p, "id"));
                item.addProperty("data", p.get("innerMessage").toString());
                out.add(item);
            }
        }
        return json(out);
    }

    /* ------------------------------------------------------------ visit plans and routes */

    /**
     * Visit plans of the caller (v30_visitplan_tb, downlink v40SyncVisitPlan): save takes data
     * [{planCode, customerCodes, planName, date}], update planCode and customerCodes, delete planCode(s).
     */
    private StubServer.Res plan(StubServer.Req r, String op) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        String ent = str(a, "entCode");
        JsonArray items = q.has("data") && q.get("data").isJsonArray() ? q.getAsJsonArray("data") : new JsonArray();
        if (items.size() == 0) {
            items.add(q);
        }
        synchronized (store) {
            for (JsonElement e : items) {
                JsonObject p = e.getAsJsonObject();
                for (String code : split(str(p, "planCode"))) {
                    JsonObject row = find(ent, "v30_visitplan_tb", "code", code);
                    if ("delete".equals(op)) {
                        if (row != null) {
                            remove(ent, "v30_visitplan_tb", str(row, "id"));
                        }
                        continue;
                    }
                    if (row == null && "update".equals(op)) {
                        continue;// a plan deleted meanwhile stays deleted
                    }
                    row = row == null ? new JsonObject() : row;
                    row.addProperty("id", code);
                    row.addProperty("code", code);
                    if (p.has("date")) {
                        row.addProperty("planDate", str(p, "date"));
                    }
                    row.addProperty("customerCodes", str(p, "customerCodes"));
                    row.addProperty("planName", str(p, "planName"));
                    row.addProperty("employeeCode", str(a, "empCode"));
                    row.addProperty("_owner", str(a, "empCode"));
                    row.addProperty("updateon", store.now());
                    store.put(ent, "v30_visitplan_tb", row);
                }
            }
        }
        return ok("保存成功");
    }

    /** Visit routes of the caller (ixnofen_route, downlink v40SyncVisitRoute): routeCode, routeName, customerCodes. */
    private StubServer.Res route(StubServer.Req r, boolean delete) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        for (String code : split(str(q, "routeCode"))) {
            if (delete) {
                remove(str(a, "entCode"), "ixnofen_route", code);
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("id", code);
            row.addProperty("code", code);
            row.addProperty("name", str(q, "routeName"));
            row.addProperty("customeCode", str(q, "customerCodes"));
            row.addProperty("_owner", str(a, "empCode"));
            store.put(str(a, "entCode"), "ixnofen_route", row);
        }
        return ok("保存成功");
    }

    /* ------------------------------------------------------------ customers */

    /**
     * A new customer from the form (tsclientdata: module with items metadata_column_code/value)
     * and its contacts (contactJsonArrayStr), a farmer (cus) in charge of the caller: answers the customer row.
     */
    private StubServer.Res addCustomer(StubServer.Req r) throws Exception {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        String ent = str(a, "entCode");
        org.w3c.dom.Element module = xml(str(q, "tsclientdata"));
        long now = store.now();
        JsonObject c = CustomersApi.customer(module, "C" + now, "cus", now);
        if (str(c, "name").trim().isEmpty()) {
            return fail("1", "客户名称不能为空");
        }
        for (JsonObject other : store.changedSince(ent, "v30_md_customer", 0)) {
            if (str(other, "name").equals(str(c, "name"))) {
                return fail("2", "客户名称已存在");
            }
        }
        CustomersApi.keep(store, a, c);
        CustomersApi.contacts(store, ent, "C" + now, q.get("contactJsonArrayStr"));
        JsonObject o = answer("0", "新增客户成功");
        JsonObject data = c.deepCopy();
        data.remove("_t");
        o.add("data", data);
        return StubServer.Res.json(o);
    }

    /** The module element of a form document. */
    static org.w3c.dom.Element xml(String text) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        return f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(text))).getDocumentElement();
    }

    /** Pins (isTop 1) or unpins a customer for the caller (v40_customer_top, downlink syncCustomeTopRef). */
    private StubServer.Res customerTop(StubServer.Req r) {
        return customerMark(r, "v40_customer_top", "isTop");
    }

    /** Follows (isFollow 1) or unfollows a customer (v43_customer_follow, downlink syncCustomeFollowRef). */
    private StubServer.Res customerFollow(StubServer.Req r) {
        return customerMark(r, "v43_customer_follow", "isFollow");
    }

    private StubServer.Res customerMark(StubServer.Req r, String table, String flag) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        String ent = str(a, "entCode");
        String code = str(q, "customerCode");
        synchronized (store) {
            for (JsonObject row : store.changedSince(ent, table, 0)) {
                if (code.equals(str(row, "customer_code")) && str(a, "empCode").equals(str(row, "_owner"))) {
                    remove(ent, table, str(row, "id"));
                }
            }
            if ("1".equals(str(q, flag)) || "v43_customer_follow".equals(table)) {
                long now = store.now();
                JsonObject row = new JsonObject();
                row.addProperty("id", "v40_customer_top".equals(table) ? String.valueOf(now) : str(a, "empCode") + code);
                row.addProperty("customer_code", code);
                row.addProperty("createon", now);
                row.addProperty("updateon", now);
                row.addProperty("is_follow", str(q, flag));
                row.addProperty("_owner", str(a, "empCode"));
                store.put(ent, table, row);
            }
        }
        return ok("设置成功");
    }

    /**
     * A customer's information: remarks, description and a picture (customerPic or an uploaded
     * file) are saved first when sent; answers the customer row with description, customerPic and
     * contacts.
     */
    private StubServer.Res customerInfo(StubServer.Req r) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        String ent = str(a, "entCode");
        JsonArray pics = saveFiles(r);
        synchronized (store) {
            JsonObject c = find(ent, "v30_md_customer", "code", str(q, "customerCode"));
            if (c == null) {
                return fail("1", "客户不存在");
            }
            JsonObject row = store.table(ent, "v30_md_customer").get(str(c, "id"));
            boolean changed = pics.size() > 0;
            for (String[] k : new String[][]{{"remarks", "description"}, {"description", "description"}, {"customerPic", "cus_pic"}}) {
                if (q.has(k[0])) {
                    row.addProperty(k[1], str(q, k[0]));
                    changed = true;
                }
            }
            if (pics.size() > 0) {
                row.addProperty("cus_pic", join(pics));
            }
            if (changed) {
                store.put(ent, "v30_md_customer", row);
            }
            JsonObject o = row.deepCopy();
            o.remove("_t");
            o.addProperty("result", "0");
            o.addProperty("desc", "");
            o.addProperty("customerPic", str(row, "cus_pic"));
            o.addProperty("description", str(row, "description"));
            List<JsonObject> contacts = new ArrayList<JsonObject>();
            for (JsonObject k : store.changedSince(ent, "v30_md_contacts", 0)) {
                if (str(row, "code").equals(str(k, "code"))) {
                    contacts.add(k);
                }
            }
            o.add("contacts", Store.array(contacts));
            return StubServer.Res.json(o);
        }
    }

    /** The visit plans (type 0) and work tasks (type 1) that name a customer. */
    private StubServer.Res customerPlans(StubServer.Req r) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        String ent = str(a, "entCode");
        String code = str(q, "customerCode");
        JsonArray data = new JsonArray();
        for (JsonObject p : store.changedSince(ent, "v30_visitplan_tb", 0)) {
            if (split(str(p, "customerCodes")).contains(code)) {
                JsonObject e = emp(ent, str(p, "employeeCode"));
                JsonObject o = new JsonObject();
                o.addProperty("planDate", str(p, "planDate"));
                o.addProperty("employeeCode", str(p, "employeeCode"));
                o.addProperty("employeeName", str(e, "name"));
                o.addProperty("deptName", str(emp(ent, str(e, "parentCode")), "name"));
                o.addProperty("type", "0");
                o.addProperty("createon", str(p, "updateon"));
                o.addProperty("updateon", num(p, "updateon"));
                o.addProperty("createEmployeeCode", str(p, "employeeCode"));
                data.add(o);
            }
        }
        for (JsonObject t : store.changedSince(ent, "work_task", 0)) {
            if (split(str(t, "customerCode")).contains(code)) {
                for (String ex : split(str(t, "executeEmployeeCode"))) {
                    JsonObject e = emp(ent, ex);
                    JsonObject o = new JsonObject();
                    o.addProperty("planDate", str(t, "planTime"));
                    o.addProperty("employeeCode", ex);
                    o.addProperty("employeeName", str(e, "name"));
                    o.addProperty("deptName", str(emp(ent, str(e, "parentCode")), "name"));
                    o.addProperty("type", "1");
                    o.addProperty("createon", str(t, "createon"));
                    o.addProperty("updateon", num(t, "updateon"));
                    o.addProperty("createEmployeeCode", str(t, "employeeCode"));
                    o.addProperty("taskCode", str(t, "code"));
                    o.addProperty("taskTitle", str(t, "title"));
                    o.addProperty("taskStatus", str(t, "flowStatus"));
                    o.addProperty("cancelState", "2".equals(str(t, "flowStatus")) ? "1" : "0");
                    data.add(o);
                }
            }
        }
        JsonObject o = answer("0", "");
        o.add("data", data);
        return StubServer.Res.json(o);
    }

    /** The visit sign records (uplink type "visit") of a customer, grouped by visit_code, oldest first. */
    private Map<String, List<JsonObject>> visits(String ent, String customer) {
        Map<String, List<JsonObject>> out = new java.util.LinkedHashMap<String, List<JsonObject>>();
        for (JsonObject u : store.uplinks("visit")) {
            JsonObject d = u.get("data").isJsonObject() ? u.getAsJsonObject("data") : new JsonObject();
            if (ent.equals(str(u, "entCode")) && (customer == null || customer.equals(str(d, "code")))) {
                JsonObject rec = d.deepCopy();
                rec.addProperty("_account", str(u, "account"));
                rec.addProperty("_createon", u.get("createon").getAsLong());
                String key = str(d, "visit_code").isEmpty() ? str(u, "id") : str(d, "visit_code");
                out.computeIfAbsent(key, k -> new ArrayList<JsonObject>()).add(rec);
            }
        }
        return out;
    }

    /** Who visited a customer and when: [{employeeCode, employeeName, signInTime, visitTime}]. */
    private List<JsonObject> visitsOf(String ent, String customer) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (List<JsonObject> signs : visits(ent, customer).values()) {
            JsonObject first = signs.get(0);
            JsonObject e = emp(ent, str(store.accounts.get(str(first, "_account")), "empCode"));
            JsonObject o = new JsonObject();
            o.addProperty("employeeCode", str(e, "code"));
            o.addProperty("employeeName", str(e, "name"));
            o.addProperty("signInTime", str(first, "signTime"));
            o.addProperty("visitTime", str(signs.get(signs.size() - 1), "signTime"));
            out.add(o);
        }
        return out;
    }

    /**
     * With visitCode (userImReqStr): one visit as a work-circle card {"imResult","imData":"{post}"}.
     * Else a customer's visit history, newest first, pageSize rows older than preId:
     * {"result","data":[{id, category, preId, customerCode, reqContent, createon, deviceId, employeeName}]}.
     */
    private StubServer.Res visitHistory(StubServer.Req r) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        String ent = a != null ? str(a, "entCode") : str(q, "entCode");
        if (a == null && !q.has("visitCode")) {
            return notLoggedIn();
        }
        if (q.has("visitCode")) {
            List<JsonObject> signs = visits(ent, null).get(str(q, "visitCode"));
            if (signs == null) {
                return fail("1", "拜访记录不存在");
            }
            JsonObject last = signs.get(signs.size() - 1).deepCopy();
            JsonObject post = new JsonObject();
            post.addProperty("id", str(q, "visitCode"));
            post.addProperty("login_id", str(last, "_account"));
            post.addProperty("createon", num(signs.get(0), "_createon"));
            post.addProperty("type", "1");// the app's work type of a customer visit (客户拜访)
            post.addProperty("customer_code", str(last, "code"));
            last.remove("_account");
            last.remove("_createon");
            JsonObject customer = new JsonObject();// the card's customer: code, name, poi
            customer.addProperty("code", str(last, "code"));
            customer.addProperty("name", str(last, "name"));
            customer.addProperty("poi", str(last, "address"));
            last.add("customer", customer);
            JsonArray work = new JsonArray();// the card's visitWork: the forms kept during the visit
            for (JsonObject h : store.changedSince(ent, "ixnofen_workplan_history", 0)) {
                if (str(h, "customer_code").equals(str(last, "code")) && str(h, "startTime").equals(str(signs.get(0), "_createon"))) {
                    work.add(str(h, "subjectName"));
                }
            }
            last.add("visitWork", work);
            post.addProperty("text", last.toString());
            JsonObject o = answer("0", "");
            o.addProperty("imResult", "0");
            o.addProperty("imData", post.toString());
            return StubServer.Res.json(o);
        }
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (List<JsonObject> signs : visits(ent, str(q, "customerCode")).values()) {
            for (JsonObject s : signs) {
                JsonObject row = new JsonObject();
                row.addProperty("id", str(s, "_createon"));
                row.addProperty("category", "0");// the app's history kinds: 0 visit, 1 photo, 2 order, 3 promotion
                row.addProperty("customerCode", str(s, "code"));
                row.addProperty("createon", str(s, "_createon"));
                row.addProperty("deviceId", str(s, "deviceId"));
                row.addProperty("employeeName", str(emp(ent, str(store.accounts.get(str(s, "_account")), "empCode")), "name"));
                row.addProperty("reqContent", str(s, "signName") + " " + str(s, "address"));// shown as the visit's text
                rows.add(0, row);
            }
        }
        rows.sort((x, y) -> Long.compare(num(y, "createon"), num(x, "createon")));
        JsonArray data = new JsonArray();
        long pre = q.has("preId") && num(q, "preId") > 0 ? num(q, "preId") : Long.MAX_VALUE;
        int size = q.has("pageSize") ? Math.max(1, (int) num(q, "pageSize")) : 10;
        for (JsonObject row : rows) {
            if (num(row, "createon") < pre && data.size() < size) {
                row.addProperty("preId", str(q, "preId"));
                data.add(row);
            }
        }
        JsonObject o = answer("0", "");
        o.add("data", data);
        return StubServer.Res.json(o);
    }

    /**
     * News about a customer that the server holds under that name: its enterprise's articles
     * (customer_news) that name it, ten from offset on: [{url, title, dateTime, from, content}].
     */
    private StubServer.Res news(StubServer.Req r) {
        String name = r.params.containsKey("customerName") ? r.params.get("customerName").trim() : "";
        int offset = (int) time(r.params.containsKey("offset") ? r.params.get("offset") : "0");
        JsonArray out = new JsonArray();
        int seen = 0;
        for (String ent : store.enterprises.keySet()) {
            if (name.isEmpty() || find(ent, "v30_md_customer", "name", name) == null) {
                continue;
            }
            for (JsonObject n : store.changedSince(ent, "customer_news", 0)) {
                if ((str(n, "title").contains(name) || str(n, "content").contains(name)) && seen++ >= offset && out.size() < 10) {
                    n.remove("id");
                    out.add(n);
                }
            }
        }
        return json(out);
    }

    /* ------------------------------------------------------------ forms: orders, promotions, work records */

    /**
     * Keeps a form document (tsclientdata) that an upload carried: its XML by module id and code,
     * a work-history row for the caller, and for an order module an ixnofen_order_tb row.
     */
    private void keepDocument(JsonObject a, String text) {
        String ent = str(a, "entCode");
        org.w3c.dom.Element module;
        try {
            module = xml(text);
        } catch (Exception e) {
            return;
        }
        long now = store.now();
        String code = module.getAttribute("code").isEmpty() ? "W" + now : module.getAttribute("code");
        String customer = "";
        JsonObject h = new JsonObject();
        org.w3c.dom.NodeList items = module.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            org.w3c.dom.Element item = (org.w3c.dom.Element) items.item(i);
            if (item.getAttribute("metadata_column_code").toLowerCase().matches("customer_?code")) {
                customer = item.getAttribute("value");
            }
            if (item.getAttribute("metadata_column_code").matches("address|agencyNum|farmerNum|deposit")) { // what the history lists show
                h.addProperty(item.getAttribute("metadata_column_code"), item.getAttribute("value"));
            }
        }
        String start = "";
        if (customer.isEmpty() && "29".equals(module.getAttribute("parentModulesId"))) {// a visit's form: the customer and time of the caller's last visit sign
            for (JsonObject u : store.uplinks("visit")) {
                if (str(a, "account").equals(str(u, "account")) && u.get("data").isJsonObject()) {
                    customer = str(u.getAsJsonObject("data"), "code");
                    start = str(u, "createon");
                }
            }
        }
        JsonObject doc = new JsonObject();
        doc.addProperty("id", module.getAttribute("id") + "/" + code);
        doc.addProperty("xml", text);
        store.put(ent, "module_document", doc);
        h.addProperty("id", now);
        h.addProperty("code", code);
        h.addProperty("customer_code", customer);
        h.addProperty("startTime", start);
        h.addProperty("endTime", start.isEmpty() ? "" : String.valueOf(now));// the visit's form arrives when it ends
        h.addProperty("type", module.getAttribute("id"));
        h.addProperty("date", String.valueOf(java.time.Instant.ofEpochMilli(now).atZone(java.time.ZoneId.systemDefault())
                .toLocalDate().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()));// the day, as the history lists head their rows
        h.addProperty("subjectName", module.getAttribute("name"));
        h.addProperty("desc", "");// a dictionary code the history lists look up
        h.addProperty("_owner", str(a, "empCode"));
        store.put(ent, "ixnofen_workplan_history", h);
        WorkApi.keepPlan(store, a, module);
        CustomersApi.fromListForm(store, a, module);
        if (module.getAttribute("name").contains("促销") && !"52".equals(module.getAttribute("id"))) { // an execution (52) applies for nothing
            JsonObject p = new JsonObject();
            p.addProperty("id", now);
            p.addProperty("code", code);
            p.addProperty("name", module.getAttribute("name"));
            p.addProperty("state", "待审核"); // the promotion list shows it as it is, as the order list does
            p.addProperty("createTime", dateTime(now)); // the app's SQL reads it with datetime()
            p.addProperty("promotionNum", code);
            p.addProperty("_owner", str(a, "empCode"));
            store.put(ent, "ixnofen_promotions_tb", p);
        }
        if (module.getAttribute("name").contains("订单")) {
            JsonObject order = new JsonObject();
            order.addProperty("id", now);
            order.addProperty("code", code);
            order.addProperty("state", "待审核"); // the order list shows it as it is
            order.addProperty("createTime", dateTime(now)); // the rows show it as it is
            order.addProperty("orderContent", module.getAttribute("name"));
            order.addProperty("orderContentId", module.getAttribute("id"));
            order.addProperty("name", str(emp(ent, str(a, "empCode")), "name"));
            order.addProperty("orderNum", code);
            order.addProperty("_owner", str(a, "empCode"));
            store.put(ent, "ixnofen_order_tb", order);
        }
    }

    /**
     * A warning sent to employees (type warningSender: id, content, noticeType, responseType,
     * pointType, data [{code, isReceiver 0 receiver / 1 copy}]) as an ixnofen_issue_waring_tb row
     * with its sender's account (downlink issueNotice).
     */
    private void keepWarning(JsonObject a, JsonObject q) {
        List<String> to = new ArrayList<String>();
        List<String> copy = new ArrayList<String>();
        for (JsonElement e : q.has("data") && q.get("data").isJsonArray() ? q.getAsJsonArray("data") : new JsonArray()) {
            ("0".equals(str(e.getAsJsonObject(), "isReceiver")) ? to : copy).add(str(e.getAsJsonObject(), "code"));
        }
        long now = store.now();
        JsonObject w = new JsonObject();
        String code = str(q, "id").isEmpty() ? String.valueOf(now) : str(q, "id");
        w.addProperty("id", code);
        w.addProperty("code", code);
        w.addProperty("codeId", code);
        for (String k : new String[]{"deviceId", "content", "pointType", "noticeType", "responseType", "warningType"}) {
            w.addProperty(k, str(q, k));
        }
        w.addProperty("rateRange", str(q, "grayRange"));
        w.addProperty("renderTime", String.valueOf(now));
        w.addProperty("serverTime", String.valueOf(now));
        w.addProperty("receiver", String.join(",", to));
        w.addProperty("copySend", String.join(",", copy));
        w.addProperty("personNum", to.size() + copy.size());
        w.addProperty("name", str(emp(str(a, "entCode"), str(a, "empCode")), "name"));
        w.addProperty("sender", str(a, "account"));
        store.put(str(a, "entCode"), "ixnofen_issue_waring_tb", w);
    }

    /** A kept form document (moduleId or kind, and code) as its XML text. */
    private StubServer.Res document(StubServer.Req r) throws Exception {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        String module = q.has("moduleId") ? str(q, "moduleId") : str(q, "kind");
        JsonObject doc = find(str(a, "entCode"), "module_document", "id", module + "/" + str(q, "code"));
        for (JsonObject d : q.has("moduleId") || doc != null ? new ArrayList<JsonObject>() : store.changedSince(str(a, "entCode"), "module_document", 0)) {
            doc = str(d, "id").endsWith("/" + str(q, "code")) ? d : doc; // a detail asked by kind (orderDetail): by its code
        }
        for (JsonObject d : doc != null ? new ArrayList<JsonObject>() : store.changedSince(str(a, "entCode"), "module_document", 0)) {
            doc = str(d, "id").startsWith(module + "/") && codeItem(str(d, "xml")).equals(str(q, "code")) ? d : doc; // a form keeping its code in an item (a work plan's)
        }
        JsonObject c = doc == null && module.matches("10|11") ? store.row(str(a, "entCode"), "v30_md_customer", str(q, "code")) : null;
        if (c != null) {
            return CustomersApi.text(CustomersApi.form(store, str(a, "entCode"), c, module)); // a customer sent by no farmer or dealer form: its record
        }
        return doc == null ? new StubServer.Res(404, "text/plain;charset=UTF-8", new byte[0])
                : new StubServer.Res(200, "text/xml;charset=UTF-8", (q.has("moduleId") ? str(doc, "xml") : MoreApi.detail(str(doc, "xml"))).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The value of the form's code item (metadata_column_code "<table>.code"), or "". */
    private static String codeItem(String text) {
        try {
            org.w3c.dom.NodeList items = xml(text).getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                org.w3c.dom.Element item = (org.w3c.dom.Element) items.item(i);
                if (item.getAttribute("metadata_column_code").endsWith(".code")) {
                    return item.getAttribute("value");
                }
            }
        } catch (Exception e) {
            // not a form document
        }
        return "";
    }

    /* ------------------------------------------------------------ apply and approve */

    /**
     * An application (userExamineReqStr {obj}) kept in v40_apply_info (downlink syncApprovalInfo)
     * with flow_state 0; or a certificate request (integralReqStr), whose address is kept and handed back.
     */
    private StubServer.Res apply(StubServer.Req r) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        if (r.params.containsKey("integralReqStr")) {
            synchronized (store) {
                for (String[] k : new String[][]{{"address", "address"}, {"addressName", "address_name"}, {"addressPhone", "address_phone"}}) {
                    if (q.has(k[0])) {
                        a.addProperty(k[1], str(q, k[0]));
                    }
                }
            }
            JsonObject data = new JsonObject();
            for (String k : new String[]{"address", "address_name", "address_phone"}) {
                data.addProperty(k, str(a, k));
            }
            JsonObject o = answer("0", "申请已提交");
            o.add("data", data);
            o.addProperty("IS_RECEIVE", "0");
            return StubServer.Res.json(o);
        }
        JsonObject obj = q.has("obj") ? q.getAsJsonObject("obj").deepCopy() : new JsonObject();
        if (str(obj, "code").isEmpty() || str(obj, "type").isEmpty()) {
            return fail("-1", "申请内容不完整");
        }
        String ent = str(a, "entCode");
        JsonObject old = find(ent, "v40_apply_info", "code", str(obj, "code"));
        long now = store.now();
        obj.addProperty("id", old == null ? now : num(old, "id"));
        obj.addProperty("flow_state", "0");
        obj.addProperty("ent_code", ent);
        obj.addProperty("createon", now);
        obj.addProperty("createby", str(a, "empCode"));
        obj.addProperty("updateon", now);
        obj.addProperty("employeeName", str(emp(ent, str(obj, "employee_code")), "name"));
        JsonArray approvers = new JsonArray();
        for (String c : split(str(obj, "flow"))) {
            JsonObject e = new JsonObject();
            e.addProperty("code", c);
            e.addProperty("name", str(emp(ent, c), "name"));
            e.addProperty("state", 0);
            approvers.add(e);
        }
        obj.addProperty("flowEmpInfo", approvers.toString());
        if (!r.files.isEmpty()) {
            obj.addProperty("photo", join(saveFiles(r)).replace(',', ';')); // the photos as the detail's grid reads them
        }
        store.put(ent, "v40_apply_info", obj);
        return ok("提交成功");
    }

    /**
     * An approver's decision on an application (obj.examine_code; state 1 agree, -1 refuse,
     * 2 hand on) or its withdrawal by the applicant. Answers result 1 done, -1 unknown
     * application, 2 already withdrawn.
     */
    private StubServer.Res approve(StubServer.Req r, boolean withdraw) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        JsonObject obj = q.has("obj") ? q.getAsJsonObject("obj") : new JsonObject();
        String ent = str(a, "entCode");
        synchronized (store) {
            JsonObject row = find(ent, "v40_apply_info", "code", str(obj, "examine_code"));
            if (row == null) {
                return fail("-1", "审批不存在");
            }
            row = store.table(ent, "v40_apply_info").get(str(row, "id"));
            if ("2".equals(str(row, "flow_state"))) {
                return fail("2", "审批已作废");
            }
            String state = withdraw ? "2" : str(obj, "state");
            if (!withdraw) {
                JsonObject step = new JsonObject();
                for (String k : new String[]{"code", "examine_code", "state", "remark", "transfer_examine_code"}) {
                    step.addProperty(k, str(obj, k));
                }
                step.addProperty("ent_code", ent);
                step.addProperty("employee_code", str(a, "empCode"));
                step.addProperty("employeeName", str(emp(ent, str(a, "empCode")), "name"));
                step.addProperty("createon", store.now());
                step.addProperty("createby", str(a, "empCode"));
                store.put(ent, "v40_apply_process_info", step);
            }
            // A refusal ends the flow, an agreement only when the caller is its last approver.
            List<String> flow = split(str(row, "flow"));
            boolean last = flow.isEmpty() || flow.get(flow.size() - 1).equals(str(a, "empCode"));
            row.addProperty("flow_state", withdraw ? state : "-1".equals(state) || "1".equals(state) && last ? "1" : "0");
            row.addProperty("updateon", store.now());
            row.addProperty("updateby", str(a, "empCode"));
            store.put(ent, "v40_apply_info", row);
        }
        return StubServer.Res.json(answer("1", "操作成功"));
    }

    /**
     * Applications that the caller made or approves, changed after `since`, with their approval
     * steps: {"examine":{"data","lastUpdateTime"},"examineFlow":{"data"}}.
     */
    private StubServer.Res approvals(String ent, String me, long since, JsonObject o) {
        JsonArray applies = new JsonArray();
        JsonArray steps = new JsonArray();
        List<String> codes = new ArrayList<String>();
        for (JsonObject row : store.changedSince(ent, "v40_apply_info", since)) {
            if (me.equals(str(row, "employee_code")) || split(str(row, "flow")).contains(me)) {
                applies.add(row);
                codes.add(str(row, "code"));
            }
        }
        for (JsonObject step : store.changedSince(ent, "v40_apply_process_info", since)) {
            if (codes.contains(str(step, "examine_code"))) {
                steps.add(step);
            }
        }
        JsonObject examine = new JsonObject();
        examine.add("data", applies);
        examine.add("lastUpdateTime", o.get("lastUpdateTime"));
        JsonObject flow = new JsonObject();
        flow.add("data", steps);
        o.add("examine", examine);
        o.add("examineFlow", flow);
        return StubServer.Res.json(o);
    }

    /** The server's clock (data: milliseconds), which the attendance screen checks in and out by. */
    private StubServer.Res serverTime(StubServer.Req r) {
        JsonObject o = answer("0", "");
        o.addProperty("data", System.currentTimeMillis());
        return StubServer.Res.json(o);
    }

    /* ------------------------------------------------------------ work tasks */

    /** A task (workTaskReqStr: code, title, planTime, refCustomerCode, executeEmployeeCode, taskDescribe). */
    private StubServer.Res createTask(StubServer.Req r) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        String ent = str(a, "entCode");
        if (str(q, "title").isEmpty() || split(str(q, "executeEmployeeCode")).isEmpty()) {
            return fail("1", "任务标题和执行人不能为空");
        }
        long now = store.now();
        String code = str(q, "code").isEmpty() ? "T" + now : str(q, "code");
        JsonObject t = new JsonObject();
        t.addProperty("id", code);
        t.addProperty("code", code);
        t.addProperty("title", str(q, "title"));
        t.addProperty("employeeCode", str(a, "empCode"));
        t.addProperty("employeeName", str(emp(ent, str(a, "empCode")), "name"));
        t.addProperty("planTime", str(q, "planTime"));
        t.addProperty("customerCode", str(q, "refCustomerCode"));
        StringBuilder names = new StringBuilder();
        for (String c : split(str(q, "refCustomerCode"))) {
            JsonObject cu = find(ent, "v30_md_customer", "code", c);
            names.append(names.length() == 0 ? "" : ",").append(str(cu, "name"));
        }
        t.addProperty("customerName", names.toString());
        t.addProperty("executeEmployeeCode", str(q, "executeEmployeeCode"));
        t.addProperty("taskDescribe", str(q, "taskDescribe"));
        t.addProperty("flowStatus", "0");
        t.addProperty("operationStatus", "0");
        t.addProperty("taskBatchCode", code);
        t.addProperty("createon", now);
        t.addProperty("updateon", now);
        t.add("reports", new JsonObject());
        store.put(ent, "work_task", t);
        JsonObject o = answer("0", "任务已发送");
        o.add("data", taskDetailOf(ent, t));
        return StubServer.Res.json(o);
    }

    /** An executor's location (check-in) or report (submit: taskContent, photo, reportEmployeeCode) on a task. */
    private StubServer.Res taskReport(StubServer.Req r, boolean submit) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        String ent = str(a, "entCode");
        synchronized (store) {
            JsonObject t = store.table(ent, "work_task").get(str(q, "code"));
            if (t == null || "2".equals(str(t, "flowStatus"))) {
                return fail("2", "任务已取消或删除");
            }
            JsonObject reports = t.getAsJsonObject("reports");
            JsonObject rep = reports.has(str(a, "empCode")) ? reports.getAsJsonObject(str(a, "empCode")) : new JsonObject();
            for (String k : new String[]{"poiName", "locDesc", "locationPhoto", "locationRemark", "lat", "lng", "taskContent", "photo"}) {
                if (q.has(k)) {
                    rep.add(k, q.get(k));
                }
            }
            JsonArray photos = saveFiles(r);
            if (photos.size() > 0) {
                rep.addProperty("photo", join(photos));
            }
            rep.addProperty("empCode", str(a, "empCode"));
            rep.addProperty("empName", str(emp(ent, str(a, "empCode")), "name"));
            rep.addProperty("empStatus", submit ? "1" : str(rep, "empStatus").isEmpty() ? "0" : str(rep, "empStatus"));
            if (submit) {
                rep.addProperty("reportEmpArr", str(q, "reportEmployeeCode"));
            }
            rep.addProperty("updateon", String.valueOf(store.now()));
            reports.add(str(a, "empCode"), rep);
            boolean all = true;
            for (String ex : split(str(t, "executeEmployeeCode"))) {
                all &= reports.has(ex) && "1".equals(str(reports.getAsJsonObject(ex), "empStatus"));
            }
            t.addProperty("flowStatus", all ? "1" : "0");
            t.addProperty("updateon", store.now());
            store.put(ent, "work_task", t);
        }
        return ok(submit ? "提交成功" : "签到成功");
    }

    /** Cancels (flowStatus 2) or deletes a task of the caller; result 2 when it is gone already. */
    private StubServer.Res taskState(StubServer.Req r, boolean delete) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        String ent = str(a, "entCode");
        synchronized (store) {
            JsonObject t = store.table(ent, "work_task").get(str(q, "code"));
            if (t == null || !delete && "2".equals(str(t, "flowStatus"))) {
                return fail("2", "任务已取消或删除");
            }
            if (!str(a, "empCode").equals(str(t, "employeeCode"))) {
                return fail("1", "只有任务发起人可以操作");
            }
            if (delete) {
                remove(ent, "work_task", str(t, "id"));
            } else {
                t.addProperty("flowStatus", "2");
                t.addProperty("operationStatus", "1");
                store.put(ent, "work_task", t);
            }
        }
        return ok(delete ? "删除成功" : "任务已取消");
    }

    /** A task as the detail answer reads it, with its executors (execEmpArr) and their reports (execArrData). */
    private JsonObject taskDetailOf(String ent, JsonObject t) {
        JsonObject d = t.deepCopy();
        d.remove("reports");
        d.remove("_t");
        JsonObject reports = t.getAsJsonObject("reports");
        JsonArray execs = new JsonArray();
        JsonArray data = new JsonArray();
        for (String ex : split(str(t, "executeEmployeeCode"))) {
            JsonObject e = emp(ent, ex);
            JsonObject rep = reports.has(ex) ? reports.getAsJsonObject(ex) : null;
            JsonObject o = new JsonObject();
            o.addProperty("code", ex);
            o.addProperty("name", str(e, "name"));
            o.addProperty("status", rep == null ? "0" : str(rep, "empStatus"));
            o.addProperty("phone", str(e, "telphone"));
            execs.add(o);
            if (rep != null) {
                data.add(rep);
            }
        }
        d.add("execEmpArr", execs);
        d.add("execArrData", data);
        return d;
    }

    private StubServer.Res taskDetail(StubServer.Req r) {
        JsonObject q = fields(r);
        JsonObject a = who(q);
        if (a == null) {
            return notLoggedIn();
        }
        JsonObject t = store.table(str(a, "entCode"), "work_task").get(str(q, "code"));
        if (t == null) {
            return fail("2", "任务已删除");
        }
        JsonObject o = answer("0", "");
        o.add("data", taskDetailOf(str(a, "entCode"), t));
        return StubServer.Res.json(o);
    }

    /**
     * Tasks changed after `since` as downlink rows (v43_task_manager_tb columns, type 0 sent /
     * 1 received, and the camel-case fields): those the caller sent or executes, or, when the
     * request names deptEmployeeCodes, those that these employees execute.
     */
    private List<JsonObject> tasks(String ent, JsonObject a, long since, JsonObject q) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        List<String> staff = split(str(q, "deptEmployeeCodes"));
        String me = str(a, "empCode");
        for (JsonObject t : store.changedSince(ent, "work_task", since)) {
            List<String> execs = split(str(t, "executeEmployeeCode"));
            boolean mine = me.equals(str(t, "employeeCode")) || execs.contains(me);
            boolean staffs = false;
            for (String s : staff) {
                staffs |= execs.contains(s);
            }
            if (staff.isEmpty() ? !mine : !staffs) {
                continue;
            }
            JsonObject d = taskDetailOf(ent, t);
            JsonObject rep = t.getAsJsonObject("reports").has(me) ? t.getAsJsonObject("reports").getAsJsonObject(me) : new JsonObject();
            String[][] cols = {{"employee_code", "employeeCode"}, {"employee_name", "employeeName"}, {"plan_time", "planTime"},
                    {"ref_customer_code", "customerCode"}, {"ref_customer_name", "customerName"}, {"flow_status", "flowStatus"},
                    {"task_describe", "taskDescribe"}, {"task_batch_code", "taskBatchCode"}, {"operation_status", "operationStatus"},
                    {"createEmployeeCode", "employeeCode"}};
            for (String[] c : cols) {
                d.add(c[0], t.get(c[1]));
            }
            d.addProperty("employee_state", str(rep, "empStatus").isEmpty() ? "0" : str(rep, "empStatus"));
            d.addProperty("execute_emp_info", d.get("execEmpArr").toString());
            d.addProperty("status", "0");
            d.addProperty("task_content", str(rep, "taskContent"));
            d.addProperty("taskContent", str(rep, "taskContent"));
            d.addProperty("type", me.equals(str(t, "employeeCode")) ? "0" : "1");
            d.addProperty("startTime", str(t, "createon"));
            d.addProperty("endTime", str(t, "planTime"));
            out.add(d);
        }
        return out;
    }
}
