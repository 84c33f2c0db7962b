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
        routes.put("im/initImInfo.do", this::imInit);
        routes.put("files", this::file);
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

    private static StubServer.Res ok(String desc) {
        return StubServer.Res.json(answer("0", desc));
    }

    private static StubServer.Res fail(String result, String desc) {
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

    private static long time(String s) {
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
                data.add(t, Store.array(rows(ent, a, t, time(str(times, t)))));
            }
            o.add("data", data);
            return StubServer.Res.json(o);
        }
        List<JsonObject> rows = rows(ent, a, type, time(since));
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
        o.addProperty("pageCount", rows.size());
        o.addProperty("totalCount", total);
        o.addProperty("version", String.valueOf(now));
        return StubServer.Res.json(o);
    }

    private List<JsonObject> rows(String ent, JsonObject account, String type, long since) {
        String table = Store.TYPE_TABLES.get(type);
        if ("syncEmplInfo".equals(type)) {
            List<JsonObject> self = new ArrayList<JsonObject>();
            self.add(selfRow(account));
            return self;
        }
        if (table != null) {
            return store.changedSince(ent, table, since);
        }
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject u : store.uplinks(type)) {
            if (ent.equals(str(u, "entCode")) && u.get("createon").getAsLong() > since && u.get("data").isJsonObject()) {
                out.add(u.getAsJsonObject("data"));
            }
        }
        return out;
    }

    /**
     * Uplinks and uploads: {"type", "data"} (or the plain fields) is stored with its files, and the
     * answer hands the stored record back: {"result":"0","desc","id","data","files":[paths]}.
     */
    private StubServer.Res uplink(StubServer.Req r) {
        JsonObject q = r.params.containsKey("uplinkStr") || r.body.trim().startsWith("{")
                ? r.json("uplinkStr") : new JsonObject();
        for (Map.Entry<String, String> p : r.params.entrySet()) {
            if (!"uplinkStr".equals(p.getKey()) && !q.has(p.getKey())) {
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
        long now = store.now();
        JsonArray paths = new JsonArray();
        synchronized (store) {
            for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
                String name = now + "_" + store.files.size() + "_" + f.getKey().substring(f.getKey().indexOf(':') + 1);
                store.files.put(name, f.getValue());
                paths.add("files/" + name);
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

    /** The IM directory: the other employees of the enterprise as friends, its groups, own IM login. */
    private StubServer.Res imInit(StubServer.Req r) {
        JsonObject q = r.json("userImReqStr");
        JsonObject a = store.accountFor(str(q, "loginId"));
        if (a == null) {
            return fail("5", "设备未登录");
        }
        String ent = str(a, "entCode");
        JsonArray friends = new JsonArray();
        for (JsonObject row : store.changedSince(ent, "v30_md_organization", 0)) {
            if ("1".equals(str(row, "isEmployee")) && !str(a, "account").equals(str(row, "deviceId"))) {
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
                friends.add(f);
            }
        }
        JsonObject o = answer("0", "");
        o.add("friends", friends);
        o.add("groups", Store.array(store.changedSince(ent, "im_group_tb", 0)));
        o.addProperty("selfLoginId", str(a, "account"));
        o.addProperty("selfPwd", imPassword(a));
        o.addProperty("selfAuthType", "0");
        o.addProperty("circleShareModuleIds", "");
        o.addProperty("circleNoDisplayModuleIds", "");
        return StubServer.Res.json(o);
    }
}
