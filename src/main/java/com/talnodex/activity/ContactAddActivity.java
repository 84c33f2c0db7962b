/*
 * A form activity for creating or editing one contact, in seven categories: phone, mail,
 * department/job, address, website, birthday and social. initData reads the position, name and
 * JSON result extras. A new contact gets blank phone, mail and department rows, and the other four
 * sections stay hidden until the more button is pressed; an existing contact is rebuilt by
 * fillForm from the JSON. Every row added by addRow is recorded in rowsByType under its category's
 * add-button id, and its index there ties a label tap to the row that ContactLabelActivity's reply
 * must update. On submit, buildResult turns the registered rows back into JSON using the same keys
 * fillForm reads, and returns it with result code 300.
 */
package com.talnodex.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

@NickName("xzlxr")
public class ContactAddActivity extends BaseActivity {
    /**
     * Tag passed to Logger.error when fillForm fails to parse or apply the incoming JSON.
     */
    private String logTag = "ContactAddActivity";

    /**
     * Contact name from the "name" extra. Null or empty selects the new-contact path. fillForm
     * replaces it with the JSON's "name", and buildResult replaces it with the trimmed text of
     * nameEdit before it is sent back.
     */
    private String name;

    /**
     * List position from the "pos" extra, -1 when absent. Nothing here changes it; it is echoed
     * unchanged in the submit result.
     */
    private int position;

    /**
     * Contact JSON from the "result" extra. It is parsed only when a name was passed, and it is
     * never written back; the submitted JSON is built fresh by buildResult.
     */
    private String result;

    /**
     * Maps each category's add-button view id to its rows in the order they were added. Rows are
     * only appended, never removed, so the index a LabelClickListener captures keeps pointing at
     * the same row. buildResult serializes only the categories that appear as keys here.
     */
    private HashMap<Integer, ArrayList<LinearLayout>> rowsByType = null;

    /**
     * Containers for each section; addRow inflates one child row into the matching container per
     * entry.
     */
    private LinearLayout nameLayout;
    private EditText nameEdit;
    private LinearLayout phoneLayout;
    private LinearLayout mailLayout;
    private LinearLayout depLayout;
    private LinearLayout addrLayout;
    private LinearLayout websiteLayout;
    private LinearLayout birthdayLayout;
    private LinearLayout socialLayout;

    /**
     * Add buttons. Their view ids double as category keys: AddRowListener passes v.getId()
     * straight to isFormValid and addRow.
     */
    private LinearLayout addPhoneButton;
    private LinearLayout addMailButton;
    private LinearLayout addDepButton;
    private LinearLayout addAddrButton;
    private LinearLayout addWebsiteButton;
    private LinearLayout addBirthdayButton;
    private LinearLayout addSocialButton;

    /**
     * Reveals the four optional sections the first time it is pressed and then becomes INVISIBLE,
     * so it keeps its space but can no longer be tapped.
     */
    private View moreButton = null;

    /**
     * 是否未传入联系人名字（即新增联系人）
     *
     * @return true：新增，false：编辑已有联系人
     */
    boolean isNameEmpty() {
        // A missing extra gives null, so both a missing name and an empty one count as a new
        // contact.
        return name == null || name.equals("");
    }

    @Override
    public int getLayout() {
        return R.layout.contact_add;
    }

