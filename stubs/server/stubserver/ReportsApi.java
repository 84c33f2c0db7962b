package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.Api.answer;
import static stubserver.Store.str;

/**
 * The stand-in server's request handlers of the app's reports part (shared helpers: Api). Every
 * report is computed from what the server holds for the enterprise: its organisation, customers
 * (level code in "levels", owner by v30_ref_customer_employee, herds in "sowAmount"/"fatAmount",
 * cooperating when "signed" is 1, stopped when deleted), the visits uplinked (type
 * "visit": customer "code", "visit_code", "lat"/"lng"; the time is when it arrived), visit plans,
 * work tasks and approved leave, work plans (v30_bd_workplan) and the customers' surveys (aah_survey).
 * Answers carry each service's rows at the top level under the service name (lastUpdateTime names
 * the services), or under "data" for a request by type.
 */
class ReportsApi {
    private final Store store;

    ReportsApi(Store store) {
        this.store = store;
    }

    void register(Map<String, StubServer.Handler> routes) {
        StubServer.Handler down = routes.get("downlinkdata/downlink.do");
        StubServer.Handler report = r -> {
            JsonObject q = r.json("downlinkReqStr");
            Set<String> types = types(q);
            JsonObject a = store.accountFor(str(q, "deviceId"));
            if (a == null || types.isEmpty() || !REPORTS.containsAll(types)) {
                return down.handle(r);
            }
            JsonObject o = answer("0", "");
            o.addProperty("lastUpdateTime", String.valueOf(store.now()));
            for (String t : types) {
                Ctx c = new Ctx(a, q, t);
                if (!str(q, "lastUpdateTime").isEmpty()) {
                    o.add(t, rows(c, t));
                } else if ("v43CustomerAddRankReport".equals(t)) {
                    // the new-customer ranking screen: its total first, and the new customers by level
                    JsonArray rank = rows(c, t);
                    int all = 0;
                    for (com.google.gson.JsonElement e : rank) {
                        all += Integer.parseInt(str(e.getAsJsonObject(), "value"));
                    }
                    JsonArray items = new JsonArray();
                    items.add(row("name", "合计", "value", all, "state", 1));
                    items.addAll(rank);
                    o.add("rankItems", items);
                    o.add("pieItems", rows(c, "newCustomerPie"));
                } else if ("aah_workAnalysisReport".equals(t)) {
                    o.add("data", workAnalysis(c));
                } else if ("visitCountWeek".equals(t) || "visitCountMonth".equals(t)) {
                    o.add("data", visitedCustomers(c)); // the customers-visited pie asks these by type

                } else {
                    o.add("data", rows(c, t));
                }
            }
            return StubServer.Res.json(o);
        };
        routes.put("downlinkdata/downlink.do", report);
        routes.put("#downlinkReqStr", report);
        routes.put("mobile/report/home.do", report);
        routes.put("mobile/report/sync.do", report);
    }

    static final Set<String> REPORTS = new HashSet<String>(java.util.Arrays.asList("v40ReportLocation",
            "locationToday", "visitAverageV40", "visitMonth", "v40CustRptService", "V40CustRptMonthIncrseaseService",
            "workExecuteTodayV433", "v43CustomerVisitReport", "visitRank", "v43CustomerAddRankReport",
            "v40CustRptHisService", "V40CustRptHisDetailService", "visitCountPie", "workExecuteWeekV433",
            "workExecuteMonthV433", "workExecuteByDay", "workExecuteLocationTrackV433", "workExecuteLocationTrackByDay",
            "visitYesterday", "visitWeek", "visitBeforeMonth", "visitHistoryMonth", "visitCountYesterday", "visitCountWeek",
            "visitCountMonth", "visitCountHistoryMonth", "locationWeek", "locationMonth", "locationLastMonth", "grayTrendWeek",
            "grayTrendMonth", "grayTrendLastMonth", "aah_stock", "aah_cusUsingStatus", "aah_usingStatus", "aah_custLevels",
            "aah_workAnalysisReport", "aah_cusAnalysisHogCount", "aah_cusAnalysisSowCount"));

    /**
     * The structure analyses answered from the surveys (aah_survey: one row a customer, its answers by
     * question, several split by commas): the customers' kind, the question, the answer's and the count's names.
     */
    static final Map<String, String[]> SURVEYS = new HashMap<String, String[]>();
    static {
        String[] each = {"aah_cusAnalysisMarket", "cus", "market", "text", "count", "aah_cusAnalysisFindProblem", "cus",
                "findProblem", "text", "count", "aah_cusAnalysisMaterials", "cus", "materials", "text", "count",
                "aah_disAnalysisFindProblem", "dis", "findProblem", "text", "findProblemCount", "aah_cooperation", "dis",
                "cooperation", "cooperationText", "count", "aah_cooperateTimeType", "dis", "cooperateTime",
                "cooperateTimeTypeText", "count", "aah_ageType", "dis", "age", "ageTypeText", "count", "aah_academic", "dis",
                "academic", "academicText", "count"};
        for (int i = 0; i < each.length; i += 5) {
            SURVEYS.put(each[i], java.util.Arrays.copyOfRange(each, i + 1, i + 5));
        }
        REPORTS.addAll(SURVEYS.keySet());
    }

    /** The services a request names: the keys of its lastUpdateTime object, else its type. */
    private static Set<String> types(JsonObject q) {
        Set<String> out = new java.util.LinkedHashSet<String>();
        com.google.gson.JsonElement times = Api.parse(str(q, "lastUpdateTime"));
        if (times != null && times.isJsonObject()) {
            out.addAll(times.getAsJsonObject().keySet());
        } else if (!str(q, "type").isEmpty()) {
            out.add(str(q, "type"));
        }
        return out;
    }

