package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static stubserver.Store.str;

/** The stand-in server's request handlers of the app's customers part (shared helpers: Api). */
class CustomersApi {
    private final Store store;

    CustomersApi(Store store) {
        this.store = store;
    }

    void register(Map<String, StubServer.Handler> routes) {
        routes.put("mobile/customer/getCustomerDetailInfoV40.do", this::detail);
        routes.put("mobile/location/upload.do", this::location);
        routes.put("personal/updateUserInfo.do", this::personInfo);
        routes.put("personal/saveAddress.do", this::personInfo);
    }

    /**
     * A customer's details as the app's card form (XML): the items of the new-customer form
     * (module 44) with the customer's values, then its remarks.
     */
    private StubServer.Res detail(StubServer.Req r) throws Exception {
        JsonObject q = Api.fields(r);
        JsonObject a = store.accountFor(str(q, "deviceId"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        JsonObject c = store.row(str(a, "entCode"), "v30_md_customer", str(q, "customerCode"));
        if (c == null) {
            return Api.fail("1", "客户不存在");
        }
        Element out = form(store, str(a, "entCode"), c, "44");
        Document doc = out.getOwnerDocument();
        Element remarks = doc.createElement("item");
        remarks.setAttribute("id", "remarks");
        remarks.setAttribute("type", "tsEditText");
        remarks.setAttribute("original", "{\"text\":\"备注\"}");
        fill(remarks, str(c, "description"));
        out.appendChild(remarks);
        return text(out);
    }

    /** The items of form id (44, 10 or 11) with the customer's values, a list's value shown as its name. */
    static Element form(Store store, String ent, JsonObject c, String id) throws Exception {
        Element modules = Api.xml(str(store.seed.getAsJsonObject("modules"), "xml"));
        Element out = modules.getOwnerDocument().createElement("module");
        out.setAttribute("id", id);
        out.setAttribute("name", str(c, "name"));
        NodeList defs = modules.getElementsByTagName("module");
        for (int i = 0; i < defs.getLength(); i++) {
            Element def = (Element) defs.item(i);
            NodeList items = id.equals(def.getAttribute("id")) ? def.getElementsByTagName("item") : null;
            for (int j = 0; items != null && j < items.getLength(); j++) {
                Element item = (Element) items.item(j).cloneNode(false);
                item.setAttribute("original", item.getAttribute("value"));
                fill(item, str(c, item.getAttribute("metadata_column_code")));
                for (JsonObject d : store.changedSince(ent, "v30_md_ent_dictionary", 0)) {
                    if (!item.getAttribute("source_metadata_column_code").isEmpty()
                            && str(d, "code").equals(item.getAttribute("value"))) {
                        item.setAttribute("infoValue", str(d, "text")); // a list's value shows as its name, found in the whole dictionary (a dealer's status is outside form 44's farmers' list)
                    }
                }
                out.appendChild(item);
            }
        }
        return out;
    }

    /** The form as an XML answer. */
    static StubServer.Res text(Element out) throws Exception {
        StringWriter text = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(out), new StreamResult(text));
        return new StubServer.Res(200, "text/xml;charset=UTF-8", text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A customer's marked place (location "lat,lon", locDesc) becomes its coordinate ("lon,lat"). */
    private StubServer.Res location(StubServer.Req r) {
        JsonObject q = Api.fields(r);
        JsonObject a = store.accountFor(str(q, "deviceId"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        String[] ll = str(q, "location").split(",");
        synchronized (store) {
            JsonObject c = store.findRowByCode(str(a, "entCode"), "v30_md_customer", str(q, "customerCode"));
            if (c == null || ll.length != 2) {
                return Api.fail("1", c == null ? "客户不存在" : "位置不完整");
            }
            c.addProperty("coordinate", ll[1] + "," + ll[0]);
            c.addProperty("loc_desc", str(q, "locDesc"));
            c.addProperty("is_label", "1");
            store.put(str(a, "entCode"), "v30_md_customer", c);
        }
        return Api.ok("标记成功");
    }

    /**
     * The caller's own card: one field (userImReqStr type 1 name, 2 email, 3 duty; content), or
     * the consignee address (address).
     */
    private StubServer.Res personInfo(StubServer.Req r) {
        JsonObject q = r.params.containsKey("userImReqStr") ? r.json("userImReqStr") : Api.fields(r);
        JsonObject a = store.accountFor(str(q, "deviceId"));
        if (a == null) {
            return Api.notLoggedIn();
        }
        int type = r.path.endsWith("saveAddress.do") ? 4 : java.util.Arrays.asList("1", "2", "3").indexOf(str(q, "type")) + 1;
        if (type == 0) {
            return Api.fail("1", "修改类型不正确");
        }
        synchronized (store) {
            JsonObject emp = store.employee(a);
            if (type == 1 && emp != null) {
                emp.addProperty("name", str(q, "content"));
                store.put(str(a, "entCode"), "v30_md_organization", emp);
            }
            String[] fields = {"name", "email", "duty", "address"};
            a.addProperty(fields[type - 1], type == 4 ? str(q, "address") : str(q, "content"));
        }
        return Api.ok("保存成功");
    }

    /**
     * A customer's contacts become the cards given (the customer add's contactJsonArrayStr, the
     * detail's contactsUpload: the whole list): each kept with its name and first phone.
     */
    static void contacts(Store store, String ent, String code, JsonElement cards) {
        if (cards != null && cards.isJsonPrimitive()) {
            cards = JsonParser.parseString(cards.getAsString());
        }
        if (code.isEmpty() || cards == null || !cards.isJsonArray()) {
            return;
        }
        synchronized (store) {
            store.table(ent, "v30_md_contacts").values().removeIf(k -> code.equals(str(k, "code")));
            int n = 0;
            for (JsonElement e : cards.getAsJsonArray()) {
                JsonObject k = e.getAsJsonObject().deepCopy();
                k.addProperty("id", code + "K" + n++);
                k.addProperty("code", code);
                JsonArray phones = k.has("phone") ? k.getAsJsonArray("phone") : new JsonArray();
                k.addProperty("contactsName", str(k, "name"));
                k.addProperty("contactsTel", phones.size() == 0 ? "" : phones.get(0).getAsJsonObject().entrySet().iterator().next().getValue().getAsString());
                store.put(ent, "v30_md_contacts", k);
            }
        }
    }

    /**
     * A customer row from a form's items (metadata_column_code without its table, value), of that code and type,
     * status 0, its sowAmount and fatAmount "0" where the form holds none (the app's customer map reads no NULL), with
     * its name's pinyin in capitals (name_py), which the app's customer searches and sorts read, and
     * its coordinate ("lon,lat") from the form's place (location "lat,lon"), empty where the form holds none.
     */
    static JsonObject customer(Element module, String code, String type, long now) {
        JsonObject c = new JsonObject();
        c.addProperty("id", now);
        NodeList items = module.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            String column = ((Element) items.item(i)).getAttribute("metadata_column_code");
            if (!column.isEmpty()) {
                c.addProperty(column.substring(column.indexOf('.') + 1), ((Element) items.item(i)).getAttribute("value"));
            }
        }
        for (String amount : new String[] {"sowAmount", "fatAmount"}) { // an amount the form lacks is held as the seed's rows hold it
            if (!c.has(amount)) {
                c.addProperty(amount, "0");
            }
        }
        c.addProperty("code", code);
        c.addProperty("cust_type", type);
        c.addProperty("type", type);
        c.addProperty("name_py", pinyin(str(c, "name")));
        String[] ll = str(c, "location").split(",");
        c.addProperty("coordinate", ll.length == 2 ? ll[1] + "," + ll[0] : "");
        c.addProperty("status", "0");
        c.addProperty("createon", now);
        c.addProperty("lastupdateon", now);
        return c;
    }

    /** Stores a customer and puts it in the caller's charge. */
    static void keep(Store store, JsonObject a, JsonObject c) {
        store.put(str(a, "entCode"), "v30_md_customer", c);
        JsonObject ref = new JsonObject();
        ref.addProperty("id", str(a, "empCode") + str(c, "code"));
        ref.addProperty("employee_code", str(a, "empCode"));
        ref.addProperty("customer_code", str(c, "code"));
        store.put(str(a, "entCode"), "v30_ref_customer_employee", ref);
    }

    /**
     * The form of a customer list sent as a document: the farmers' (list 5) writes its record code to
     * v30_md_customer.code, the distributors' (list 6) to v30_md_distributor.code, which the app keeps as customers
     * of type cus and dis. The named customer is added or, when the code is held, changed.
     */
    static void fromListForm(Store store, JsonObject a, Element module) {
        String code = "";
        String type = "";
        NodeList items = module.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            String column = item.getAttribute("metadata_column_code");
            if (column.equals("v30_md_customer.code") || column.equals("v30_md_distributor.code")) {
                code = item.getAttribute("value");
                type = column.startsWith("v30_md_customer") ? "cus" : "dis";
            }
        }
        if (code.isEmpty()) {
            return;
        }
        JsonObject c = customer(module, code, type, store.now());
        if (str(c, "name").trim().isEmpty()) {
            return;
        }
        synchronized (store) {
            JsonObject held = store.row(str(a, "entCode"), "v30_md_customer", code);
            if (held != null) {
                c.add("id", held.get("id"));
                c.add("createon", held.get("createon"));
            }
            keep(store, a, c);
        }
    }

    /** Chinese characters in capital pinyin without tones (ü as V); other characters in capitals. */
    static String pinyin(String text) {
        net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat format = new net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat();
        format.setCaseType(net.sourceforge.pinyin4j.format.HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(net.sourceforge.pinyin4j.format.HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(net.sourceforge.pinyin4j.format.HanyuPinyinVCharType.WITH_V);
        StringBuilder out = new StringBuilder();
        for (char ch : text.toCharArray()) {
            String[] readings = null;
            try {
                readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(ch, format);
            } catch (net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination e) {
                throw new IllegalStateException(e);
            }
            out.append(readings == null || readings.length == 0 ? String.valueOf(ch).toUpperCase() : readings[0]);
        }
        return out.toString();
    }

    private static void fill(Element item, String value) {
        item.setAttribute("value", value);
        item.setAttribute("infoValue", value);
    }
}
