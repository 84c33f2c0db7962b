package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import static stubserver.Store.str;

/**
 * The stand-in server's request handlers of the app's im part (shared helpers: Api), and the chat
 * service that the chat SDK stand-in talks to: chat/send.do keeps a message (not a command) in the
 * chat history (im_message, which the roaming requests read), puts its chat on the sender's and the
 * receivers' conversation lists and queues it for each receiver (im_inbox); chat/receive.do hands an
 * account its queued messages, chat/groups.do the chat groups it is in. A group change sends the
 * members the command messages that CmdMessageReceiver reads.
 */
class ImApi {
    private final Store store;
    private final Api api;

    ImApi(Store store) {
        this.store = store;
        api = new Api(store);
    }

    void register(Map<String, StubServer.Handler> routes) {
        routes.put("chat/send.do", this::send);
        routes.put("chat/receive.do", this::receive);
        routes.put("chat/groups.do", this::groups);
        for (String path : new String[]{"im/createGroup.do", "im/editGroup.do"}) {
            StubServer.Handler h = routes.get(path);
            routes.put(path, r -> groupChange(h, r));
        }
        for (String path : new String[]{"downlinkdata/downlink.do", "uplinkdata/uplink.do"}) {
            StubServer.Handler h = routes.get(path);
            routes.put(path, r -> Api.fields(r).has("customerCode") && r.params.containsKey("userImReqStr")
                    ? customerMemo(r, path.startsWith("up")) : h.handle(r));
        }
    }