    /** One request's view of the enterprise: employees, customers, visits, the period asked. */
    private final class Ctx {
        final String ent;
        final JsonObject q;
        final JsonObject a;
        final LocalDate today = LocalDate.now();
        final LocalDate from;
        final LocalDate to;
        final List<JsonObject> orgs;
        final String dept;
        final Set<String> scope;
        final Map<String, String> levelNames = new LinkedHashMap<String, String>();
        /** the words of the distributors' and the farmers' customerStatus lists, by code */
        final Map<String, String> statusNames = new LinkedHashMap<String, String>();
        /** visit code -> its first sign record, with "_emp" and "_day". */
        final Map<String, JsonObject> visits = new LinkedHashMap<String, JsonObject>();

        Ctx(JsonObject a, JsonObject q, String kind) {
            this.q = q;
            this.a = a;
            ent = str(a, "entCode");
            orgs = store.changedSince(ent, "v30_md_organization", 0);
            dept = str(q, "deptCode");
            scope = under(dept);
            String type = str(q, "dateType");
            if (!str(q, "queryDay").isEmpty() || kind.contains("Today")) {
                from = to = str(q, "queryDay").isEmpty() ? today : LocalDate.parse(str(q, "queryDay"));
            } else if ("yesterday".equals(type) || kind.contains("Yesterday")) {
                from = to = today.minusDays(1);
            } else if ("IW".equals(type) || "week".equals(type) || kind.contains("Week")) {
                from = today.minusDays(today.getDayOfWeek().getValue() - 1);
                to = today;
            } else if (type.matches("\\d{4}-\\d{2}|lastMonth|historyMonth") || kind.contains("LastMonth")) {
                YearMonth m = "lastMonth".equals(type) || kind.contains("LastMonth") ? YearMonth.now().minusMonths(1)
                        : YearMonth.parse(type.startsWith("h") ? str(q, "historyMonth") : type);
                from = m.atDay(1);
                to = m.atEndOfMonth();
            } else {
                from = today.withDayOfMonth(1);
                to = today;
            }
            for (JsonObject d : store.changedSince(ent, "v30_md_ent_dictionary", 0)) {
                if ("cust_levels".equals(str(d, "parentCode"))) {
                    levelNames.put(str(d, "code"), str(d, "text"));
                } else if (str(d, "parentCode").matches("aah_workplan_create(dis_customer_status|farmer_customerstatus)")) {
                    statusNames.put(str(d, "code"), str(d, "text"));
                }
            }
            for (JsonObject u : store.uplinks("visit")) {
                JsonObject d = u.get("data").isJsonObject() ? u.getAsJsonObject("data") : new JsonObject();
                String code = str(d, "visit_code").isEmpty() ? str(u, "id") : str(d, "visit_code");
                if (ent.equals(str(u, "entCode")) && !visits.containsKey(code)) {
                    JsonObject v = d.deepCopy();
                    v.addProperty("_emp", str(store.accounts.get(str(u, "account")), "empCode"));
                    v.addProperty("_day", day(u.get("createon").getAsLong()).toString());
                    v.addProperty("_time", u.get("createon").getAsLong());
                    v.addProperty("_account", str(u, "account"));
                    visits.put(code, v);
                }
            }
        }

        /** Codes of the organisation rows at and below a code (all when empty). */
        Set<String> under(String code) {
            Set<String> out = new HashSet<String>();
            for (JsonObject o : orgs) {
                if (code.isEmpty() || code.equals(str(o, "code"))) {
                    out.add(str(o, "code"));
                }
            }
            for (int n = -1; n != out.size(); ) {
                n = out.size();
                for (JsonObject o : orgs) {
                    if (out.contains(str(o, "parentCode"))) {
                        out.add(str(o, "code"));
                    }
                }
            }
            return out;
        }

        List<JsonObject> employees(Set<String> in) {
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject o : orgs) {
                if ("1".equals(str(o, "isEmployee")) && in.contains(str(o, "code"))) {
                    out.add(o);
                }
            }
            return out;
        }

        /** The enterprise's customers owned by an employee of the given codes, with "_owner". */
        List<JsonObject> customers(Set<String> in) {
            return customers(in, false);
        }

