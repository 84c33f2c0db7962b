package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The stand-in server's memory: accounts, enterprises, the rows of every synced table per
 * enterprise (each row keeps the time it last changed, so downlinks can send only what changed),
 * what the app uplinked, uploaded files, and the SMS and picture codes sent out. It starts from
 * the seed file and lives only as long as the server.
 */
public class Store {

    /** Downlink types and the app's table each one fills (the app's tsclient_records catalogue). */
    static final Map<String, String> TYPE_TABLES = new HashMap<String, String>();
    static {
        String[] pairs = {"customerNewV40", "v30_md_customer", "customerNewV43", "v30_md_customer",
                "productV302", "v30_md_product", "dictionary", "v30_md_ent_dictionary",
                "noticeTitle", "ixnofen_notice_tb", "usyncPush", "ixnofen_notice_tb",
                "promExecute", "ixnofen_proexecute_tb",
                "promRequest", "ixnofen_promotions_tb", "order", "ixnofen_order_tb",
                "syncSuperOrgsInfo", "v40_accompany_org", "layersInfo", "t_layers",
                "suppliesV302", "v30_md_supplies", "deliveryManV302", "v30_md_deliveryman",
                "uSyncOrganization", "v30_md_organization", "v43SyncOrganizationService", "v30_md_organization",
                "promSupplies", "v30_bd_promotion_supplies", "config", "ixnofen_config_tb",
                "workList", "v30_bd_workplan", "workType", "v30_bd_plan_item",
                "historyList", "ixnofen_workplan_history", "v40SyncVisitPlan", "v30_visitplan_tb",
                "contactsV40", "v30_md_contacts", "syncEmplInfo", "talnodex_self_info",
                "v40SyncVisitRoute", "ixnofen_route", "syncApprovalInfo", "v40_apply_info",
                "syncEmplCustomRef", "v30_ref_customer_employee", "syncCustomeTopRef", "v40_customer_top",
                "v43SyncExamineStatusService", "v30_ent_status", "syncWorkTask", "v40_task_manager_tb",
                "syncCustomeFollowRef", "v43_customer_follow", "syncDelEmployeeList", "v43_delete_friend",
                "syncCustomDynamic", "v40_customer_info", "area", "v30_md_area",
                "orderListV43", "ixnofen_order_tb", "v43PromotionApplyList", "ixnofen_promotions_tb",
                "v43PromotionExecuteList", "ixnofen_proexecute_tb", "productV43Sysp", "v30_md_product",
                "v43SyncEmplCustomRef", "v30_ref_customer_employee", "mobieConfig", "v30_ent_mobile_config",
                "issueNotice", "ixnofen_issue_waring_tb", "acceptNotice", "ixnofen_issue_waring_reply_tb",
                "workInfo", "v30_bd_workplan_details_xml", "v40ReportLocation", "ixnofen_report_location_tb",
                "reportTrajectoryNew", "ixnofen_report_trajectory_tb", "locationToday", "ixnofen_today_point_tb",
                "locationWeek", "ixnofen_week_point_tb", "locationMonth", "ixnofen_month_point_tb",
                "greyPointRate", "ixnofen_graypoint_sort_tb", "visitYesterday", "ixnofen_today_visit_tb",
                "visitWeek", "ixnofen_week_visit_tb", "visitMonth", "ixnofen_month_visit_tb",
                "visitRate", "ixnofen_visit_sort_tb", "visitAverageV40", "v40_visit_average",
                "v40CustRptService", "v40_customer_report", "V40CustRptMonthIncrseaseService", "v40_report_customer_increase"};
        for (int i = 0; i < pairs.length; i += 2) {
            TYPE_TABLES.put(pairs[i], pairs[i + 1]);
        }
    }

    final JsonObject seed;
    /** account name -> account (password kept as the lower-case hex MD5 the app sends). */
    final Map<String, JsonObject> accounts = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> enterprises = new LinkedHashMap<String, JsonObject>();
    /** entCode -> table name -> row id -> row; each row carries "_t", the time it last changed. */
    final Map<String, Map<String, Map<String, JsonObject>>> tables = new HashMap<String, Map<String, Map<String, JsonObject>>>();
    /** device id -> account, set by login and by the seed's registered terminals. */
    final Map<String, String> devices = new HashMap<String, String>();
    final Map<String, String> terminals = new HashMap<String, String>();
    /** Every uplinked record, in arrival order. */
    final List<JsonObject> uplinks = new ArrayList<JsonObject>();
    final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    /** account -> {code, reqType, time, checked}; the outbox lists every SMS the server sent. */
    final Map<String, JsonObject> smsCodes = new HashMap<String, JsonObject>();
    final List<String[]> smsOutbox = new ArrayList<String[]>();
    /** picture-code token (env) -> the code drawn on its picture. */
    final Map<String, String> pictureCodes = new HashMap<String, String>();
    final Random random = new Random();
    private long clock;