    /**
     * A customer conversation's memo: kept with its voice file, served at files/ (upload), or a page
     * of the newest before endTime (imData).
     */
    private StubServer.Res customerMemo(StubServer.Req r, boolean upload) {
        JsonObject q = Api.fields(r);
        JsonObject a = store.accountFor(str(q, "loginId"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        String ent = str(a, "entCode");
        if (upload) {
            JsonObject m = new JsonObject();
            for (String k : new String[]{"id", "loginId", "customerCode", "text", "soundLength"}) {
                m.addProperty(k, str(q, k));
            }
            StringBuilder files = new StringBuilder();
            for (JsonElement f : api.saveFiles(r)) {
                files.append(files.length() == 0 ? "/" : ";/").append(f.getAsString());
            }
            m.addProperty("files", files.toString());
            m.addProperty("type", "9");
            m.addProperty("isMemo", 1);
            m.addProperty("contentType", 0);
            m.addProperty("createon", store.now());
            store.put(ent, "im_customer_memo", m);
            return Api.ok("");
        }
        long end = q.has("endTime") ? Api.num(q, "endTime") : Long.MAX_VALUE;
        java.util.List<JsonObject> rows = store.changedSince(ent, "im_customer_memo", 0);
        rows.removeIf(m -> !str(m, "customerCode").equals(str(q, "customerCode")) || Api.num(m, "createon") >= end);
        rows.sort((x, y) -> Long.compare(Api.num(y, "createon"), Api.num(x, "createon")));
        JsonArray page = new JsonArray();
        for (JsonObject m : rows.subList(0, Math.min(rows.size(), Math.max(1, (int) Api.num(q, "pageSize"))))) {
            page.add(m);
        }
        JsonObject o = new JsonObject();
        o.addProperty("imResult", 0);
        o.add("imData", page);
        return Api.json(o);
    }

    private StubServer.Res send(StubServer.Req r) {
        JsonObject m = JsonParser.parseString(r.params.get("message")).getAsJsonObject();
        JsonObject a = store.accounts.get(str(m, "from"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        String ent = str(a, "entCode");
        Set<String> to = new LinkedHashSet<String>();
        if ("groupchat".equals(str(m, "chat_type"))) {
            JsonObject g = group(ent, str(m, "to"));
            if (g == null || !Api.members(g).contains(str(m, "from"))) {
                return Api.fail("1", "群组不存在");
            }
            to.addAll(Api.members(g));
            to.remove(str(m, "from"));
        } else if (store.accounts.containsKey(str(m, "to"))) {
            to.add(str(m, "to"));
        } else {
            return Api.fail("1", "用户不存在");
        }
        JsonObject body = m.getAsJsonObject("payload").getAsJsonArray("bodies").get(0).getAsJsonObject();
        if (!"cmd".equals(str(body, "type"))) {
            JsonObject h = m.deepCopy();
            h.addProperty("id", str(m, "msg_id"));
            store.put(ent, "im_message", h);
            boolean group = "groupchat".equals(str(m, "chat_type"));
            listConversation(ent, str(m, "from"), str(m, "to"), group);
            for (String user : to) {
                listConversation(ent, user, group ? str(m, "to") : str(m, "from"), group);
            }
        }
        for (String user : to) {
            push(store, ent, user, m);
        }
        return Api.ok("");
    }

    /** Puts the chat on the account's conversation list (im/getConversationList.do) when it is not there. */
    private void listConversation(String ent, String account, String chatId, boolean group) {
        JsonObject c = new JsonObject();
        c.addProperty("chatId", chatId);
        c.addProperty("type", group ? 1 : 0);
        synchronized (store) {
            JsonObject row = store.table(ent, "im_conversation").get(account);
            JsonArray list = row == null ? new JsonArray() : row.getAsJsonArray("cData");
            if (!list.contains(c)) {
                list.add(c);
                JsonObject put = new JsonObject();
                put.addProperty("id", account);
                put.add("cData", list);
                store.put(ent, "im_conversation", put);
            }
        }
    }

    private static void push(Store store, String ent, String to, JsonObject m) {
        JsonObject row = new JsonObject();
        row.addProperty("to", to);
        row.add("message", m);
        store.put(ent, "im_inbox", row);
    }

    private StubServer.Res receive(StubServer.Req r) {
        JsonObject a = store.accounts.get(r.params.get("user"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        JsonArray messages = new JsonArray();
        synchronized (store) {
            Map<String, JsonObject> inbox = store.table(str(a, "entCode"), "im_inbox");
            for (JsonObject row : inbox.values().toArray(new JsonObject[0])) {
                if (str(a, "account").equals(str(row, "to"))) {
                    messages.add(row.get("message"));
                    inbox.remove(str(row, "id"));
                }
            }
        }
        JsonObject o = Api.answer("0", "");
        o.add("messages", messages);
        return Api.json(o);
    }

    /** The chat groups an account is a member of: id, name, members. */
    private StubServer.Res groups(StubServer.Req r) {
        JsonObject a = store.accounts.get(r.params.get("user"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        JsonArray groups = new JsonArray();
        for (JsonObject g : store.changedSince(str(a, "entCode"), "im_group_tb", 0)) {
            if (Api.members(g).contains(str(a, "account"))) {
                JsonObject o = new JsonObject();
                o.addProperty("id", str(g, "im_group_id"));
                o.addProperty("name", str(g, "group_name"));
                JsonArray members = new JsonArray();
                for (String m : Api.members(g)) {
                    members.add(m);
                }
                o.add("members", members);
                groups.add(o);
            }
        }
        JsonObject o = Api.answer("0", "");
        o.add("groups", groups);
        return Api.json(o);
    }

    private JsonObject group(String ent, String id) {
        return api.find(ent, "im_group_tb", "im_group_id", id);
    }

    /**
     * Runs the group request, then tells the members what changed by command messages (ext type 8
     * new name, 9 new members, 10 a member gone, 11 group dissolved, 12 added to the group).
     */
    private StubServer.Res groupChange(StubServer.Handler h, StubServer.Req r) throws Exception {
        JsonObject q = Api.fields(r);
        JsonObject a = api.who(q);
        String ent = a == null ? "" : str(a, "entCode");
        JsonObject before = group(ent, str(q, "imGroupId"));
        StubServer.Res res = h.handle(r);
        JsonObject answer = JsonParser.parseString(new String(res.bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        if (a == null || !"0".equals(str(answer, "result"))) {
            return res;
        }
        String self = str(a, "account");
        Set<String> was = before == null ? new LinkedHashSet<String>() : Api.members(before);
        JsonObject after = group(ent, before == null ? str(answer, "im_group_id") : str(before, "im_group_id"));
        if (after == null) {
            for (String m : was) {
                cmd(ent, self, m, 11, before, str(before, "group_name"));
            }
            return res;
        }
        Set<String> now = Api.members(after);
        Set<String> added = new LinkedHashSet<String>(now);
        added.removeAll(was);
        for (String m : was) {
            if (!now.contains(m)) {
                for (String stay : now) {
                    cmd(ent, self, stay, 10, after, m);
                }
            } else if (!str(before, "group_name").equals(str(after, "group_name"))) {
                cmd(ent, self, m, 8, after, str(after, "group_name"));
            }
            if (now.contains(m) && !added.isEmpty()) {
                cmd(ent, self, m, 9, after, Api.list(added));
            }
        }
        for (String m : added) {
            cmd(ent, self, m, 12, after, Api.groupFor(after, m).toString());
        }
        return res;
    }

    /** A command message from the account that changed the group to one member (not to itself). */
    private void cmd(String ent, String from, String to, int type, JsonObject g, String content) {
        if (!from.equals(to)) {
            command(store, ent, from, to, "group", type, str(g, "im_group_id"), content);
        }
    }

    /** A command message (action; ext type, id, content in Base64) from one account to another, put in its inbox. */
    static void command(Store store, String ent, String from, String to, String action, int type, String id, String content) {
        long now = store.now();
        JsonObject body = new JsonObject();
        body.addProperty("type", "cmd");
        body.addProperty("action", action);
        JsonArray bodies = new JsonArray();
        bodies.add(body);
        JsonObject ext = new JsonObject();
        ext.addProperty("type", String.valueOf(type));
        ext.addProperty("id", id);
        ext.addProperty("content", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)));
        JsonObject payload = new JsonObject();
        payload.add("bodies", bodies);
        payload.add("ext", ext);
        JsonObject m = new JsonObject();
        m.addProperty("msg_id", "C" + now);
        m.addProperty("from", from);
        m.addProperty("to", to);
        m.addProperty("timestamp", now);
        m.addProperty("chat_type", "chat");
        m.add("payload", payload);
        push(store, ent, to, m);
    }
}
