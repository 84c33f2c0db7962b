/*
 * The constructor parses the card in a single pass over the unfolded lines and fills the fields.
 * The getters and getResult only read those fields, so one instance describes one card. Each
 * line's property name is the text before the first colon and first semicolon, with any group
 * prefix dropped. Lines with an empty value are ignored.
 */
package com.talnodex.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a scanned business card in vCard text (FN/N, ORG, TITLE, TEL, EMAIL, ADR, URL, BDAY) and
 * gives the contact as the JSON the contact form uses: {"name", "phone", "mail", "dep", "addr",
 * "website", "birthday"}, each section a list of one-key {label: value} objects.
 */
public class ContactInfoParser {

    private final boolean vcard;
    private String name = "";
    private String company = "";
    private final List<String[]> phones = new ArrayList<String[]>();
    private final List<String> mails = new ArrayList<String>();
    private final List<String> deps = new ArrayList<String>();
    private final List<String> addresses = new ArrayList<String>();
    private final List<String> websites = new ArrayList<String>();
    private final List<String> birthdays = new ArrayList<String>();

    public ContactInfoParser(String vcf) {
        // Unfolds continuation lines (a line break followed by a space) so that a wrapped value
        // reads as one line. Null becomes empty text, which leaves the parser invalid.
        String text = vcf == null ? "" : vcf.replace("\r\n ", "").replace("\n ", "");
        vcard = text.toUpperCase().contains("BEGIN:VCARD");
        String structuredName = "";
        for (String raw : text.split("\r?\n")) {
            int colon = raw.indexOf(':');
            // Skips lines with no colon and lines that start with one.
            if (colon <= 0) {
                continue;
            }
            String head = raw.substring(0, colon).toUpperCase();
            String value = raw.substring(colon + 1).trim();
            // For example, "item1.TEL;TYPE=CELL" gives the key "TEL". The parameters stay in head,
            // where the TEL branch reads them.
            String key = head.split(";")[0];
            if (key.contains(".")) {
                key = key.substring(key.indexOf('.') + 1);
            }
            if (value.length() == 0) {
                continue;
            }
            if ("FN".equals(key)) {
                name = value;
            } else if ("N".equals(key)) {
                String[] parts = value.split(";", -1);
                // A limit of -1 keeps empty fields, so "Zhang;San;;;" gives "ZhangSan". This is
                // used only when there is no FN.
                structuredName = (parts[0] + (parts.length > 1 ? parts[1] : "")).trim();
            } else if ("ORG".equals(key)) {
                String[] parts = value.split(";");
                // Only the first ORG line sets the company. Later ORG lines still add their extra
                // units to deps.
                if (company.length() == 0) {
                    company = parts[0].trim();
                }
                for (int i = 1; i < parts.length; i++) {
                    if (parts[i].trim().length() > 0) {
                        deps.add(parts[i].trim());
                    }
                }
            } else if ("TITLE".equals(key)) {
                deps.add(value);
            } else if ("TEL".equals(key)) {
                // CELL is checked first, so "TEL;TYPE=CELL,WORK" gets the CELL label. Types not
                // listed get the generic label.
                String label = head.contains("CELL") ? "手机" : head.contains("FAX") ? "传真" : head.contains("WORK") ? "工作" : "电话";
                phones.add(new String[]{label, value});
            } else if ("EMAIL".equals(key)) {
                mails.add(value);
            } else if ("ADR".equals(key)) {
                // post box;extended;street;city;region;postal code;country, read country first
                String[] parts = value.split(";", -1);
                // Reads country, region, city, street and joins them with no separator, skipping a
                // part equal to the one just taken. For example, ";;Main St
                // 1;Beijing;Beijing;;China" gives "ChinaBeijingMain St 1".
                int[] order = {6, 4, 3, 2};
                StringBuilder sb = new StringBuilder();
                String last = "";
                for (int i : order) {
                    // Indexes past a short value count as empty.
                    String part = i < parts.length ? parts[i].trim() : "";
                    if (part.length() > 0 && !part.equals(last)) {
                        sb.append(part);
                        last = part;
                    }
                }
                if (sb.length() > 0) {
                    addresses.add(sb.toString());
                }
            } else if ("URL".equals(key)) {
                websites.add(value);
            } else if ("BDAY".equals(key)) {
                birthdays.add(value);
            }
        }
        // The name falls back to the N line only when FN is absent or empty.
        if (name.length() == 0) {
            name = structuredName;
        }
    }

    /** A vCard with a name. */
    public boolean isValid() {
        // Both the BEGIN:VCARD marker and a non-empty name are required.
        return vcard && name.length() > 0;
    }

    public String getName() {
        return name;
    }

    public String getContactName() {
        return name;
    }

    public String getCustomerName() {
        return company;
    }

    public String getAddress() {
        // Only the first ADR is returned, or "" when the card has none.
        return addresses.isEmpty() ? "" : addresses.get(0);
    }

    public String getCustomerAddress() {
        return getAddress();
    }

    public String getResult() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            JSONArray phone = new JSONArray();
            for (String[] p : phones) {
                // Each phone is its own one-key object, so two numbers with the same label stay
                // separate entries.
                phone.put(new JSONObject().put(p[0], p[1]));
            }
            json.put("phone", phone);
            json.put("mail", section("邮箱", mails));
            json.put("dep", section("部门", deps));
            json.put("addr", section("地址", addresses));
            json.put("website", section("网址", websites));
            json.put("birthday", section("生日", birthdays));
        } catch (JSONException e) {
            // keys and values are plain strings
        }
        return json.toString();
    }

    public String getContactJson() {
        return getResult();
    }

    /**
     * Wraps each value under the same label. An empty list gives an empty array.
     */
    private static JSONArray section(String label, List<String> values) throws JSONException {
        JSONArray array = new JSONArray();
        for (String v : values) {
            array.put(new JSONObject().put(label, v));
        }
        return array;
    }
}