    public Store(File seedFile) throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("enterprises")) {
            enterprises.put(str(e.getAsJsonObject(), "entCode"), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            a.addProperty("password", md5(str(a, "password")));
            accounts.put(str(a, "account"), a);
        }
        JsonObject data = seed.getAsJsonObject("data");
        for (String ent : data.keySet()) {
            JsonObject byTable = data.getAsJsonObject(ent);
            for (String table : byTable.keySet()) {
                for (JsonElement row : byTable.getAsJsonArray(table)) {
                    put(ent, table, dated(row.getAsJsonObject().deepCopy()));
                }
            }
        }
        if (seed.has("terminals")) {
            for (JsonElement e : seed.getAsJsonArray("terminals")) {
                terminals.put(str(e.getAsJsonObject(), "deviceId"), str(e.getAsJsonObject(), "account"));
            }
        }
    }

    /** A seed row whose values "today", "today-N" or "today-N HH:mm" stand for that time (milliseconds; "date today..." as the
     *  date string the app's SQL reads), so seeded work falls in the current periods. */
    private static JsonObject dated(JsonObject row) {
        for (String key : new ArrayList<String>(row.keySet())) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(date )?today(-\\d+)?( \\d\\d:\\d\\d)?").matcher(str(row, key));
            if (m.matches()) {
                long time = java.time.LocalDate.now().plusDays(m.group(2) == null ? 0 : Integer.parseInt(m.group(2)))
                        .atTime(java.time.LocalTime.parse(m.group(3) == null ? "00:00" : m.group(3).trim()))
                        .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
                row.addProperty(key, m.group(1) == null ? String.valueOf(time) : Api.dateTime(time));
            }
        }
        return row;
    }

    /** A strictly rising time in milliseconds, so "changed after t" never misses a row. */
    synchronized long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    synchronized Map<String, JsonObject> table(String ent, String table) {
        Map<String, Map<String, JsonObject>> byTable = tables.get(ent);
        if (byTable == null) {
            byTable = new HashMap<String, Map<String, JsonObject>>();
            tables.put(ent, byTable);
        }
        Map<String, JsonObject> rows = byTable.get(table);
        if (rows == null) {
            rows = new LinkedHashMap<String, JsonObject>();
            byTable.put(table, rows);
        }
        return rows;
    }

    /** Inserts or replaces a row by its "id" (a new id when it has none) and stamps its change time. */
    public synchronized JsonObject put(String ent, String table, JsonObject row) {
        Map<String, JsonObject> rows = table(ent, table);
        if (!row.has("id") || str(row, "id").isEmpty()) {
            row.addProperty("id", String.valueOf(now()));
        }
        row.addProperty("_t", now());
        rows.put(str(row, "id"), row);
        return row;
    }

    /** Rows of a table changed after the given time, without the server's own fields. */
    public synchronized List<JsonObject> changedSince(String ent, String table, long since) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject row : table(ent, table).values()) {
            if (row.get("_t").getAsLong() > since) {
                JsonObject copy = row.deepCopy();
                copy.remove("_t");
                out.add(copy);
            }
        }
        return out;
    }

    /** The logged-in account that an account name or a device id stands for, else null. */
    synchronized JsonObject accountFor(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        id = id.startsWith("session_") ? id.substring(8) : id; // the app's session id: "session_" + its login id
        JsonObject a = accounts.get(id);
        if (a != null) {
            return a.has("deviceId") ? a : null;
        }
        String bound = devices.get(id);
        return bound == null ? null : accounts.get(bound);
    }

    /** An account as the server keeps it (login name), or null. */
    public synchronized JsonObject account(String name) {
        return accounts.get(name);
    }

    /** The employee row of an account in its enterprise's organisation table, or null. */
    synchronized JsonObject employee(JsonObject account) {
        return findRowByCode(str(account, "entCode"), "v30_md_organization", str(account, "empCode"));
    }

    /** A copy of the row of a table with this code (for tests), or null. */
    public synchronized JsonObject row(String ent, String table, String code) {
        JsonObject row = findRowByCode(ent, table, code);
        return row == null ? null : row.deepCopy();
    }

    synchronized JsonObject findRowByCode(String ent, String table, String code) {
        for (JsonObject row : table(ent, table).values()) {
            if (code != null && code.equals(str(row, "code"))) {
                return row;
            }
        }
        return null;
    }

    /** Records an SMS code as sent to the account and returns it. */
    synchronized String sendSms(String account, String reqType) {
        String code = String.format("%06d", random.nextInt(1000000));
        JsonObject sms = new JsonObject();
        sms.addProperty("code", code);
        sms.addProperty("reqType", reqType);
        sms.addProperty("time", System.currentTimeMillis());
        smsCodes.put(account, sms);
        smsOutbox.add(new String[]{account, code});
        System.out.println("[stubserver] SMS to " + account + ": " + code);
        return code;
    }

    /** Whether the code is the last one sent to the account, within ten minutes. */
    synchronized boolean smsValid(String account, String code) {
        JsonObject sms = smsCodes.get(account);
        return sms != null && str(sms, "code").equals(code)
                && System.currentTimeMillis() - sms.get("time").getAsLong() < 10 * 60 * 1000L;
    }

    /** The last SMS code sent to the account (what the phone would receive), or null. */
    public synchronized String lastSms(String account) {
        for (int i = smsOutbox.size() - 1; i >= 0; i--) {
            if (smsOutbox.get(i)[0].equals(account)) {
                return smsOutbox.get(i)[1];
            }
        }
        return null;
    }

    /** The code drawn on the picture served for the given token, or null. */
    public synchronized String pictureCode(String env) {
        return pictureCodes.get(env);
    }

    /** Registers a device id as a terminal of the account (what the terminal check accepts). */
    public synchronized void registerTerminal(String deviceId, String account) {
        terminals.put(deviceId, account);
    }

    /** Every uplinked record of a type (all types when null), oldest first. */
    public synchronized List<JsonObject> uplinks(String type) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject u : uplinks) {
            if (type == null || type.equals(str(u, "type"))) {
                out.add(u);
            }
        }
        return out;
    }

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Lower-case hex MD5 of the UTF-8 text, the form in which the app sends passwords. */
    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A password as received, in the stored form: MD5 hex is kept, plain text is hashed. */
    static String passwordForm(String given) {
        return given.matches("[0-9a-fA-F]{32}") ? given.toLowerCase() : md5(given);
    }

    static JsonArray array(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject r : rows) {
            a.add(r);
        }
        return a;
    }
}