        /** The same, with the deleted (stopped) customers too when all. */
        List<JsonObject> customers(Set<String> in, boolean all) {
            Map<String, String> owners = new LinkedHashMap<String, String>();
            for (JsonObject r : store.changedSince(ent, "v30_ref_customer_employee", 0)) {
                owners.put(str(r, "customer_code"), str(r, "employee_code"));
            }
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject c : store.changedSince(ent, "v30_md_customer", 0)) {
                String owner = owners.containsKey(str(c, "code")) ? owners.get(str(c, "code")) : str(c, "createby");
                if ((all || "0".equals(str(c, "status"))) && in.contains(owner)) {
                    c.addProperty("_owner", owner);
                    out.add(c);
                }
            }
            return out;
        }

        String level(JsonObject c) {
            return levelNames.containsKey(str(c, "levels")) ? str(c, "levels") : "-NaN-";
        }

        /** Its customerStatus, as the customer map's 筛选 boxes take it; a deleted customer's the stopped one of its list. */
        String status(JsonObject c) {
            return "0".equals(str(c, "status")) ? str(c, "customerStatus")
                    : "dis".equals(str(c, "cust_type")) ? "aah_workplan_createdis_customer_status_tzhz" : "aah_workplan_createfarmer_customerstatus_ty";
        }

        LocalDate created(JsonObject c) {
            return day(Api.num(c, "createon"));
        }

        boolean in(String day) {
            LocalDate d = LocalDate.parse(day);
            return !d.isBefore(from) && !d.isAfter(to);
        }

        /** The share of employee-days of the period (to today; one day when on is given) with a visit sign. */
        float located(Set<String> emps, LocalDate... on) {
            LocalDate last = on.length > 0 ? on[0] : to.isAfter(today) ? today : to;
            int days = 0;
            int signed = 0;
            for (LocalDate d = on.length > 0 ? on[0] : from; !d.isAfter(last); d = d.plusDays(1)) {
                for (String emp : emps) {
                    days++;
                    signed += visitsOf(java.util.Collections.singleton(emp), d) > 0 ? 1 : 0;
                }
            }
            return days == 0 ? 0f : signed / (float) days;
        }

        /** The visits of the employees on a day (in the period asked when null). */
        int visitsOf(Set<String> emps, LocalDate on) {
            int n = 0;
            for (JsonObject v : visits.values()) {
                LocalDate d = LocalDate.parse(str(v, "_day"));
                if (emps.contains(str(v, "_emp")) && (on == null ? !d.isBefore(from) && !d.isAfter(to) : d.equals(on))) {
                    n++;
                }
            }
            return n;
        }

        /** The newest visit sign of an employee today, or null. */
        JsonObject lastToday(String emp) {
            JsonObject last = null;
            for (JsonObject v : visits.values()) {
                if (emp.equals(str(v, "_emp")) && today.toString().equals(str(v, "_day"))) {
                    last = v;
                }
            }
            return last;
        }
    }

    /**
     * The customers-visited pie: per level name (全部 first) its customers, their visits' average in the
     * period, and how many of them had zero, one, two, three, four or more visits.
     */
    private JsonArray visitedCustomers(Ctx c) {
        Map<String, int[]> byLevel = new LinkedHashMap<String, int[]>();
        byLevel.put("全部", new int[7]);
        for (JsonObject k : c.customers(c.scope)) {
            int n = 0;
            for (JsonObject v : c.visits.values()) {
                n += str(k, "code").equals(str(v, "code")) && c.in(str(v, "_day")) ? 1 : 0;
            }
            String level = c.levelNames.containsKey(c.level(k)) ? c.levelNames.get(c.level(k)) : "未分级";
            for (String name : new String[] {"全部", level}) {
                int[] counts = byLevel.computeIfAbsent(name, x -> new int[7]);
                counts[Math.min(n, 4)]++;
                counts[5]++;
                counts[6] += n;
            }
        }
        String[] times = {"zero", "one", "two", "three", "four"};
        JsonArray out = new JsonArray();
        for (Map.Entry<String, int[]> e : byLevel.entrySet()) {
            int[] counts = e.getValue();
            JsonObject level = row("name", e.getKey(), "custNum", counts[5], "averageVisit",
                    counts[5] == 0 ? 0 : Math.round(counts[6] * 10f / counts[5]) / 10f, "newDate", c.today);
            JsonArray series = new JsonArray();
            for (int i = 0; i < times.length; i++) {
                series.add(row("name", times[i], "num", counts[i]));
            }
            level.add("visitdata", series);
            out.add(level);
        }
        return out;
    }

    static LocalDate day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static JsonObject row(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return o;
    }

    private static Set<String> codes(List<JsonObject> rows) {
        Set<String> out = new HashSet<String>();
        for (JsonObject r : rows) {
            out.add(str(r, "code"));
        }
        return out;
    }

    private JsonArray rows(Ctx c, String type) {
        JsonArray out = new JsonArray();
        List<JsonObject> emps = c.employees(c.scope);
        List<JsonObject> customers = c.customers(c.scope);
        switch (type) {
            case "v40ReportLocation":
                for (JsonObject e : emps) {
                    JsonObject v = c.lastToday(str(e, "code"));
                    JsonObject r = row("orgCode", str(e, "code"), "name", str(e, "name"), "status", v == null ? 2 : 1,
                            "lat", str(v, "lat"), "lng", str(v, "lng"));
                    // the columns of the app's location table (the report gallery's location screen syncs it)
                    for (Object[] kv : new Object[][] {{"code", str(e, "code")}, {"parentsCode", str(e, "parentCode")},
                            {"phone", str(e, "telphone")}, {"coordinate", v == null ? "" : str(v, "lng") + "," + str(v, "lat")},
                            {"locationTime", v == null ? "" : Api.dateTime(v.get("_time").getAsLong())}, // shown as is on the map
                            {"receiveTime", v == null ? "" : Api.dateTime(v.get("_time").getAsLong())}}) {
                        r.addProperty((String) kv[0], String.valueOf(kv[1]));
                    }
                    out.add(r);
                }
                break;
            case "locationToday":
                // per employee: the share of today's points that are located (blue) or not (gray)
                for (JsonObject e : emps) {
                    int located = c.lastToday(str(e, "code")) == null ? 0 : 100;
                    out.add(row("orgCode", str(e, "code"), "bluePoint", located, "redPoint", 0, "grayPoint", 100 - located));
                }
                break;
            case "locationWeek":
            case "locationMonth":
            case "locationLastMonth":
                // per employee: the share of the period's days (to today) with a visit sign (blue) or none (gray)
                for (JsonObject e : emps) {
                    int located = Math.round(c.located(java.util.Collections.singleton(str(e, "code"))) * 100);
                    out.add(row("orgCode", str(e, "code"), "bluePoint", located, "redPoint", 0, "grayPoint", 100 - located));
                }
                break;
            case "grayTrendWeek":
            case "grayTrendMonth":
            case "grayTrendLastMonth":
                // per organisation (the asking employee first): each day's share of its employees without a visit sign
                List<JsonObject> byOrg = new ArrayList<JsonObject>(c.orgs);
                byOrg.sort((x, y) -> Boolean.compare(!str(x, "code").equals(str(c.a, "empCode")), !str(y, "code").equals(str(c.a, "empCode"))));
                for (JsonObject o : byOrg) {
                    Set<String> mine = codes(c.employees(c.under(str(o, "code"))));
                    JsonArray points = new JsonArray();
                    for (LocalDate d = c.from; !d.isAfter(c.to) && !d.isAfter(c.today); d = d.plusDays(1)) {
                        points.add(row("date", d, "value", mine.isEmpty() ? 0 : Math.round(100 - c.located(mine, d) * 100)));
                    }
                    JsonObject trend = row("orgCode", str(o, "code"));
                    trend.add("points", points);
                    out.add(trend);
                }
                break;
            case "visitAverageV40":
                // per day of the period: the visits and the employees they are averaged over
                for (LocalDate d = c.from; !d.isAfter(c.to) && !d.isAfter(c.today); d = d.plusDays(1)) {
                    out.add(row("date", d, "allVisit", c.visitsOf(codes(emps), d), "allDay", emps.size()));
                }
                break;
            case "visitYesterday":
            case "visitWeek":
            case "visitMonth":
            case "visitBeforeMonth":
            case "visitHistoryMonth":
            case "visitCountYesterday":
            case "visitCountWeek":
            case "visitCountMonth":
            case "visitCountHistoryMonth":
                // per employee: the period's visits and days, the customers planned and those visited on their day
                long days = java.time.temporal.ChronoUnit.DAYS.between(c.from, c.to.isAfter(c.today) ? c.today : c.to) + 1;
                for (JsonObject e : emps) {
                    String code = str(e, "code");
                    int planned = 0;
                    int done = 0;
                    for (JsonObject p : store.changedSince(c.ent, "v30_visitplan_tb", 0)) {
                        String on = str(p, "planDate").matches("\\d{9,}") ? day(Api.num(p, "planDate")).toString() : str(p, "planDate");
                        if (code.equals(str(p, "employeeCode")) && on.length() >= 10 && c.in(on.substring(0, 10))) {
                            for (String k : Api.split(str(p, "customerCodes"))) {
                                planned++;
                                for (JsonObject v : c.visits.values()) {
                                    if (code.equals(str(v, "_emp")) && k.equals(str(v, "code")) && on.startsWith(str(v, "_day"))) {
                                        done++;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    out.add(row("code", code, "visitCount", c.visitsOf(java.util.Collections.singleton(code), null),
                            "dayCount", days, "planCount", planned, "planFinishCount", done));
                }
                break;
            case "v40CustRptService":
            case "V40CustRptMonthIncrseaseService":
                // keyed by the codes the cards are subscribed with (the level dictionary's, 未分级 for the unlevelled)
                Map<String, Integer> byLevel = new LinkedHashMap<String, Integer>();
                for (JsonObject k : customers) {
                    if (type.startsWith("v") || !c.created(k).isBefore(c.today.withDayOfMonth(1))) {
                        byLevel.merge(c.levelNames.containsKey(c.level(k)) ? c.level(k) : "未分级", 1, Integer::sum);
                    }
                }
                for (Map.Entry<String, Integer> e : byLevel.entrySet()) {
                    out.add(row("code", e.getKey(), "count", e.getValue()));
                }
                break;
            case "v43CustomerVisitReport":
                Set<String> visited = new HashSet<String>();
                for (JsonObject v : c.visits.values()) {
                    if (!LocalDate.parse(str(v, "_day")).isBefore(c.today.withDayOfMonth(1))) {
                        visited.add(str(v, "code"));
                    }
                }
                visited.retainAll(codes(customers));
                out.add(row("visitedNum", visited.size(), "totalNum", customers.size()));
                break;
            case "visitRank":
            case "v43CustomerAddRankReport":
                List<JsonObject> rank = new ArrayList<JsonObject>();
                for (JsonObject e : emps) {
                    int n = 0;
                    if (type.equals("visitRank")) {
                        n = c.visitsOf(java.util.Collections.singleton(str(e, "code")), null);
                    } else {
                        for (JsonObject k : customers) {
                            n += str(e, "code").equals(str(k, "_owner")) && c.in(c.created(k).toString()) ? 1 : 0;
                        }
                    }
                    rank.add(row("code", str(e, "code"), "name", str(e, "name"), "value", n, "type", 1));
                }
                rank.sort((x, y) -> Integer.parseInt(str(y, "value")) - Integer.parseInt(str(x, "value")));
                rank.forEach(out::add);
                break;
            case "newCustomerPie":
                // the period's new customers by level
                Map<String, Integer> fresh = new LinkedHashMap<String, Integer>();
                int sum = 0;
                for (JsonObject k : customers) {
                    if (c.in(c.created(k).toString())) {
                        fresh.merge(c.level(k), 1, Integer::sum);
                        sum++;
                    }
                }
                for (Map.Entry<String, Integer> e : fresh.entrySet()) {
                    out.add(row("name", c.levelNames.containsKey(e.getKey()) ? c.levelNames.get(e.getKey()) : "未分级",
                            "num", e.getValue(), "percent", Math.round(e.getValue() * 100f / sum)));
                }
                break;
            case "visitCountPie":
                // the period's visits by the level of the customer visited
                Map<String, Integer> pie = new LinkedHashMap<String, Integer>();
                int all = 0;
                for (JsonObject k : customers) {
                    for (JsonObject v : c.visits.values()) {
                        LocalDate d = LocalDate.parse(str(v, "_day"));
                        if (str(k, "code").equals(str(v, "code")) && !d.isBefore(c.from) && !d.isAfter(c.to)) {
                            pie.merge(c.level(k), 1, Integer::sum);
                            all++;
                        }
                    }
                }
                for (Map.Entry<String, Integer> e : pie.entrySet()) {
                    out.add(row("name", c.levelNames.containsKey(e.getKey()) ? c.levelNames.get(e.getKey()) : "未分级",
                            "count", e.getValue(), "percent", Math.round(e.getValue() * 100f / all)));
                }
                break;
            case "workExecuteTodayV433":
            case "workExecuteWeekV433":
            case "workExecuteMonthV433":
            case "workExecuteByDay":
                // per employee in the period: where he last signed a visit (1) or not (2), on
                // approved leave (3); his visits, new customers and tasks done of those given him
                JsonArray where = new JsonArray();
                JsonArray counts = new JsonArray();
                JsonArray idle = new JsonArray();
                JsonArray away = new JsonArray();
                for (JsonObject e : emps) {
                    String code = str(e, "code");
                    JsonObject v = null;
                    int visits = 0;
                    for (JsonObject x : c.visits.values()) {
                        if (code.equals(str(x, "_emp")) && c.in(str(x, "_day"))) {
                            v = x;
                            visits++;
                        }
                    }
                    int added = 0;
                    for (JsonObject k : customers) {
                        added += code.equals(str(k, "_owner")) && c.in(c.created(k).toString()) ? 1 : 0;
                    }
                    int given = 0;
                    int done = 0;
                    for (JsonObject t : store.changedSince(c.ent, "work_task", 0)) {
                        JsonObject rep = t.getAsJsonObject("reports").getAsJsonObject(code);
                        if (!"2".equals(str(t, "flowStatus")) && Api.split(str(t, "executeEmployeeCode")).contains(code)
                                && c.in(day(Api.num(t, "createon")).toString())) {
                            given++;
                            done += rep != null && "1".equals(str(rep, "empStatus")) ? 1 : 0;
                        }
                    }
                    boolean leave = false;
                    for (JsonObject l : store.changedSince(c.ent, "v40_apply_info", 0)) {
                        leave |= "1".equals(str(l, "type")) && "1".equals(str(l, "flow_state")) && code.equals(str(l, "employee_code"))
                                && !c.to.isBefore(day(Api.num(l, "start_time"))) && !c.from.isAfter(day(Api.num(l, "end_time")));
                    }
                    where.add(row("employeeCode", code, "locationTime", str(v, "_time"), "type", leave ? 3 : v == null ? 2 : 1,
                            "longitude", str(v, "lng"), "latitude", str(v, "lat")));
                    JsonArray kinds = new JsonArray();
                    kinds.add(row("name", "拜访", "count", visits));
                    kinds.add(row("name", "新增客户", "count", added));
                    kinds.add(row("name", "完成工作数", "count", done));
                    JsonObject n = row("employeeCode", code, "name", str(e, "name"), "countText", visits + added + done,
                            "doneCount", done, "totalCount", given, "rate", given == 0 ? 0 : done * 100 / given);
                    n.add("counts", kinds);
                    n.add("data", kinds);
                    counts.add(n);
                    if (leave) {
                        away.add(n);
                    } else if (visits + added + done == 0) {
                        idle.add(n);
                    }
                }
                JsonObject w = new JsonObject();
                w.add("workExecuteDistribution", where);
                w.add("workExecuteData", counts);
                w.add("idleEmployees", idle);
                w.add("vacationEmployees", away);
                out.add(w);
                break;
            case "workExecuteLocationTrackV433":
            case "workExecuteLocationTrackByDay":
                // the visits the employee asked for signed on the day, in the order they came
                JsonArray points = new JsonArray();
                for (JsonObject v : c.visits.values()) {
                    if (str(c.q, "employeeCode").equals(str(v, "_emp")) && c.in(str(v, "_day"))) {
                        // the visit as its work-circle card (type 1: a visit to the customer)
                        JsonObject sign = new JsonObject();
                        sign.add("customer", row("code", str(v, "code"), "name",
                                str(store.findRowByCode(c.ent, "v30_md_customer", str(v, "code")), "name")));
                        JsonObject card = row("id", str(v, "visit_code"), "login_id", str(v, "_account"), "createon", str(v, "_time"),
                                "type", 1, "text", sign);
                        JsonObject p = row("employeeCode", str(v, "_emp"), "customerCode", str(v, "code"), "longitude", str(v, "lng"),
                                "latitude", str(v, "lat"), "locationTime", str(v, "_time"), "workName", "拜访");
                        p.add("imData", card);
                        points.add(p);
                    }
                }
                JsonObject track = row("employeeCode", str(c.q, "employeeCode"));
                track.add("data", points);
                JsonArray tracks = new JsonArray();
                tracks.add(track);
                JsonObject t = new JsonObject();
                t.add("workLocation", tracks);
                out.add(t);
                break;
            case "aah_stock":
                // per day of the last dayNum days: the stock (reportType 1 farmers' sows, 2 distributors' hogs,
                // 3 sows, 4 hogs) its customers hold at the day's end, stopped (deleted, 停止合作, 已流失), cooperating
                // (合作中, 使用中) or potential; trendType 2: the stock (farmers for 1) come (new customers) and gone (stopped) that day
                String key = "1".equals(str(c.q, "reportType")) || "3".equals(str(c.q, "reportType")) ? "sowAmount" : "fatAmount";
                String kind = "1".equals(str(c.q, "reportType")) ? "cus" : "2".equals(str(c.q, "reportType")) ? "dis" : "";
                int dayNum = str(c.q, "dayNum").isEmpty() ? 7 : Integer.parseInt(str(c.q, "dayNum"));
                for (LocalDate d = c.today.minusDays(dayNum - 1); !d.isAfter(c.today); d = d.plusDays(1)) {
                    int[] v = new int[5];
                    for (JsonObject k : c.customers(c.scope, true)) {
                        int n = str(k, key).matches("\\d+") ? Integer.parseInt(str(k, key)) : 0;
                        boolean stopped = !"0".equals(str(k, "status"));
                        if ((kind.isEmpty() || kind.equals(str(k, "cust_type"))) && !c.created(k).isAfter(d)) {
                            String s = str(k, "customerStatus");
                            v[stopped && !day(Api.num(k, "lastupdateon")).isAfter(d) || s.matches(".*(_tzhz|_ty)") ? 0 : s.matches(".*(_customer_status_qz|_cy)") ? 1 : 2] += n;
                            int each = "1".equals(str(c.q, "reportType")) ? 1 : n; // the farmers' changes count farmers
                            v[3] += c.created(k).equals(d) ? each : 0;
                            v[4] += stopped && day(Api.num(k, "lastupdateon")).equals(d) ? each : 0;
                        }
                    }
                    out.add(row("historyDate", d, "valueStop", v[0], "valueIng", v[1], "valuePotential", v[2],
                            "growValue", v[3], "reduceValue", v[4], "netGrowthValue", v[3] - v[4]));
                }
                break;
            case "aah_cusUsingStatus":
            case "aah_usingStatus":
                // the farmers' (distributors') count by customerStatus, under the words of their list
                String text = type.startsWith("aah_cus") ? "text" : "usingStatusText";
                for (Map.Entry<String, String> s : c.statusNames.entrySet()) {
                    if (s.getKey().contains(type.startsWith("aah_cus") ? "farmer" : "dis_")) {
                        int n = 0;
                        for (JsonObject k : c.customers(c.scope, true)) {
                            n += str(k, "cust_type").equals(type.startsWith("aah_cus") ? "cus" : "dis") && s.getKey().equals(c.status(k)) ? 1 : 0;
                        }
                        out.add(row(text, s.getValue(), "count", n));
                    }
                }
                break;
            case "aah_cusAnalysisHogCount":
            case "aah_cusAnalysisSowCount":
                // the farmers by herd size: hogs by 500, sows by 100
                int step = type.endsWith("SowCount") ? 100 : 500;
                Map<Integer, Integer> sizes = new java.util.TreeMap<Integer, Integer>();
                for (JsonObject k : customers) {
                    String herd = str(k, step == 100 ? "sowAmount" : "fatAmount");
                    if ("cus".equals(str(k, "cust_type")) && herd.matches("\\d+")) {
                        sizes.merge(Integer.parseInt(herd) / step * step, 1, Integer::sum);
                    }
                }
                for (Map.Entry<Integer, Integer> e : sizes.entrySet()) {
                    out.add(row("text", e.getKey() + "~" + (e.getKey() + step - 1), "count", e.getValue()));
                }
                break;
            case "aah_custLevels":
                // the distributors by level
                for (String level : levels(c)) {
                    int n = 0;
                    for (JsonObject k : customers) {
                        n += "dis".equals(str(k, "cust_type")) && level.equals(c.level(k)) ? 1 : 0;
                    }
                    out.add(row("custLevelsText", c.levelNames.containsKey(level) ? c.levelNames.get(level) : "未分级", "count", n));
                }
                break;
            case "v40CustRptHisService":
                // per day of the period and level: customers held at the day's end, and those new that day
                for (LocalDate d = c.from; !d.isAfter(c.to) && !d.isAfter(c.today); d = d.plusDays(1)) {
                    for (String level : levels(c)) {
                        int held = 0;
                        int added = 0;
                        for (JsonObject k : customers) {
                            if (level.equals(c.level(k)) && !c.created(k).isAfter(d)) {
                                held++;
                                added += c.created(k).equals(d) ? 1 : 0;
                            }
                        }
                        out.add(row("levelCode", level, "createDate", d, "count", held, "totalCount", added));
                    }
                }
                break;
            case "V40CustRptHisDetailService":
                // per organisation row directly below the department asked (the asking salesman when none) and level
                for (JsonObject o : c.orgs) {
                    if (c.dept.isEmpty() ? str(o, "code").equals(str(c.a, "empCode")) : str(o, "parentCode").equals(c.dept)) {
                        List<JsonObject> mine = c.customers(c.under(str(o, "code")));
                        for (String level : levels(c)) {
                            int held = 0;
                            int added = 0;
                            for (JsonObject k : mine) {
                                if (level.equals(c.level(k)) && !c.created(k).isAfter(c.to)) {
                                    held++;
                                    added += c.created(k).isBefore(c.from) ? 0 : 1;
                                }
                            }
                            out.add(row("deptCode", str(o, "code"), "levelCode", level, "count", held, "totalCount", added, "flag", 1));
                        }
                    }
                }
                break;
            case "reportVisitTrajectory":
            case "reportLocation":
            case "reportTrajectoryNew":
            case "reportOrganization":
                return visitTrajectory(c, type);
            default:
                String[] ask = SURVEYS.get(type);
                Set<String> asked = new HashSet<String>();
                for (JsonObject k : customers) {
                    if (ask[0].equals(str(k, "cust_type"))) {
                        asked.add(str(k, "code"));
                    }
                }
                Map<String, Integer> answers = new LinkedHashMap<String, Integer>();
                for (JsonObject v : store.changedSince(c.ent, "aah_survey", 0)) {
                    for (String answer : asked.contains(str(v, "customer_code")) ? Api.split(str(v, ask[1])) : new ArrayList<String>()) {
                        answers.merge(answer, 1, Integer::sum);
                    }
                }
                for (Map.Entry<String, Integer> e : answers.entrySet()) {
                    out.add(row(ask[2], e.getKey(), ask[3], e.getValue()));
                }
                break;
        }
        return out;
    }

    /**
     * Per work item: the hours planned (work_duration) and worked (work_start_time to work_end_time, HH:mm) in the
     * work plans (v30_bd_workplan, by "_owner") of the organisations asked (all when none), today, this week
     * and this month.
     */
    private JsonObject workAnalysis(Ctx c) {
        Set<String> scope = c.scope;
        if (c.q.has("code") && c.q.get("code").isJsonArray()) {
            scope = new HashSet<String>();
            for (com.google.gson.JsonElement e : c.q.getAsJsonArray("code")) {
                scope.addAll(c.under(str(e.getAsJsonObject(), "code")));
            }
        }
        Map<String, String> names = new HashMap<String, String>();
        for (JsonObject i : store.changedSince(c.ent, "v30_bd_plan_item", 0)) {
            names.put(str(i, "new_content"), str(i, "name"));
        }
        String[] keys = {"today", "week", "month"};
        LocalDate[] from = {c.today, c.today.minusDays(c.today.getDayOfWeek().getValue() - 1), c.today.withDayOfMonth(1)};
        JsonObject out = new JsonObject();
        for (int i = 0; i < keys.length; i++) {
            Map<String, float[]> hours = new LinkedHashMap<String, float[]>();
            for (JsonObject p : store.changedSince(c.ent, "v30_bd_workplan", 0)) {
                LocalDate d = day(Api.num(p, "plan_date"));
                if (scope.contains(str(p, "_owner")) && !d.isBefore(from[i]) && !d.isAfter(c.today)) {
                    float[] h = hours.computeIfAbsent(names.getOrDefault(str(p, "category"), str(p, "category")), k -> new float[2]);
                    h[0] += str(p, "work_duration").isEmpty() ? 0 : Float.parseFloat(str(p, "work_duration"));
                    h[1] += str(p, "work_end_time").isEmpty() ? 0 : java.time.Duration.between(java.time.LocalTime.parse(str(p, "work_start_time")), java.time.LocalTime.parse(str(p, "work_end_time"))).toMinutes() / 60f;
                }
            }
            JsonArray rows = new JsonArray();
            for (Map.Entry<String, float[]> e : hours.entrySet()) {
                rows.add(row("category", e.getKey(), "planDuration", e.getValue()[0], "actualDuration", e.getValue()[1]));
            }
            out.add(keys[i], rows);
        }
        return out;
    }

    private static List<String> levels(Ctx c) {
        List<String> out = new ArrayList<String>(c.levelNames.keySet());
        out.add("-NaN-");
        return out;
    }

    static {
        REPORTS.addAll(java.util.Arrays.asList("reportVisitTrajectory", "reportLocation", "reportTrajectoryNew", "reportOrganization"));
    }

    /**
     * The answers of the app's report service (visit trajectory statistics, locations, trajectories), for "code" ("-1":
     * the asking employee's department; all for the tree): reportVisitTrajectory, the organisation first, then the
     * departments ("0") and employees ("1") directly below, each with today's mileage along its visit signs, the share of
     * the customers planned today that were visited and its visits; reportLocation, the last visit sign of each employee
     * at and below it (status 1 today, 2 before); reportTrajectoryNew, the employee's visit signs of the day ("time");
     * reportOrganization, the departments with their depth and head count, and the employees.
     */
    private JsonArray visitTrajectory(Ctx c, String type) {
        JsonArray out = new JsonArray();
        String code = str(c.q, "code");
        JsonObject me = store.findRowByCode(c.ent, "v30_md_organization", str(c.a, "empCode"));
        if ("-1".equals(code) || code.isEmpty()) {
            code = type.equals("reportVisitTrajectory") ? str(me, "parentCode") : "";
        }
        if (type.equals("reportVisitTrajectory")) {
            JsonObject head = null;
            for (JsonObject o : c.orgs) {
                if (code.equals(str(o, "code")) || code.equals(str(o, "parentCode"))) {
                    List<JsonObject> emps = c.employees(c.under(str(o, "code")));
                    double km = 0;
                    int visits = 0;
                    int planned = 0;
                    int done = 0;
                    for (JsonObject e : emps) {
                        JsonObject last = null;
                        for (JsonObject v : c.visits.values()) {
                            if (str(e, "code").equals(str(v, "_emp")) && c.today.toString().equals(str(v, "_day"))) {
                                km += last == null ? 0 : km(last, v);
                                last = v;
                                visits++;
                            }
                        }
                        for (JsonObject p : store.changedSince(c.ent, "v30_visitplan_tb", 0)) {
                            String on = str(p, "planDate").matches("\\d{9,}") ? day(Api.num(p, "planDate")).toString() : str(p, "planDate");
                            if (str(e, "code").equals(str(p, "employeeCode")) && on.startsWith(c.today.toString())) {
                                for (String k : Api.split(str(p, "customerCodes"))) {
                                    planned++;
                                    for (JsonObject v : c.visits.values()) {
                                        if (str(e, "code").equals(str(v, "_emp")) && k.equals(str(v, "code")) && on.startsWith(str(v, "_day"))) {
                                            done++;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    String d = String.format(java.util.Locale.ROOT, "%.2f", km);
                    String rate = (planned == 0 ? 0 : done * 100 / planned) + "%";
                    JsonObject r = row("id", str(o, "code"), "code", str(o, "code"), "name", str(o, "name"), "phone", str(o, "telphone"),
                            "type", "1".equals(str(o, "isEmployee")) ? 1 : 0, "staffCount", emps.size(), "distance", d, "distanceLabel",
                            "里程(公里)", "rate", rate, "rateLabel", "拜访率", "amount", visits, "amountLabel", "拜访数", "firstLabel", "里程(公里)",
                            "firstValue", d, "secondLabel", "拜访率", "secondValue", rate, "thirdLabel", "拜访数", "thirdValue", visits,
                            "columnTitles", "里程,拜访率,拜访数", "locationKey", str(o, "code"), "trajectoryKey", str(o, "parentCode"));
                    if (code.equals(str(o, "code"))) {
                        head = r;
                    } else {
                        out.add(r);
                    }
                }
            }
            if (head == null) {
                return new JsonArray();
            }
            JsonArray all = new JsonArray();
            all.add(head);
            all.addAll(out);
            return all;
        }
        if (type.equals("reportOrganization")) {
            JsonArray groups = new JsonArray();
            JsonArray staff = new JsonArray();
            for (JsonObject o : c.orgs) {
                if (c.under(code).contains(str(o, "code"))) {
                    int level = 0;
                    for (JsonObject p = o; !str(p, "parentCode").isEmpty(); level++) {
                        p = store.findRowByCode(c.ent, "v30_md_organization", str(p, "parentCode"));
                    }
                    int n = c.employees(c.under(str(o, "code"))).size();
                    JsonObject r = row("code", str(o, "code"), "name", str(o, "name"), "parentCode", str(o, "parentCode"), "phone",
                            str(o, "telphone"), "type", "1".equals(str(o, "isEmployee")) ? 1 : 0, "staffCount", n, "dept_members", n);
                    r.addProperty("level", level);
                    ("1".equals(str(o, "isEmployee")) ? staff : groups).add(r);
                }
            }
            JsonObject tree = new JsonObject();
            tree.add("organizations", groups);
            tree.add("childOrganizations", staff);
            out.add(tree);
            return out;
        }
        String on = str(c.q, "time").isEmpty() ? c.today.toString() : str(c.q, "time");
        StringBuilder points = new StringBuilder();
        for (JsonObject e : c.employees(c.under(code))) {
            JsonObject last = null;
            for (JsonObject v : c.visits.values()) {
                if (str(e, "code").equals(str(v, "_emp")) && !str(v, "lng").isEmpty()
                        && (type.equals("reportLocation") || on.equals(str(v, "_day")))) {
                    last = v;
                    points.append(points.length() == 0 ? "" : "-").append(str(v, "lng")).append(',').append(str(v, "lat")); // "x,y-x,y"
                }
            }
            if (type.equals("reportLocation") && last != null) {
                out.add(row("id", str(e, "code"), "code", str(e, "code"), "name", str(e, "name"), "phone", str(e, "telphone"),
                        "parentsCode", str(e, "parentCode"), "coordinate", str(last, "lng") + "," + str(last, "lat"),
                        "locationTime", Api.dateTime(last.get("_time").getAsLong()), "receiveTime", Api.dateTime(last.get("_time").getAsLong()), "status",
                        c.today.toString().equals(str(last, "_day")) ? 1 : 2));
            } else if (type.equals("reportTrajectoryNew") && last != null) {
                out.add(row("id", str(e, "code"), "deviceId", str(e, "deviceId"), "code", str(e, "code"), "name", str(e, "name"),
                        "phone", str(e, "telphone"), "trajectory", points, "trajectoryDate", on, "locationTime", str(last, "_time"),
                        "receiveTime", str(last, "_time"), "status", c.today.toString().equals(on) ? 1 : 2));
                break;
            }
        }
        return out;
    }

    /** The kilometres between two visit signs ("lat"/"lng"), along the earth's surface. */
    private static double km(JsonObject a, JsonObject b) {
        if (str(a, "lat").isEmpty() || str(b, "lat").isEmpty()) {
            return 0;
        }
        double la = Math.toRadians(Double.parseDouble(str(a, "lat")));
        double lb = Math.toRadians(Double.parseDouble(str(b, "lat")));
        double dl = Math.toRadians(Double.parseDouble(str(b, "lng")) - Double.parseDouble(str(a, "lng")));
        return 6371 * Math.acos(Math.min(1, Math.sin(la) * Math.sin(lb) + Math.cos(la) * Math.cos(lb) * Math.cos(dl)));
    }
}