    @Override
    public void initView() {
        // Back closes the screen without calling setResult, so the caller receives
        // Activity.RESULT_CANCELED and no data.
        findViewById(R.id.top_left_imgBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                UserTrackLogger.trackClick("fh");
                finish();
            }
        });
        topTitle = (TextView) findViewById(R.id.top_activity_name);
        topTitle.setText("新增联系人");
        findViewById(R.id.top_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                UserTrackLogger.trackClick("tj");
                // buildResult has already shown a message dialog when it returns the "error"
                // sentinel, so on failure the screen simply stays open for correction.
                String result = buildResult();
                if (!result.equals("error")) {
                    Intent i = new Intent();
                    // The name put here is the trimmed value that buildResult just stored, not
                    // necessarily the one received.
                    i.putExtra("pos", position);
                    i.putExtra("name", name);
                    i.putExtra("result", result);
                    setResult(300, i);
                    finish();
                }
            }
        });
        nameLayout = (LinearLayout) findViewById(R.id.ll_name);
        nameEdit = (EditText) findViewById(R.id.name_edit);
        phoneLayout = (LinearLayout) findViewById(R.id.ll_phone);
        mailLayout = (LinearLayout) findViewById(R.id.ll_mail);
        depLayout = (LinearLayout) findViewById(R.id.ll_dep);
        addrLayout = (LinearLayout) findViewById(R.id.ll_addr);
        websiteLayout = (LinearLayout) findViewById(R.id.ll_website);
        birthdayLayout = (LinearLayout) findViewById(R.id.ll_birthday);
        socialLayout = (LinearLayout) findViewById(R.id.ll_social);

        // Each listener only carries its own tracking id; the category comes from the id of the
        // clicked view.
        addPhoneButton = (LinearLayout) findViewById(R.id.add_phone);
        addPhoneButton.setOnClickListener(new AddRowListener("tjdh"));
        addMailButton = (LinearLayout) findViewById(R.id.add_mail);
        addMailButton.setOnClickListener(new AddRowListener("tjyx"));
        addSocialButton = (LinearLayout) findViewById(R.id.add_social);
        addSocialButton.setOnClickListener(new AddRowListener("tjsj"));
        addWebsiteButton = (LinearLayout) findViewById(R.id.add_website);
        addWebsiteButton.setOnClickListener(new AddRowListener("tjwz"));
        addBirthdayButton = (LinearLayout) findViewById(R.id.add_birthday);
        addBirthdayButton.setOnClickListener(new AddRowListener("tjsr"));
        addAddrButton = (LinearLayout) findViewById(R.id.add_addr);
        addAddrButton.setOnClickListener(new AddRowListener("tjdz"));
        addDepButton = (LinearLayout) findViewById(R.id.add_dep);
        addDepButton.setOnClickListener(new AddRowListener("tjbm"));
        moreButton = findViewById(R.id.more_btn);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                UserTrackLogger.trackClick("gdxx");
                // The address section's visibility stands for all four optional sections, which
                // are hidden and shown together. fillForm makes it VISIBLE and hides this button,
                // so in edit mode this branch never runs. Revealing the sections adds one blank
                // row to each.
                if (addrLayout.getVisibility() == View.GONE) {
                    addrLayout.setVisibility(View.VISIBLE);
                    addAddrButton.setVisibility(View.VISIBLE);
                    addRow(R.id.add_addr, null);
                    websiteLayout.setVisibility(View.VISIBLE);
                    addWebsiteButton.setVisibility(View.VISIBLE);
                    addRow(R.id.add_website, null);
                    birthdayLayout.setVisibility(View.VISIBLE);
                    addBirthdayButton.setVisibility(View.VISIBLE);
                    addRow(R.id.add_birthday, null);
                    socialLayout.setVisibility(View.VISIBLE);
                    addSocialButton.setVisibility(View.VISIBLE);
                    addRow(R.id.add_social, null);
                    moreButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initData must run after super.onCreate, because it uses the section containers and add
        // buttons that initView looks up.
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    public void initData() {
        // The three extras feed the choice between a blank form and fillForm.
        Intent it = getIntent();
        // 得到列表位置和联系人数据
        position = it.getIntExtra("pos", -1);
        name = it.getStringExtra("name");
        result = it.getStringExtra("result");

        // The map must exist before the first addRow, since registerRow writes every new row into
        // it.
        rowsByType = new HashMap<Integer, ArrayList<LinearLayout>>();
        // A new contact starts with one blank row each for phone, mail and department. The four
        // optional sections and their add buttons are hidden and get no rows, so they are left out
        // of the submitted JSON unless the more button adds them.
        if (isNameEmpty()) {
            addRow(R.id.add_phone, null);
            addRow(R.id.add_mail, null);
            addRow(R.id.add_dep, null);
            addrLayout.setVisibility(View.GONE);
            addAddrButton.setVisibility(View.GONE);
            websiteLayout.setVisibility(View.GONE);
            addWebsiteButton.setVisibility(View.GONE);
            birthdayLayout.setVisibility(View.GONE);
            addBirthdayButton.setVisibility(View.GONE);
            socialLayout.setVisibility(View.GONE);
            addSocialButton.setVisibility(View.GONE);
        } else
            fillForm();
    }

    /**
     * 用已有的数据填充表格
     */
    void fillForm() {
        // Each category is filled from the array under its key; a missing key or an empty array
        // still produces one blank row. A JSON object {"name":"A","phone":[{"手机":"12345"}]} yields
        // one phone row labelled 手机 holding 12345, plus one blank row in each of the other six
        // sections. Any exception stops filling at that point and is only logged, so sections
        // after the failing one keep whatever rows they already had.
        JsonArray arr;
        try {
            JsonObject2 obj = new JsonObject2(result);
            // The name stored in the JSON overrides the name extra, which only served to select
            // edit mode.
            name = obj.getString("name");
            nameEdit.setText(name);
            if (obj.has("phone")) {
                arr = obj.getJsonArray("phone");
                if (arr.length() == 0)
                    addRow(R.id.add_phone, null);
                for (int j = 0; j < arr.length(); ++j) {
                    JsonObject2 itemObj = arr.getJsonObject(j);
                    addRow(R.id.add_phone, itemObj);
                }
            } else
                addRow(R.id.add_phone, null);
            if (obj.has("mail")) {
                arr = obj.getJsonArray("mail");
                if (arr.length() == 0)
                    addRow(R.id.add_mail, null);
                for (int j = 0; j < arr.length(); ++j) {
                    JsonObject2 itemObj = arr.getJsonObject(j);
                    addRow(R.id.add_mail, itemObj);
                }
            } else
                addRow(R.id.add_mail, null);
            if (obj.has("dep")) {
                arr = obj.getJsonArray("dep");
                if (arr.length() == 0)
                    addRow(R.id.add_dep, null);
                for (int j = 0; j < arr.length(); ++j) {
                    JsonObject2 itemObj = arr.getJsonObject(j);
                    addRow(R.id.add_dep, itemObj);
                }
            } else
                addRow(R.id.add_dep, null);
            // In edit mode all four optional sections are shown up front, each with at least one
            // row. That is why the more button is hidden at the end of this method.
            addrLayout.setVisibility(View.VISIBLE);
            addAddrButton.setVisibility(View.VISIBLE);
            if (obj.has("addr")) {
                arr = obj.getJsonArray("addr");
                if (arr.length() > 0)
                    for (int j = 0; j < arr.length(); ++j) {
                        JsonObject2 itemObj = arr.getJsonObject(j);
                        addRow(R.id.add_addr, itemObj);
                    }
                else
                    addRow(R.id.add_addr, null);
            } else
                addRow(R.id.add_addr, null);
            websiteLayout.setVisibility(View.VISIBLE);
            addWebsiteButton.setVisibility(View.VISIBLE);
            if (obj.has("website")) {
                arr = obj.getJsonArray("website");
                if (arr.length() > 0)
                    for (int j = 0; j < arr.length(); ++j) {
                        JsonObject2 itemObj = arr.getJsonObject(j);
                        addRow(R.id.add_website, itemObj);
                    }
                else
                    addRow(R.id.add_website, null);
            } else
                addRow(R.id.add_website, null);

            birthdayLayout.setVisibility(View.VISIBLE);
            addBirthdayButton.setVisibility(View.VISIBLE);
            if (obj.has("birthday")) {
                arr = obj.getJsonArray("birthday");
                if (arr.length() > 0)
                    for (int j = 0; j < arr.length(); ++j) {
                        JsonObject2 itemObj = arr.getJsonObject(j);
                        addRow(R.id.add_birthday, itemObj);
                    }
                else
                    addRow(R.id.add_birthday, null);
            } else
                addRow(R.id.add_birthday, null);
            socialLayout.setVisibility(View.VISIBLE);
            addSocialButton.setVisibility(View.VISIBLE);
            if (obj.has("social")) {
                arr = obj.getJsonArray("social");
                if (arr.length() > 0)
                    for (int j = 0; j < arr.length(); ++j) {
                        JsonObject2 itemObj = arr.getJsonObject(j);
                        addRow(R.id.add_social, itemObj);
                    }
                else
                    addRow(R.id.add_social, null);
            } else
                addRow(R.id.add_social, null);
            moreButton.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(logTag, "editContact exception, errmsg=" + e.getMessage());
        }
    }

    /**
     * Add-button listener: it logs the click under its tracking id, then appends a blank row only
     * when every existing row of that category passes isFormValid. When the check fails, nothing
     * is added and no message is shown.
     */
    class AddRowListener implements View.OnClickListener {
        private String pageId;

        public AddRowListener(String pageId) {
            this.pageId = pageId;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            UserTrackLogger.trackClick(pageId);
            int id = v.getId();
            // The view id is the add button's own id, which is the same key used by rowsByType and
            // by addRow's switch.
            if (isFormValid(id))
                addRow(id, null);
        }
    }

    /**
     * 判断当前分类的每一条是否都填写了必填内容。
     *
     * @return true：可以再新增一条，false：还有未填写的条目
     */
    private boolean isFormValid(int id) {
        // A category with no rows always allows a new one.
        if (rowsByType == null)
            return true;
        ArrayList<LinearLayout> layouts = rowsByType.get(id);
        if (layouts == null)
            return true;
        // Validation stops at the first incomplete row. With phone rows holding "12345" and "",
        // the second row fails, so no third row is added. buildResult does not run this check, so
        // incomplete rows are still serialized on submit.
        for (int index = 0; index < layouts.size(); index++) {
            LinearLayout layout = layouts.get(index);
            // The five single-field categories share one row layout, so their content is always
            // read from phone_edit.
            if (id == R.id.add_phone || id == R.id.add_mail || id == R.id.add_website
                    || id == R.id.add_birthday || id == R.id.add_social) {
                EditText itemContentET = (EditText) layout.findViewById(R.id.phone_edit);
                String itemContent = itemContentET.getText().toString().trim();
                if (itemContent.isEmpty())
                    return false;
            } else if (id == R.id.add_addr) {
                EditText shengET = (EditText) layout.findViewById(R.id.dep_sheng_edit);
                EditText shiET = (EditText) layout.findViewById(R.id.dep_shi_edit);
                EditText street1ET = (EditText) layout.findViewById(R.id.dep_street1_edit);
                EditText street2ET = (EditText) layout.findViewById(R.id.dep_street2_edit);
                EditText postalcodeET = (EditText) layout.findViewById(R.id.dep_code_edit);
                String sheng = shengET.getText().toString().trim();
                String shi = shiET.getText().toString().trim();
                String street1 = street1ET.getText().toString().trim();
                String street2 = street2ET.getText().toString().trim();
                String postalcode = postalcodeET.getText().toString().trim();
                // Only province and city decide whether an address row is complete; the street and
                // postal code fields do not affect the outcome.
                if (sheng.isEmpty() || shi.isEmpty())
                    return false;
            } else if (id == R.id.add_dep) {
                EditText bumenET = (EditText) layout.findViewById(R.id.dep_bumen_edit);
                EditText jobET = (EditText) layout.findViewById(R.id.dep_job_edit);
                String bumen = bumenET.getText().toString().trim();
                String job = jobET.getText().toString().trim();
                // A department row is complete only when both department and job are filled.
                if (bumen.isEmpty() || job.isEmpty())
                    return false;
            }
        }
        return true;
    }

    /*
     * 在对应分类下新增一条联系人信息，data 为空时使用默认标签和提示，
     * 否则用 data 中的内容填充。
     */
    private void addRow(int id, JsonObject2 data) {
        // Rows built from data use the same keys that buildResult writes. Single-field categories
        // expect objects with one key, where the key is the label and its value is the content;
        // department and address rows read "label" plus fixed field keys. Any exception is
        // swallowed after the row may already be in its container. Registration happens only at
        // the end, so such a row is never tracked and buildResult leaves it out.
        try {
            LinearLayout layout = null;
            TextView labelView = null;
            switch (id) {
                case R.id.add_phone: {
                    // 电话
                    layout = (LinearLayout) View.inflate(context,
                            R.layout.customer_contact_phone, null);
                    phoneLayout.addView(layout);
                    // This list is fetched before the new row is registered. On the first phone
                    // row it is null, so the hint marks the field as required; later rows get the
                    // plain hint. The hint is applied only to blank rows.
                    ArrayList<LinearLayout> layouts = rowsByType.get(id);
                    labelView = (TextView) layout.findViewById(R.id.phone_tv);
                    EditText contentET = (EditText) layout.findViewById(R.id.phone_edit);
                    contentET.setInputType(InputType.TYPE_CLASS_PHONE);
                    if (data == null) {
                        labelView.setText("移动电话");
                        if (layouts != null && !layouts.isEmpty()) {
                            contentET.setHint("请输入电话");
                        } else {
                            contentET.setHint("请输入电话（必填）");
                        }
                    } else {
                        // Only the first key returned by keys() is used. An empty object makes
                        // next() throw, which ends in the catch below with the row left
                        // unregistered.
                        Iterator iter = data.keys();
                        String key = (String) iter.next();
                        String value = data.getString(key);
                        labelView.setText(key);
                        contentET.setText(value);
                    }
                    break;
                }
                case R.id.add_mail: {
                    // 邮件
                    layout = (LinearLayout) View.inflate(context, R.layout.customer_contact_phone,
                            null);
                    mailLayout.addView(layout);
                    labelView = (TextView) layout.findViewById(R.id.phone_tv);
                    EditText contentET = (EditText) layout.findViewById(R.id.phone_edit);
                    contentET.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    contentET.setHint("请输入邮箱");
                    if (data == null) {
                        labelView.setText("工作邮箱");
                    } else {
                        Iterator iter = data.keys();
                        String key = (String) iter.next();
                        String value = data.getString(key);
                        labelView.setText(key);
                        contentET.setText(value);
                    }
                    break;
                }
                case R.id.add_dep: {
                    // 部门及职务
                    layout = (LinearLayout) View.inflate(context, R.layout.customer_contact_dep,
                            null);
                    depLayout.addView(layout);
                    labelView = (TextView) layout.findViewById(R.id.phone_tv);
                    EditText bumenET = (EditText) layout.findViewById(R.id.dep_bumen_edit);
                    EditText jobET = (EditText) layout.findViewById(R.id.dep_job_edit);
                    if (data == null) {
                        labelView.setText("部门");
                    } else {
                        // All three keys must be present; a missing one throws, and the row stays
                        // unregistered.
                        String label = data.getString("label");
                        String bumen = data.getString("部门");
                        String job = data.getString("职位");
                        labelView.setText(label);
                        bumenET.setText(bumen);
                        jobET.setText(job);
                    }
                    break;
                }
                case R.id.add_addr: {
                    // 联系地址
                    layout = (LinearLayout) View.inflate(context, R.layout.customer_contact_addr,
                            null);
                    addrLayout.addView(layout);
                    labelView = (TextView) layout.findViewById(R.id.phone_tv);
                    EditText shengET = (EditText) layout.findViewById(R.id.dep_sheng_edit);
                    EditText shiET = (EditText) layout.findViewById(R.id.dep_shi_edit);
                    EditText street1ET = (EditText) layout.findViewById(R.id.dep_street1_edit);
                    EditText street2ET = (EditText) layout.findViewById(R.id.dep_street2_edit);
                    EditText postalcodeET = (EditText) layout.findViewById(R.id.dep_code_edit);
                    // The postal code field uses the phone input type to get a numeric keypad.
                    postalcodeET.setInputType(InputType.TYPE_CLASS_PHONE);
                    if (data == null) {
                        labelView.setText("地址");
                    } else {
                        String label = data.getString("label");
                        String sheng = data.getString("省");
                        String shi = data.getString("市");
                        String jiedao1 = data.getString("街道1");
                        String jiedao2 = data.getString("街道2");
                        String postalcode = data.getString("邮编");
                        labelView.setText(label);
                        shengET.setText(sheng);
                        shiET.setText(shi);
                        street1ET.setText(jiedao1);
                        street2ET.setText(jiedao2);
                        postalcodeET.setText(postalcode);
                    }
                    break;
                }
                case R.id.add_website: {
                    // 公司网站
                    layout = (LinearLayout) View.inflate(context, R.layout.customer_contact_phone,
                            null);
                    websiteLayout.addView(layout);
                    labelView = (TextView) layout.findViewById(R.id.phone_tv);
                    EditText contentET = (EditText) layout.findViewById(R.id.phone_edit);
                    contentET.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    if (data == null) {
                        labelView.setText("公司网站");
                        contentET.setHint("请输入网站");
                    } else {
                        Iterator iter = data.keys();
                        String key = (String) iter.next();
                        String value = data.getString(key);
                        labelView.setText(key);
                        contentET.setText(value);
                    }
                    break;
                }
                case R.id.add_birthday: {
                    // 生日
                    layout = (LinearLayout) View.inflate(context, R.layout.customer_contact_phone,
                            null);
                    birthdayLayout.addView(layout);
                    labelView = (TextView) layout.findViewById(R.id.phone_tv);
                    final EditText contentET = (EditText) layout.findViewById(R.id.phone_edit);
                    // Birthday fields are filled through a date picker: the listener makes the
                    // field non-focusable, so a tap opens the dialog instead of the keyboard.
                    contentET.setOnClickListener(new DatePickerListener(ContactAddActivity.this, contentET));
                    if (data == null) {
                        labelView.setText("生日");
                        contentET.setHint("请输入日期");
                    } else {
                        Iterator iter = data.keys();
                        String key = (String) iter.next();
                        String value = data.getString(key);
                        labelView.setText(key);
                        contentET.setText(value);
                    }
                    break;
                }
                case R.id.add_social: {
                    // 社交工具
                    layout = (LinearLayout) View.inflate(context, R.layout.customer_contact_phone,
                            null);
                    socialLayout.addView(layout);
                    labelView = (TextView) layout.findViewById(R.id.phone_tv);
                    EditText contentET = (EditText) layout.findViewById(R.id.phone_edit);
                    contentET.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    if (data == null) {
                        labelView.setText("微信");
                        contentET.setHint("请输入社交号码");
                    } else {
                        Iterator iter = data.keys();
                        String key = (String) iter.next();
                        String value = data.getString(key);
                        labelView.setText(key);
                        contentET.setText(value);
                    }
                    break;
                }
            }
            // labelView stays null only for an id outside the seven categories, and then no row
            // exists to register.
            if (labelView != null) {
                final int regId = id;
                // The index returned here is what the label listener sends to ContactLabelActivity
                // and what onActivityResult uses to find this row again.
                final int regPos = registerRow(regId, layout);
                labelView.setOnClickListener(new LabelClickListener(regId, regPos));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the row to its category's list and returns its index there. The first row of a
     * category gets 0, and the third phone row gets 2.
     */
    int registerRow(int id, LinearLayout row) {
        int pos;
        if (rowsByType.containsKey(id)) {
            ArrayList<LinearLayout> layouts = rowsByType.get(id);
            pos = layouts.size();
            layouts.add(row);
        } else {
            pos = 0;
            ArrayList<LinearLayout> layouts = new ArrayList<LinearLayout>();
            layouts.add(row);
            rowsByType.put(id, layouts);
        }
        return pos;
    }

    /**
     * Opens ContactLabelActivity to pick a new label for one row, identified by category id and
     * index.
     */
    private class LabelClickListener implements View.OnClickListener {

        /**
         * Category key (the add-button id) and the row's index in rowsByType for that category.
         */
        int type;
        int pos;

        public LabelClickListener(int type, int pos) {
            this.type = type;
            this.pos = pos;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // getPageId also logs a click under the category's tracking id before returning the
            // page id.
            String pageId = getPageId(type);
            Intent intent = new Intent(context, ContactLabelActivity.class);
            intent.putExtra(UserTrackActivity.INTENT_USER_TRACK_PAGE_ID, pageId);
            intent.putExtra("id", type);
            intent.putExtra("pos", pos);
            // Request code 200 is the only one onActivityResult handles.
            startActivityForResult(intent, 200);
        }

        /**
         * Maps a category id to the tracking page id for the label screen, logging the matching
         * click as it goes. An id outside the seven categories gives "" and logs nothing.
         */
        private String getPageId(int id) {
            String result = "";
            switch (id) {
                case R.id.add_phone: {
                    UserTrackLogger.trackClick("dhlx");
                    result = "dhlxxz";
                    break;
                }
                case R.id.add_mail: {
                    UserTrackLogger.trackClick("yxlx");
                    result = "yxlxxz";
                    break;
                }
                case R.id.add_dep: {
                    UserTrackLogger.trackClick("bmlx");
                    result = "bmlxxz";
                    break;
                }
                case R.id.add_addr: {
                    UserTrackLogger.trackClick("dzlx");
                    result = "dzlxxz";
                    break;
                }
                case R.id.add_birthday: {
                    UserTrackLogger.trackClick("srlx");
                    result = "srlxxz";
                    break;
                }
                case R.id.add_social: {
                    UserTrackLogger.trackClick("sjlx");
                    result = "sjlxxz";
                    break;
                }
                case R.id.add_website: {
                    UserTrackLogger.trackClick("wzlx");
                    result = "wzlxxz";
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Builds one date-picker dialog per birthday row when the row is created. The dialog starts at
     * the current date in the default time zone, not at the date already in the field.
     */
    class DatePickerListener implements View.OnClickListener {
        /**
         * Created in the constructor and reused on every click; onDateSet also dismisses it.
         */
        private DatePickerDialog dialog = null;

        public DatePickerListener(Activity activity, final EditText birthdayET) {
            birthdayET.setFocusable(false);
            DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // monthOfYear is zero-based, so it is shifted by one, and single digits are
                    // zero-padded: monthOfYear 2 and dayOfMonth 5 become "03" and "05", giving
                    // year/03/05.
                    String month = String.valueOf(monthOfYear + 1);
                    String day = String.valueOf(dayOfMonth);
                    if (monthOfYear + 1 < 10) {
                        month = "0" + month;
                    }
                    if (dayOfMonth < 10) {
                        day = "0" + day;
                    }
                    String date = year + "/" + month + "/" + day;
                    birthdayET.setText(date);
                    dialog.dismiss();
                }
            };
            TimeZone tz = TimeZone.getDefault();
            Calendar calendar = Calendar.getInstance(tz);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // When this activity is hosted inside a parent activity, the dialog is attached to the
            // parent instead.
            if (activity.getParent() == null) {
                dialog = new DatePickerDialog(activity, DatePickerDialog.THEME_HOLO_LIGHT,
                        dateListener, year, month, day);
            } else {
                dialog = new DatePickerDialog(activity.getParent(),
                        DatePickerDialog.THEME_HOLO_LIGHT, dateListener, year, month, day);
            }
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            UserTrackLogger.warnDeprecatedClick(v, "日期");
            // dialog always holds a DatePickerDialog here, so display always goes through
            // VdsAgent.showDialog.
            if (!(dialog instanceof DatePickerDialog)) {
                dialog.show();
            } else {
                VdsAgent.showDialog(dialog);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only replies to the label screen (request 200) that carry result code 300 and
        // data. super is still called for every result.
        if (requestCode == 200 && resultCode == 300 && data != null) {
            String labelResult = data.getStringExtra("result");
            int id = data.getIntExtra("id", -1);
            int pos = data.getIntExtra("pos", -1);
            // A null or empty label leaves the row's current label unchanged.
            if (labelResult != null && !labelResult.isEmpty()) {
                // id and pos come back from ContactLabelActivity and select the row whose label
                // was tapped.
                ArrayList<LinearLayout> layouts = rowsByType.get(id);
                LinearLayout layout = layouts.get(pos);
                TextView labelTV = (TextView) layout.findViewById(R.id.phone_tv);
                labelTV.setText(labelResult);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * 把表单内容组装成 JSON 字符串，校验不通过时返回 "error"
     */
    String buildResult() {
        // Returns either the JSON string of the form or the sentinel "error" after showing a
        // message. The name is required; the other categories are serialized only if they have
        // rows in rowsByType. Output looks like
        // {"name":"A","phone":[{"移动电话":"12345"}],"dep":[{"label":"部门","部门":"","职位":""}],...}. An
        // exception from any collector shows a generic message and also yields "error".
        try {
            JsonObject2 obj = new JsonObject2();
            String value = nameEdit.getText().toString().trim();
            if (value.isEmpty()) {
                showToast("名字不能为空");
                return "error";
            }
            // The field is updated before the rows are checked, so it keeps the new name even if a
            // later category fails.
            name = value;
            obj.put("name", name);

            boolean valid = true;
            // HashMap key order is unspecified, so categories are visited in no fixed order. The
            // first invalid category ends the loop.
            Set<Integer> keys = rowsByType.keySet();
            Iterator<Integer> iter = keys.iterator();
            while (iter.hasNext()) {
                int type = iter.next();
                JsonArray arr = new JsonArray();
                ArrayList<LinearLayout> layouts = rowsByType.get(type);
                if (type == R.id.add_phone) {
                    valid = collectEntries(type, layouts, arr);
                    if (!valid)
                        break;
                    else
                        obj.put("phone", arr);
                } else if (type == R.id.add_mail) {
                    valid = collectEntries(type, layouts, arr);
                    if (!valid)
                        break;
                    else
                        obj.put("mail", arr);
                } else if (type == R.id.add_dep) {
                    valid = collectDepartments(layouts, arr);
                    if (!valid)
                        break;
                    else
                        obj.put("dep", arr);
                } else if (type == R.id.add_addr) {
                    valid = collectAddresses(layouts, arr);
                    if (!valid)
                        break;
                    else
                        obj.put("addr", arr);
                } else if (type == R.id.add_website) {
                    valid = collectEntries(type, layouts, arr);
                    if (!valid)
                        break;
                    else
                        obj.put("website", arr);
                } else if (type == R.id.add_birthday) {
                    valid = collectEntries(type, layouts, arr);
                    if (!valid)
                        break;
                    else
                        obj.put("birthday", arr);
                } else if (type == R.id.add_social) {
                    valid = collectEntries(type, layouts, arr);
                    if (!valid)
                        break;
                    else
                        obj.put("social", arr);
                }
            }
            // Any failure discards the partly built object and returns only the sentinel.
            if (!valid) {
                return "error";
            } else
                return obj.toString();
        } catch (Exception e) {
            // JsonException from the collectors or from put ends up here.
            showToast("出现异常");
        }
        return "error";
    }

    boolean collectEntries(int type, ArrayList<LinearLayout> layouts, JsonArray arr)
            throws JsonException {
        // buildResult passes only lists taken from keys present in rowsByType, so a null list,
        // which returns false, does not come from that path.
        if (layouts != null) {
            for (int index = 0; index < layouts.size(); index++) {
                LinearLayout layout = layouts.get(index);
                TextView labelTV = (TextView) layout.findViewById(R.id.phone_tv);
                EditText contentET = (EditText) layout.findViewById(R.id.phone_edit);
                String label = labelTV.getText().toString().trim();
                String value = contentET.getText().toString().trim();
                // Only non-empty phone values are checked with DensityUtil.isPhoneNumber; an empty
                // value is serialized as-is. The first bad number shows a message and fails the
                // whole submit.
                if (type == R.id.add_phone && !value.isEmpty()) {
                    if (!DensityUtil.isPhoneNumber(value)) {
                        showToast("电话号码格式不对");
                        return false;
                    }
                }
                // Each row becomes its own single-key object {label: value}, so two rows with the
                // same label do not overwrite each other. This is the shape addRow reads back
                // through the object's first key.
                JsonObject2 item = new JsonObject2();
                item.put(label, value);
                arr.put(item);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Serializes every address row with no checks, storing empty fields as empty strings. The keys
     * must match the ones addRow reads in edit mode.
     */
    boolean collectAddresses(ArrayList<LinearLayout> layouts, JsonArray arr) throws JsonException {
        if (layouts != null) {
            for (int index = 0; index < layouts.size(); index++) {
                LinearLayout layout = layouts.get(index);
                TextView labelTV = (TextView) layout.findViewById(R.id.phone_tv);
                EditText shengET = (EditText) layout.findViewById(R.id.dep_sheng_edit);
                EditText shiET = (EditText) layout.findViewById(R.id.dep_shi_edit);
                EditText street1ET = (EditText) layout.findViewById(R.id.dep_street1_edit);
                EditText street2ET = (EditText) layout.findViewById(R.id.dep_street2_edit);
                EditText postalcodeET = (EditText) layout.findViewById(R.id.dep_code_edit);
                String label = labelTV.getText().toString().trim();
                String sheng = shengET.getText().toString().trim();
                String shi = shiET.getText().toString().trim();
                String street1 = street1ET.getText().toString().trim();
                String street2 = street2ET.getText().toString().trim();
                String postalcode = postalcodeET.getText().toString().trim();
                // The field order here is irrelevant to fillForm, which reads each field by key.
                JsonObject2 item = new JsonObject2();
                item.put("label", label);
                item.put("省", sheng);
                item.put("市", shi);
                item.put("街道1", street1);
                item.put("街道2", street2);
                item.put("邮编", postalcode);
                arr.put(item);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Serializes every department row with no checks. "label", "部门" and "职位" are the keys addRow
     * expects when refilling.
     */
    boolean collectDepartments(ArrayList<LinearLayout> layouts, JsonArray arr)
            throws JsonException {
        if (layouts != null) {
            for (int index = 0; index < layouts.size(); index++) {
                LinearLayout layout = layouts.get(index);
                TextView labelTV = (TextView) layout.findViewById(R.id.phone_tv);
                EditText bumenET = (EditText) layout.findViewById(R.id.dep_bumen_edit);
                EditText jobET = (EditText) layout.findViewById(R.id.dep_job_edit);
                String label = labelTV.getText().toString().trim();
                String bumen = bumenET.getText().toString().trim();
                String job = jobET.getText().toString().trim();
                JsonObject2 item = new JsonObject2();
                item.put("label", label);
                item.put("部门", bumen);
                item.put("职位", job);
                arr.put(item);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a message dialog with a fixed title through DialogHelper, not an Android Toast.
     */
    void showToast(String msg) {
        DialogHelper.getInstance(this).showMessage("温馨提示", msg);
    }
}
