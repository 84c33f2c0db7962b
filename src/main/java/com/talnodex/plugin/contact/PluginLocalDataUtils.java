/*
 * Answers a plugin's local data requests by reading the app's SQLite tables and the in-memory IM
 * friend maps, and hands the results back as org.json arrays. handleRequest is the entry point: it
 * matches the request-type string, reads parameters from the map with defaults, calls one of the
 * static query methods and turns the returned ContactInfo, CustomerInfo, ProductInfo or VisitInfo2
 * list into a JSONArray. Most lookups reuse ProductInfo as a general code-and-name holder, so
 * customers, dictionaries, organizations, statuses and layers share one conversion path. Paged
 * queries force page and search sizes into 1..1000, with 20 as the fallback. The organization
 * methods walk the v30_md_organization tree by parentCode, recursing through sub-organizations.
 */
package com.talnodex.plugin.contact;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.config.ConfigConstant;
import com.talnodex.dao.config.PhotoConfig;
import com.talnodex.log.Logger;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.user.UserInfo;
import com.talnodex.util.CardTextUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields, so each method depends only on its arguments, the database reached through
 * DbHelper and the application-wide session, friend and config state.
 */
public class PluginLocalDataUtils {

    /**
     * Builds one JSON object per comma-separated customer code, of the form {code,
     * userData:[contact...]}. For each code it reads the linked employee codes, maps each one to
     * an IM friend, joins the friends' login ids into a comma list and resolves them into contacts
     * through getUserInfos. For example, "C1,C2" yields two objects in that order. A null or empty
     * input returns an empty array, and a code whose cursor comes back null adds no object.
     */
    public static JSONArray getMaintenanceUsersByCustomer(String customerCode) {
        JSONArray specialData = new JSONArray();

        if (!TextUtils.isEmpty(customerCode)) {
            // String.split drops trailing empty strings, so "A,B," gives two codes. A leading
            // comma, as in ",A", gives an empty first code, which is still queried.
            String[] codes = customerCode.split(",");
            for (String code : codes) {
                Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext())
                        .query("v30_ref_customer_employee",
                                new String[]{"employee_code"}, "customer_code = ?",
                                new String[]{code}, null, null, null);
                if (cursor != null) {
                    // Collects login ids, each followed by a comma. Employees with no entry in the
                    // user-code friend map are left out.
                    String deviceIds = "";
                    while (cursor.moveToNext()) {
                        String userCode = cursor.getString(0);
                        // Reads the map keyed by user code. getUserInfos later converts each login
                        // id with PluginFunUtil.toUserId and looks the result up in getAllFriends,
                        // a different map.
                        IMFriend friend = SOSApplication.getInstance().getUserCodeFriends().get(userCode);
                        if (friend != null) {
                            deviceIds = deviceIds + friend.getLoginId() + ",";
                        }
                    }

                    // The cursor is closed before getUserInfos runs, so only one cursor per code
                    // is open at a time.
                    cursor.close();
                    // Removes the final comma, so "a,b," becomes "a,b". When no friend matched,
                    // the string stays empty and getUserInfos returns an empty list, so the code
                    // still appears, with an empty userData array.
                    if (deviceIds.length() > 0) {
                        deviceIds = deviceIds.substring(0, deviceIds.length() - 1);
                    }
                    List<ContactInfo> userInfoList = getUserInfos(deviceIds);
                    JSONArray contactArray = new JSONArray();
                    for (ContactInfo info : userInfoList) {
                        contactArray.put(info.toJson());
                    }
                    JSONObject object = new JSONObject();
                    try {
                        object.put("code", code);
                        object.put("userData", contactArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    specialData.put(object);
                }
            }
        }

        return specialData;
    }

    /**
     * Dispatches on reqType and returns the matching JSON array. reqType and params must be
     * non-null, because reqType.equals and params.get are called on them directly. Numeric
     * parameters go through Integer.parseInt, so a non-numeric value throws NumberFormatException
     * out to the caller. The getChargeCustomer branch is the only one that can return null. Every
     * other branch builds a fresh array, which may be empty.
     */
    public static JSONArray handleRequest(String reqType, Map<String, String> params) {
        JSONArray jsonArray;
        if (reqType.equals("getCustomerMaintenceUser")) {
            String customerCode = null;
            // A missing "codes" value becomes an empty string, which getMaintenanceUsersByCustomer
            // treats as no codes and answers with an empty array.
            if (params.get("codes") != null) {
                customerCode = params.get("codes");
            }else{
                customerCode = "";
            }
            jsonArray = getMaintenanceUsersByCustomer(customerCode);
        } else if (reqType.equals("getChargeCustomer")) {
            // An empty userId makes getChargeCustomers use the logged-in employee's code.
            String userId = "";
            if (params.get("deviceId") != null){
                userId = params.get("deviceId");
            }
            // The default is 20. getChargeCustomers forces any value into 1..1000.
            int pageSize = 20;
            if(params.get("pageSize") != null){
                pageSize = Integer.parseInt(params.get("pageSize"));
            }
            int pageNum = 0;
            if(params.get("pageNum") !=  null){
                pageNum = Integer.parseInt(params.get("pageNum"));
            }
            List<VisitInfo2>  visitInfoList = getChargeCustomers(userId, pageSize, pageNum);
            // Gson serializes the VisitInfo2 list by its field names, and the text is then parsed
            // back into an org.json array so this branch returns the same type as the others.
            Gson gson = new Gson();
            String visitArrayString = gson.toJson(visitInfoList);
            try {
                jsonArray = new JSONArray(visitArrayString);
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure makes the method return null, unlike every other branch.
                jsonArray = null;
            }
        } else if (reqType.equals("getUserInfoList")) {
            // An empty device-id list short-circuits inside getUserInfos and yields an empty
            // array.
            String deviceIds = "";
            if (params.get("deviceIds") != null){
                deviceIds = params.get("deviceIds");
            }
            List<ContactInfo>  userInfoList = getUserInfos(deviceIds);
            jsonArray = new JSONArray();
            for (ContactInfo info : userInfoList) {
                jsonArray.put(info.toJson());
            }
        } else if (reqType.equals("getCustomerInfoList")) {
            // An empty code list makes getCustomerInfos skip the query and return nothing.
            String codes = "";
            if (params.get("codes") != null){
                codes = params.get("codes");
            }
            List<CustomerInfo>  customerInfoList = getCustomerInfos(codes);
            jsonArray = new JSONArray();
            for (CustomerInfo info : customerInfoList) {
                jsonArray.put(info.toJson());
            }
        } else if (reqType.equals("getEmpInfo")) {
            // The single employee object is wrapped in a one-element array so the return type
            // matches the other branches.
            jsonArray = new JSONArray();
            jsonArray.put(getEmpInfo());
        } else if(reqType.equals("queryCusCodeByArea")) {
            // A missing "areas" value stays null, and queryCustomerCodesByAddress then returns an
            // empty array.
            String areas = null;
            if (params.get("areas") != null){
                areas = params.get("areas");
            }
            jsonArray = queryCustomerCodesByAddress(areas);
        } else {
            // Every remaining request type produces a ProductInfo list, converted once at the end.
            // An unrecognized reqType leaves this list empty, so the caller gets an empty array
            // instead of an error.
            List<ProductInfo> productList = new ArrayList<>();
            if (reqType.equals("getCustomerList")) {
                int pageNum = 0;
                if (params.get("pageNum") != null) {
                    pageNum = Integer.parseInt(params.get("pageNum"));
                }

                int pageSize = 20;
                if (params.get("pageSize") != null) {
                    pageSize = Integer.parseInt(params.get("pageSize"));
                }

                // A null or empty searchKey switches the callee from search mode to page mode.
                String searchKey = null;
                if (params.get("searchKey") != null) {
                    searchKey = params.get("searchKey");
                }

                // searchSize only takes effect when searchKey is non-empty, where it caps the
                // number of matches returned.
                int searchSize = 20;
                if (params.get("searchSize") != null) {
                    searchSize = Integer.parseInt(params.get("searchSize"));
                }
                productList = getCustomers(pageNum,pageSize,searchKey,searchSize);
            } else if (reqType.equals("getProductList")) {
                int pageNum = 0;
                if (params.get("pageNum") != null){
                    pageNum = Integer.parseInt(params.get("pageNum"));
                }

                int pageSize = 20;
                if(params.get("pageSize") != null){
                    pageSize = Integer.parseInt(params.get("pageSize"));
                }

                String searchKey = null;
                if (params.get("searchKey") != null) {
                    searchKey = params.get("searchKey");
                }

                int searchSize = 20;
                if (params.get("searchSize") != null) {
                    searchSize = Integer.parseInt(params.get("searchSize"));
                }

                // When set, the product lookup lists children of this code instead of ordinary
                // products.
                String parentCode = null;
                if (params.get("parentCode") != null) {
                    parentCode = params.get("parentCode");
                }
                productList = getProducts(pageNum,pageSize,searchKey,searchSize,parentCode);
            } else if (reqType.equals("getDictList")) {
                // A null parentCode makes getDicts return every dictionary row.
                String parentCode = null;
                if(params.get("parentCode") != null) {
                    parentCode = params.get("parentCode");
                }
                productList = getDicts(parentCode);
            } else if (reqType.equals("getSupplieList")) {
                int pageNum = 0;
                if (params.get("pageNum") != null){
                    pageNum = Integer.parseInt(params.get("pageNum"));
                }

                int pageSize = 20;
                if(params.get("pageSize") != null){
                    pageSize = Integer.parseInt(params.get("pageSize"));
                }

                String searchKey = null;
                if (params.get("searchKey") != null) {
                    searchKey = params.get("searchKey");
                }

                int searchSize = 20;
                if (params.get("searchSize") != null) {
                    searchSize = Integer.parseInt(params.get("searchSize"));
                }
                productList = getSupplies(pageNum,pageSize,searchKey,searchSize);
            } else if (reqType.equals("getDeliveryManList")){
                int pageNum = 0;
                if (params.get("pageNum") != null){
                    pageNum = Integer.parseInt(params.get("pageNum"));
                }

                int pageSize = 20;
                if(params.get("pageSize") != null){
                    pageSize = Integer.parseInt(params.get("pageSize"));
                }

                String searchKey = null;
                if (params.get("searchKey") != null) {
                    searchKey = params.get("searchKey");
                }

                int searchSize = 20;
                if (params.get("searchSize") != null) {
                    searchSize = Integer.parseInt(params.get("searchSize"));
                }
                productList = getDeliveryMen(pageNum, pageSize, searchKey, searchSize);
            } else if (reqType.equals("getOrgList")) {
                int pageNum = 0;
                if (params.get("pageNum") != null){
                    pageNum = Integer.parseInt(params.get("pageNum"));
                }

                int pageSize = 20;
                if(params.get("pageSize") != null) {
                    pageSize = Integer.parseInt(params.get("pageSize"));
                }

                String searchKey = null;
                if (params.get("searchKey") != null) {
                    searchKey = params.get("searchKey");
                }

                int searchSize = 20;
                if (params.get("searchSize") != null) {
                    searchSize = Integer.parseInt(params.get("searchSize"));
                }

                // Passed as getOrgs' productCode argument, which it treats as a parent
                // organization code.
                String parentCode = null;
                if (params.get("parentCode") != null) {
                    parentCode = params.get("parentCode");
                }
                productList = getOrgs(pageNum,pageSize,searchKey,searchSize,parentCode);

            } else if (reqType.equals("getStatusByType")) {
                // A null type is still bound as the query argument in getStatusesByType.
                String type = null;
                if (params.get("type") != null){
                    type = params.get("type");
                }
                productList = getStatusesByType(type);

            } else if (reqType.equals("getLayers")) {
                productList = getLayers();

            } else if (reqType.equals("getPhotoConfig")){
                productList = getPhotoConfigs();

            } else if (reqType.equals("getLocalOrgList")) {
                productList = getLocalOrgs();

            } else if (reqType.equals("getSubOrgList")) {
                // A null or empty code makes getSubOrgs start from the current employee's own
                // code.
                String code = null;
                if (params.get("code") != null) {
                    code = params.get("code");
                }
                productList = getSubOrgs(code);
            } else if (reqType.equals("getAreaList")) {
                // Defaults to an empty string here, while other branches use null. getAreas checks
                // with TextUtils.isEmpty, so both behave the same.
                String parentCode = "";
                if (params.get("parentCode") != null){
                    parentCode = params.get("parentCode");
                }
                String searchKey = "";
                if(params.get("searchKey") != null){
                    searchKey = params.get("searchKey");
                }
                productList = getAreas(parentCode,searchKey);
            } else if (reqType.equals("getProductByBarCode")) {
                // An empty barcode makes getProductsByBarCode return an empty list without
                // querying.
                String barcode = "";
                if(params.get("barCode") != null){
                    barcode = params.get("barCode");
                }
                productList = getProductsByBarCode(barcode);
            }
            // Shared conversion for every ProductInfo branch, including the fallback with an empty
            // list.
            jsonArray = new JSONArray();
            for (ProductInfo info : productList) {
                jsonArray.put(info.toJson());
            }
        }

        return jsonArray;
    }

    /**
     * Looks up ordinary products (is_product='1') whose string16 column equals the barcode
     * exactly. The barcode is bound as an argument, and a null or empty barcode returns an empty
     * list with no query.
     */
    public static List<ProductInfo> getProductsByBarCode(String barCode) {
        List<ProductInfo> products = new ArrayList<>();
        if(!TextUtils.isEmpty(barCode)){
            String selection = "string16=? "+" and is_product='1'";
            String[] selectionArgs = { barCode };
            // The projection lists string3 before string2, so cursor indexes 4 and 5 map to
            // string3 and string2. getProducts uses the opposite order and maps its indexes to
            // match.
            Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).query("v30_md_product", new String[]{"code", "name", "supply_price","string16","string3","string2"}, selection, selectionArgs, null, null, null);
            if(cursor != null){
                while(cursor.moveToNext()) {
                    ProductInfo productInfo = new ProductInfo();
                    productInfo.setCode(cursor.getString(0));
                    productInfo.setName(cursor.getString(1));
                    productInfo.setPrice(cursor.getString(2));
                    productInfo.setString16(cursor.getString(3));
                    productInfo.setString3(cursor.getString(4));
                    productInfo.setString2(cursor.getString(5));
                    products.add(productInfo);
                }
                cursor.close();
            }

        }
        return products;
    }

    /**
     * Lists the customers linked to an employee through v30_ref_customer_employee, newest last
     * visit first, one page at a time. The employee is the session user unless userId resolves to
     * a known friend, in which case that friend's user code is used. An unknown userId falls back
     * to the session user.
     */
    public static List<VisitInfo2> getChargeCustomers(String userId, int pageSize, int pageNum) {
        Logger.info("PluginLocalDataUtils","getChargeCustomer");
        List<VisitInfo2> clist = new ArrayList<>();
        // Forces pageSize into 1..1000. For example, 0 becomes 20 and 5000 becomes 1000.
        if (pageSize <= 0) {
            pageSize = 20;
        }else if (pageSize > 1000) {
            pageSize = 1000;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select c.code,c.name,c.lastvisit_createon from ").append("v30_ref_customer_employee").append("");
        sql.append("left join ").append("view_customer").append("");
        sql.append("on r.customer_code = c.code").append(" where r.employee_code=?");
        sql.append(" order by c.lastvisit_createon desc").append(" limit " + pageSize);
        // The offset is pageNum times pageSize, so pageNum 2 with pageSize 20 skips 40 rows.
        // pageNum is used as given.
        sql.append(" offset " + (pageNum * pageSize));
        String empCode = UserSession.getEmpCode();
        if (!TextUtils.isEmpty(userId)) {
            Map<String, IMFriend> friends = SOSApplication.getInstance().getAllFriends();
            // The incoming id is converted with PluginFunUtil.toUserId because getAllFriends is
            // keyed by user id.
            IMFriend member = friends.get(PluginFunUtil.toUserId(userId));
            if (member != null) {
                empCode = member.getUserCode();
            }
        }
        // empCode is the only bind argument and fills the employee_code placeholder.
        Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).rawQuery(sql.toString(), new String[]{empCode});
        if (cursor != null) {
            while(cursor.moveToNext()) {
                VisitInfo2 customer = new VisitInfo2();
                customer.setCode(cursor.getString(0));
                customer.setName(cursor.getString(1));
                // The third column is the last-visit time, the same column the rows are sorted on.
                customer.setVisitTime(cursor.getString(2));
                clist.add(customer);
            }
            cursor.close();
        }
        Logger.info("PluginLocalDataUtils","getChargeCustomer list size = " + clist.size());
        return clist;
    }

    /**
     * Reads areas from a separate database named by the application's areaDbName. It works in one
     * of three modes. A parentCode lists that area's children. Otherwise a searchKey matches names
     * anywhere in the text, excluding rows with levels '4'. With neither, it lists the top-level
     * rows whose parent_code is '-1'. parentCode takes priority over searchKey.
     */
    public static List<ProductInfo> getAreas(String parentCode, String searchKey) {
        Logger.info("PluginLocalDataUtils","getAreaList parentCode = "+parentCode+";searchKey = "+searchKey);
        List<ProductInfo> productList = new ArrayList<>();
        String montageSql = null;
        String[] whereconditions = null;
        // Top-level default. whereconditions stays null because this clause has no placeholders.
        montageSql = "parent_code='-1'";
        if(!TextUtils.isEmpty(parentCode)){
            montageSql = "parent_code=?";
            whereconditions = new String[]{parentCode};
        }else if(!TextUtils.isEmpty(searchKey)){
            if(!TextUtils.isEmpty(montageSql)){
            }
            // The key is wrapped for substring matching, so "Hai" becomes "%Hai%".
            whereconditions = new String[]{"%"+searchKey+"%"};
            montageSql = "name like ? and levels <> '4'";
        }
        // Uses getInstanceForDb with the area database name instead of the main database used by
        // the other lookups.
        Cursor cursor = DbHelper.getInstanceForDb(SOSApplication.getAppContext(),SOSApplication.getInstance().areaDbName).query(
                "",
                new String[]{"code", "name", "levels"},
                montageSql,
                whereconditions,
                null,
                null,
                ""
        );
        if(cursor != null) {
            while(cursor.moveToNext()) {
                ProductInfo product = new ProductInfo();
                product.setCode(cursor.getString(0));
                product.setName(cursor.getString(1));
                // levels is passed back so the caller can tell each area's depth.
                product.setLevels(cursor.getString(2));
                productList.add(product);
            }
            cursor.close();
        }
        return productList;
    }
    /**
     * Builds an object for the logged-in employee from session values and the device id, then adds
     * deptCode and deptName from the employee's parent organization row. If no organization row
     * matches, the department keys are simply absent.
     */
    public static JSONObject getEmpInfo() {
        JSONObject object = new JSONObject();
        try {
            object.put("", UserSession.getEmpCode());
            object.put("", UserSession.getEmpName());
            object.put("deviceId", UserSession.getDeviceId(SOSApplication.getAppContext()));

            StringBuffer sql = new StringBuffer();
            // Self-join: o1 is the employee's own row and o2 is the row its parentCode points to.
            // o2's code and name become the department.
            sql.append("select o1.code,o1.name,o2.code as deptCode,o2.name as deptName from ").append("v30_md_organization").append("  o1 ");
            sql.append("left join ").append("v30_md_organization").append(" o2 on o1.parentCode = o2.code");
            sql.append(" where o1.code='").append(UserSession.getEmpCode()).append("'");
            Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).query(sql.toString());
            if (cursor != null) {
                // Only the first matching row is read.
                if(cursor.moveToFirst()) {
                    object.put("deptCode", cursor.getString(2));
                    object.put("deptName", cursor.getString(3));
                }
                cursor.close();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
    /**
     * Fetches customers whose code is in a comma-separated list, ordered by name_py. A null or
     * empty input returns an empty list without querying.
     */
    public static List<CustomerInfo> getCustomerInfos(String codes) {
        Logger.info("PluginLocalDataUtils","getCustomerInfoList codes = " + codes);
        List<CustomerInfo> customerArray = new ArrayList<CustomerInfo>();
        String selection = "";
        String[] selectionArgs = null;
        if(codes != null && !codes.isEmpty()) {
            // The escaped comma splits the same way as a plain one. Input made only of commas
            // splits into no elements, and then no IN clause is built.
            String[] arrayCodes = codes.split("\\,");
            if(arrayCodes != null && arrayCodes.length > 0) {
                StringBuilder codeStr = new StringBuilder();
                codeStr.append(" code in (");
                // Adds one "?," per code and cuts the last comma, so three codes give " code in
                // (?,?,?)".
                for(int i = 0;i<arrayCodes.length;i++) {
                    codeStr.append("?,");
                }
                selection = selection + codeStr.substring(0, codeStr.length() - 1) + ")";
                // The split array doubles as the bind arguments, so each placeholder lines up with
                // its code in order.
                selectionArgs = arrayCodes;
            }
            Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).query("v30_md_customer", new String[] { "code", "name", "",
                            "createby", "address", "", "contact_json_content", "customer_code" }, selection, selectionArgs,
                    null, null, "name_py");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CustomerInfo customer = new CustomerInfo();
                    customer.setCode(cursor.getString(0));
                    customer.setName(cursor.getString(1));
                    // A non-empty value is treated as a server-relative path and prefixed with the
                    // base URL. Null or empty values are passed through unchanged.
                    String customerString = cursor.getString(2);
                    if(customerString != null && !customerString.isEmpty()) {
                        customerString = AppConfig.getBaseUrl() + customerString;
                    }
                    customer.setHeadUrl(customerString);
                    customer.setCreateBy(cursor.getString(3));
                    customer.setAddress(cursor.getString(4));
                    customer.setLocDesc(cursor.getString(5));
                    customer.setContactJsonContent(cursor.getString(6));
                    customer.setCustomerCode(cursor.getString(7));
                    customerArray.add(customer);
                }
                cursor.close();
            }
        }
        Logger.info("PluginLocalDataUtils","getCustomerInfoList size = " + customerArray.size());
        return customerArray;
    }
    /**
     * Turns a comma-separated list of device ids into contacts in input order. Each id is
     * converted to a user id and looked up in the all-friends map. Ids with no friend are skipped,
     * and a repeated id produces a repeated contact. A null or empty input, or a null friend map,
     * gives an empty list.
     */
    public static List<ContactInfo> getUserInfos(String deviceIds) {
        Logger.info("PluginLocalDataUtils","getUserInfoList deviceIds = " + deviceIds);
        List<ContactInfo> userArray = new ArrayList<ContactInfo>();
        if(deviceIds == null || deviceIds.isEmpty()) {
            return userArray;
        }

        // The current account's UserInfo is built once for the whole loop, because only its
        // enterprise picture path is needed.
        UserInfo userInfo = new UserInfo.UserInfoBuilder(SOSApplication.getAppContext()).build(UserSession.getAccount());
        Map<String, IMFriend> localAllfriends = SOSApplication.getInstance().getAllFriends();
        if(localAllfriends != null) {
            String[] arrayDeviceIds = deviceIds.split("\\,");
            if(arrayDeviceIds != null && arrayDeviceIds.length > 0) {
                for(int i=0; i < arrayDeviceIds.length; i++) {
                    String userId = PluginFunUtil.toUserId(arrayDeviceIds[i]);
                    IMFriend member = localAllfriends.get(userId);
                    if(member != null) {
                        ContactInfo user = new ContactInfo();
                        // The contact keeps the device id as given, not the converted user id.
                        user.setDeviceId(arrayDeviceIds[i]);

                        String userHead = member.getHeadUrl();
                        if(userHead != null && !userHead.isEmpty()) {
                            // Heads outside the file service are rebuilt under the enterprise picture path
                            if(!userHead.contains("filemanage")) {
                                // Takes the text after the last '/'. For example, "x/y/face.jpg"
                                // becomes "face.jpg". With no '/', lastIndexOf returns -1, so the
                                // start index is 0 and the whole string is kept.
                                String fileName = userHead.substring(userHead.lastIndexOf("/")+1, userHead.length());
                                // The file name is rebuilt under the enterprise picture path, then
                                // prefixed with the base URL on the next step.
                                userHead = CardTextUtil.buildPath(userInfo.getEntPicPath(),fileName);
                            }
                            // Both branches end up with the base URL in front. A head URL that
                            // already points at the file service keeps its own path.
                            userHead = AppConfig.getBaseUrl() +  userHead;
                        }

                        user.setHeadUrl(userHead);
                        String userThumb = member.getHeadThumbnailUrl();
                        if(userThumb != null && !userThumb.isEmpty()) {
                            // The thumbnail is only prefixed with the base URL, never rebuilt
                            // under the picture path.
                            userThumb = AppConfig.getBaseUrl() +  userThumb;
                        }
                        user.setHeadThumbnailUrl(userThumb);

                        String pyString = "";
                        if (!TextUtils.isEmpty(userId)) {
                            // The pinyin comes from the converted user id, not from the friend's
                            // display name.
                            pyString += IMHelper.getPinyin(userId);
                        }
                        user.setPinyin(pyString);

                        user.setName(member.getName());
                        user.setTelPhone(member.getTelephone());
                        user.setPosition(member.getPosition());
                        user.setEmail(member.getEmail());
                        user.setDepartment(member.getDepartment());

                        userArray.add(user);

                    }
                }
            }
        }
        return userArray;
    }

    /**
     * Finds customers whose loc_desc contains any of the comma-separated area codes and returns
     * them as [{code}] objects. A null input returns an empty array. All area terms go into one OR
     * query, so a customer matching several areas appears once.
     */
    public static JSONArray queryCustomerCodesByAddress(String areaCodes) {
        Logger.info("PluginLocalDataUtils","queryCustomerByAddress areas = " + areaCodes);
        JSONArray clist = new JSONArray();
        String [] codeArray = areaCodes == null ? null : areaCodes.split(",");
        if(codeArray == null){
            return clist;
        }
        StringBuffer sb = new StringBuffer();
        String [] whereArgs = new String[codeArray.length];
        // "A,B" gives "loc_desc like ? or loc_desc like ?" with the arguments "%A%" and "%B%".
        for(int i=0;i<codeArray.length;i++){
            sb.append("loc_desc like ?");
            // " or " is placed only between terms, so there is no dangling operator after the last
            // one.
            if(i + 1 < codeArray.length){
                sb.append(" or ");
            }
            whereArgs[i] = "%"+codeArray[i]+"%";
        }

        Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).query("v30_md_customer",
                new String[] { "code" },
                sb.toString(),
                whereArgs,
                null,
                null,
                null );
        if (cursor != null) {
            // A JSONException ends the loop early. The cursor is still closed, because close sits
            // outside the try.
            try{
                while (cursor.moveToNext()) {
                    String address = cursor.getString(0);
                    JSONObject customerCode = new JSONObject();
                    customerCode.put("code", address);
                    clist.put(customerCode);
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
            cursor.close();
        }
        Logger.info("PluginLocalDataUtils","queryCustomerByAddress length = " + clist.length());
        return clist;
    }

    /**
     * Lists customers in one of two modes. Search mode keeps rows with status '0' whose name or
     * pinyin name contains the key, and returns at most searchSize of them. Page mode passes no
     * bind arguments and returns pageSize rows after skipping pageNum pages. The limit and offset
     * are carried inside the order-by text.
     */
    public static List<ProductInfo> getCustomers(int pageNum, int pageSize, String searchKey, int searchSize) {
        Logger.info("PluginLocalDataUtils","getCustomerList pageNum = " + pageNum + ";pageSize = " + pageSize + ";searchKey = " + searchKey + "searchSize = " + searchSize );
        List<ProductInfo> customerList = new ArrayList<>();
        String selection = "";
        String[] selectionArgs = null;
        String orderBy = null;
        String limit = null;
        if(searchKey != null && !searchKey.isEmpty()) {
            selection = "status='0'";
            selection = selection + " and (name like ? or name_py like ?)";
            selectionArgs = new String[]{"%" + searchKey+"%", "%" + searchKey+"%"};
            // Forces searchSize into 1..1000, with 20 used for zero or negative values.
            if (searchSize <= 0) {
                searchSize = 20;
            } else if(searchSize > 1000) {
                searchSize = 1000;
            }
            limit = searchSize + "";
            // Search mode always starts at offset 0, so only the first batch of matches can be
            // fetched.
            orderBy = "name_py limit " + limit + " offset 0";
        } else {
            if(pageNum < 0) {
                pageNum = 0;
            }
            if (pageSize <= 0) {
                pageSize = 20;
            } else if(pageSize > 1000) {
                pageSize = 1000;
            }
            limit = pageSize + "";
            // For example, pageNum 2 with pageSize 20 gives "name_py limit 20 offset 40". Negative
            // page numbers have already been raised to 0.
            orderBy = "name_py limit " + limit + " offset " + (pageSize * pageNum);
        }
        Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).query("v30_md_customer", new String[] { "code", "name" }, selection, selectionArgs, null, null, orderBy);
        if (cursor != null) {
            while(cursor.moveToNext()) {
                ProductInfo product = new ProductInfo();
                product.setCode(cursor.getString(0));
                product.setName(cursor.getString(1));
                customerList.add(product);
            }
            cursor.close();
        }
        Logger.info("PluginLocalDataUtils","getCustomerList size = " + customerList.size());
        return customerList;
    }
    /**
     * Lists products in one of three modes. A searchKey matches ordinary products (is_product='1')
     * by name or pinyin name, up to searchSize rows. Otherwise a parentCode lists that parent's
     * children (is_product='2'), paged. With neither, it pages through all ordinary products. Bind
     * arguments are gathered in a list, and the array stays null when there are none.
     */
    public static List<ProductInfo> getProducts(int pageNum, int pageSize, String searchKey, int searchSize, String parentCode) {
        Logger.info("PluginLocalDataUtils","getProductList pageNum = " + pageNum + ";pageSize = " + pageSize + ";searchKey = " + searchKey+";searchSize = "+searchSize+";parentCode = "+parentCode);
        List<ProductInfo> productList = new ArrayList<>();
        String selection = "";
        String[] selectionArgs = null;
        String orderBy = null;
        String limit = null;
        List<String> selectionArgsList = new ArrayList<>();
        if(searchKey != null && !searchKey.isEmpty()) {
            selection = "1=1";
            selection = selection + " and (name like ? or name_py like ?) and is_product='1'";
            selectionArgsList.add("%" + searchKey+"%");
            selectionArgsList.add("%" + searchKey+"%");
            if (searchSize <= 0) {
                searchSize = 20;
            } else if(searchSize > 1000) {
                searchSize = 1000;
            }
            limit = searchSize + "";
            orderBy = "name_py limit " + limit + " offset 0";

        } else {
            if(parentCode != null && !parentCode.isEmpty()){
                selection = "1=1";
                // Children of a parent product carry is_product='2', so this mode never returns
                // ordinary products.
                selection = selection + " and is_product='2' and parent_code=?";
                selectionArgsList.add(parentCode);
            } else {
                selection = "1=1";
                selection = selection + " and is_product='1'";
            }
            if(pageNum < 0) {
                pageNum = 0;
            }
            if (pageSize <= 0) {
                pageSize = 20;
            } else if(pageSize > 1000) {
                pageSize = 1000;
            }
            limit = pageSize + "";
            orderBy = "name_py limit " + limit + " offset " + (pageSize * pageNum);
        }
        // Copies the collected arguments into an array in insertion order, matching the order of
        // the placeholders in the selection.
        if(selectionArgsList.size()>0){
            selectionArgs = new String[selectionArgsList.size()];
            int i=0;
            for(String name:selectionArgsList){
                selectionArgs[i] = name;
                i++;
            }
        }
        Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).query("v30_md_product", new String[] { "code", "name", "supply_price", "string16",
                "string2", "string3"}, selection, selectionArgs, null, null, orderBy);
        if (cursor != null) {
            while(cursor.moveToNext()) {
                ProductInfo product = new ProductInfo();
                product.setCode(cursor.getString(0));
                product.setName(cursor.getString(1));
                product.setPrice(cursor.getString(2));
                product.setString16(cursor.getString(3));
                product.setString2(cursor.getString(4));
                product.setString3(cursor.getString(5));
                productList.add(product);
            }
            cursor.close();
        }
        Logger.info("PluginLocalDataUtils","getProductList size = " + productList.size());
        return productList;
    }

    /**
     * Returns dictionary entries as code and text, with text stored as the name. A parentCode,
     * when given, restricts the rows to that parent. There is no paging.
     */
    public static List<ProductInfo> getDicts(String parentCode) {
        Logger.info("PluginLocalDataUtils","getDictList parentCode = " + parentCode);
        List<ProductInfo> dictList = new ArrayList<>();
        String selection = "";
        String[] selectionArgs = null;
        String orderBy = "";
        if(parentCode != null && !parentCode.isEmpty()) {
            selection = "1=1";
            selection = selection + " and parentCode = ?";
            selectionArgs = new String[]{parentCode};
        }
        Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).query("v30_md_ent_dictionary", new String[] { "code", "text"}, selection, selectionArgs, null, null, orderBy);
        if(cursor != null) {
            while(cursor.moveToNext()) {
                ProductInfo product = new ProductInfo();
                product.setCode(cursor.getString(0));
                product.setName(cursor.getString(1));
                dictList.add(product);
            }
            cursor.close();
        }
        Logger.info("PluginLocalDataUtils","getDictList size = " + dictList.size());
        return dictList;
    }

    /**
     * Follows the same search-or-page pattern as getCustomers, but on v30_md_supplies and without
     * the status filter.
     */
    public static List<ProductInfo> getSupplies(int pageNum, int pageSize, String searchKey, int searchSize) {
        Logger.info("PluginLocalDataUtils","getSupplieList pageNum = " + pageNum + ";pageSize = " + pageSize + ";searchKey = " + searchKey + "searchSize = " + searchSize );
        List<ProductInfo> supplieList = new ArrayList<>();
        String selection = "";
        String[] selectionArgs = null;
        String orderBy = null;
        String limit = null;
        if(searchKey != null && !searchKey.isEmpty()) {
            selection = "1=1";
            selection = selection + " and (name like ? or name_py like ?)";
            selectionArgs = new String[]{"%" + searchKey+"%", "%" + searchKey+"%"};
            // Forces searchSize into 1..1000, with 20 used for zero or negative values.
            if (searchSize <= 0) {
                searchSize = 20;
            } else if(searchSize > 1000) {
                searchSize = 1000;
            }
            limit = searchSize + "";
            orderBy = "name_py limit " + limit + " offset 0";
        } else {
            if(pageNum < 0) {
                pageNum = 0;
            }
            if (pageSize <= 0) {
                pageSize = 20;
            } else if(pageSize > 1000) {
                pageSize = 1000;
            }
            limit = pageSize + "";
            // The offset is pageSize times pageNum, for example 20 times 3 gives 60.
            orderBy = "name_py limit " + limit + " offset " + (pageSize * pageNum);
        }
        Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).query( "v30_md_supplies" , new String[] { "code", "name"}, selection, selectionArgs, null, null, orderBy);
        if (cursor != null) {
            while(cursor.moveToNext()) {
                ProductInfo product = new ProductInfo();
                product.setCode(cursor.getString(0));
                product.setName(cursor.getString(1));
                supplieList.add(product);
            }
            cursor.close();
        }
        Logger.info("PluginLocalDataUtils","getSupplieList size = " + supplieList.size());
        return supplieList;
    }
    /**
     * Follows the same search-or-page pattern as getSupplies, but on v30_md_deliveryman.
     */
    public static List<ProductInfo> getDeliveryMen(int pageNum, int pageSize, String searchKey, int searchSize) {
        Logger.info("PluginLocalDataUtils","getDeliveryManList pageNum = " + pageNum + ";pageSize = " + pageSize + ";searchKey = " + searchKey + "searchSize = "+ searchSize);
        List<ProductInfo> deliverymanList = new ArrayList<>();

        String selection = "";
        String[] selectionArgs = null;
        String orderBy = null;
        String limit = null;

        if(searchKey != null && !searchKey.isEmpty()) {
            selection = "1=1";
            selection = selection + " and (name like ? or name_py like ?)";
            selectionArgs = new String[] {"%" + searchKey+"%", "%" + searchKey+"%"};

            // Forces searchSize into 1..1000, with 20 used for zero or negative values.
            if (searchSize <= 0) {
                searchSize = 20;
            } else if (searchSize > 1000) {
                searchSize = 1000;
            }
            limit = searchSize + "";
            orderBy = "name_py limit " + limit + " offset 0";
        } else {
            if(pageNum < 0) {
                pageNum = 0;
            }

            if (pageSize <= 0) {
                pageSize = 20;
            } else if(pageSize > 1000) {
                pageSize = 1000;
            }
            limit = pageSize + "";
            // The offset is pageSize times pageNum, for example 20 times 3 gives 60.
            orderBy = "name_py limit " + limit + " offset " + (pageSize * pageNum);
        }
        Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).query( "v30_md_deliveryman", new String[] { "code", "name"}, selection, selectionArgs, null, null, orderBy);
        if (cursor != null) {
            while(cursor.moveToNext()) {
                ProductInfo product = new ProductInfo();
                product.setCode(cursor.getString(0));
                product.setName(cursor.getString(1));
                deliverymanList.add(product);
            }
            cursor.close();
        }
        Logger.info("PluginLocalDataUtils","getDeliveryManList size = " + deliverymanList.size());
        return deliverymanList;
    }

    // Walks down while a level has exactly one child and that child is not an employee
    private static String getOrgTopCode(String parentCode) {
        Logger.info("PluginLocalDataUtils","getOrgTopCode");
        // Reads the direct children of parentCode along with their employee flag.
        Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).query(
                "v30_md_organization",
                new String[] {"code", "isEmployee"},
                "parentCode=?", new String[] {parentCode}, null, null, null);
        if (cursor != null) {
            // getCount is checked first, so moveToFirst only runs when there is exactly one child.
            // For example, if root "-1" has a single non-employee child "HQ", the method recurses
            // into "HQ". If "HQ" has two children, "HQ" is returned. Zero children, several
            // children or a single employee child all return parentCode unchanged.
            if(cursor.getCount() == 1 && cursor.moveToFirst() && "0".equals(cursor.getString(1))) {
                parentCode = getOrgTopCode(cursor.getString(0));
            }
            // Each level keeps its cursor open until the deeper calls return, so a long
            // single-child chain holds one open cursor per level.
            cursor.close();
        }else{
            // A null cursor makes the method return an empty string instead of the code it was
            // given.
            parentCode="";
        }
        Logger.info("PluginLocalDataUtils","getOrgTopCode code = " + parentCode);
        return parentCode;
    }

    /**
     * Lists one level of the organization tree with device ids attached. If the given code is an
     * employee (isEmployee "1"), it lists that employee's parent's children, the employee
     * included. Otherwise it lists the code's own children. Employee children carry their own
     * device id. Organization children carry the device ids of every employee below them. With no
     * code, it starts from the current employee, so the default result is the employee's own unit.
     */
    public static List<ProductInfo> getSubOrgs(String code) {
        Logger.info("PluginLocalDataUtils","getSubOrgList");
        if(code == null || code.isEmpty()) {
            code = UserSession.getEmpCode();
        }
        List<ProductInfo> productList = new ArrayList<>();
        Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).query("v30_md_organization",
                new String[] {"parentCode", "isEmployee"}, "code=?", new String[]{code}, null, null, null);
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                String parentCode = cursor.getString(0);
                // Only the first row matching the code is used to choose between the two branches.
                if(cursor.getString(1).equals("1")) {
                    Cursor childCursor = DbHelper.getInstance(SOSApplication.getAppContext()).query("v30_md_organization",
                            new String[] {"code", "name", "isEmployee", "deviceId"},
                            "parentCode=?", new String[]{parentCode}, null, null, null);
                    if (childCursor != null) {
                        while(childCursor.moveToNext()) {
                            ProductInfo product = new ProductInfo();
                            product.setCode(childCursor.getString(0));
                            product.setName(childCursor.getString(1));
                            String isEmployee = childCursor.getString(2);
                            // The leaf flag is the raw isEmployee value, "1" for a person.
                            product.setLeaf(isEmployee);
                            if(isEmployee.equals("1")) {
                                product.setDeviceId(childCursor.getString(3));
                            } else {
                                // An organization child gets a comma-terminated list from
                                // getSubEmpDeviceIds, such as "d1,d2,", or an empty string when
                                // nobody is below it.
                                product.setDeviceId(getSubEmpDeviceIds(childCursor.getString(0)));
                            }
                            productList.add(product);
                        }
                        childCursor.close();
                    }
                } else {
                    Cursor childCursor = DbHelper.getInstance(SOSApplication.getAppContext()).query("v30_md_organization",
                            new String[] {"code", "name", "isEmployee", "deviceId"},
                            "parentCode=?", new String[]{code}, null, null, null);
                    if (childCursor != null) {
                        while(childCursor.moveToNext()) {
                            ProductInfo product = new ProductInfo();
                            product.setCode(childCursor.getString(0));
                            product.setName(childCursor.getString(1));
                            String isEmployee = childCursor.getString(2);
                            // The leaf flag is the raw isEmployee value, "1" for a person.
                            product.setLeaf(isEmployee);
                            if(isEmployee.equals("1")) {
                                product.setDeviceId(childCursor.getString(3));
                            } else {
                                // An organization child gets a comma-terminated list from
                                // getSubEmpDeviceIds, such as "d1,d2,", or an empty string when
                                // nobody is below it.
                                product.setDeviceId(getSubEmpDeviceIds(childCursor.getString(0)));
                            }
                            productList.add(product);
                        }
                        childCursor.close();
                    }
                }
            }
            // The outer cursor stays open while the child cursor is read, and is closed after it.
            cursor.close();
        }
        Logger.info("PluginLocalDataUtils","getSubOrgList size = " + productList.size());
        return productList;
    }

    // Collects the device ids of all employees below the given organization, comma-terminated
    private static String getSubEmpDeviceIds(String parentCode) {
        Logger.info("PluginLocalDataUtils","getSubEmpDeviceIdList parentCode = " + parentCode);
        // A null or empty parentCode skips the query and returns this empty string.
        String deviceIds = "";
        if(parentCode != null && !parentCode.isEmpty()) {
            Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).query(
                    "v30_md_organization",
                    new String[] {"code", "isEmployee", "deviceId"},
                    "parentCode=?", new String[] {parentCode}, null, null, null);
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    String code = cursor.getString(0);
                    // An employee row adds its device id and a comma when the id is non-empty. An
                    // organization row recurses and appends the result, which already ends in a
                    // comma. For example, org X holding employee d1 and sub-org Y with d2 and d3
                    // gives "d1,d2,d3,", depth-first in cursor order.
                    if(cursor.getString(1).equals("1")) {
                        if(cursor.getString(2) != null && !cursor.getString(2).isEmpty()) {
                            deviceIds = deviceIds + cursor.getString(2) + ",";
                        }
                    } else {
                        // The recursive call opens its own cursor while this one is still open.
                        String tempIds = getSubEmpDeviceIds(code);
                        deviceIds = deviceIds + tempIds;
                    }
                }
                cursor.close();
            }
            Logger.info("PluginLocalDataUtils","getSubEmpDeviceIdList deviceIds = " + deviceIds);
        }
        return deviceIds;
    }

    /**
     * Returns every employee row flagged isBundled='1', with no paging or filter beyond that.
     */
    public static List<ProductInfo> getLocalOrgs() {
        List<ProductInfo> productList = new ArrayList<>();

        Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).query("v30_md_organization",
                new String[] {"code", "name", "isEmployee", "deviceId"},
                "isBundled='1' and isEmployee='1'", null,
                null, null, null);
        if(cursor != null) {
            while(cursor.moveToNext()) {
                ProductInfo product = new ProductInfo();
                product.setCode(cursor.getString(0));
                product.setName(cursor.getString(1));
                product.setLeaf(cursor.getString(2));
                product.setDeviceId(cursor.getString(3));
                productList.add(product);
            }
            cursor.close();
        }
        Logger.info("PluginLocalDataUtils","getLocalOrgList size = " + productList.size());
        return productList;
    }

    /**
     * Lists bundled organization rows (isBundled='1') in one of three modes. A searchKey matches
     * employees by name or pinyin name. Otherwise a productCode lists the children of that parent.
     * With neither, it lists the children of the top code found by getOrgTopCode("-1"), which
     * skips a chain of single non-employee levels.
     */
    public static List<ProductInfo> getOrgs(int pageNum, int pageSize, String searchKey, int searchSize, String productCode) {
        Logger.info("PluginLocalDataUtils","getOrgList pageNum = " + pageNum + ";pageSize = " + pageSize + ";searchKey = " + searchKey + ";searchSize = " + searchSize + ";productCode = " + productCode);
        List<ProductInfo> productList = new ArrayList<>();
        String selection = "";
        String[] selectionArgs = null;

        List<String> list = new ArrayList<>();
        if(searchKey != null && !searchKey.isEmpty() ) {
            selection = "isBundled='1'";
            selection = selection + " and (name like ? or name_py like ?) and isEmployee='1'";
            list.add("%" + searchKey+"%");
            list.add("%" + searchKey+"%");
        } else if(productCode != null && !productCode.isEmpty()){
            selection = "isBundled='1'";
            selection = selection + " and parentCode=?";
            list.add(productCode);
        }else {
            selection = "isBundled='1'";
            selection = selection + " and parentCode=?";
            // getOrgTopCode descends from "-1" through levels that have a single non-employee
            // child, so the list starts at the first level with real choices.
            list.add(getOrgTopCode("-1"));
        }
        if(list.size()>0){
            selectionArgs = new String[list.size()];
            int i=0;
            for(String name:list){
                selectionArgs[i] = name;
                i++;
            }
        }
        Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).query("v30_md_organization",
                new String[] {"code", "name", "isEmployee", "deviceId"},
                selection, selectionArgs, null, null, null);
        if(cursor != null) {
            while(cursor.moveToNext()) {
                ProductInfo product = new ProductInfo();
                product.setCode(cursor.getString(0));
                product.setName(cursor.getString(1));
                // The leaf flag is the raw isEmployee value, and deviceId is returned as stored.
                product.setLeaf(cursor.getString(2));
                product.setDeviceId(cursor.getString(3));
                productList.add(product);
            }
            cursor.close();
        }
        Logger.info("PluginLocalDataUtils","getOrgList size = " + productList.size());
        return productList;
    }

    /**
     * Returns the statuses of one business type as code and name, ordered by statusCode ascending.
     */
    public static List<ProductInfo> getStatusesByType(String type) {
        Logger.info("PluginLocalDataUtils","getStatusByType type = " + type);
        List<ProductInfo> statusList = new ArrayList<>();

        Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).query("v30_ent_status",
                new String[] {"statusCode", "statusName"},
                "businessType=?", new String[] {type}, null, null, "statusCode asc");
        if(cursor != null) {
            while(cursor.moveToNext()) {
                ProductInfo product = new ProductInfo();
                product.setCode(cursor.getString(0));
                product.setName(cursor.getString(1));
                statusList.add(product);
            }
            cursor.close();
        }
        Logger.info("PluginLocalDataUtils","getStatusByType size = " + statusList.size());
        return statusList;
    }

    /**
     * Returns every row of t_layers as code and layer name, with no filter.
     */
    public static List<ProductInfo> getLayers() {
        Logger.info("PluginLocalDataUtils","getLayers");
        List<ProductInfo> layersList = new ArrayList<>();
        Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).query("t_layers",
                new String[] {"code", "layer_name"}, null, null,
                null, null, "");
        if(cursor != null) {
            while(cursor.moveToNext()) {
                ProductInfo product = new ProductInfo();
                product.setCode(cursor.getString(0));
                product.setName(cursor.getString(1));
                layersList.add(product);
            }
            cursor.close();
        }
        Logger.info("PluginLocalDataUtils","getLayers size = " + layersList.size());
        return layersList;
    }

    /**
     * Builds its result from ConfigConstant.getPhotoConfig instead of the database, one entry per
     * config in the same order. The category becomes the code, the type name becomes the name, and
     * the POI info is copied across.
     */
    public static List<ProductInfo> getPhotoConfigs() {
        Logger.info("PluginLocalDataUtils","getPhotoConfig");
        List<ProductInfo> photoList = new ArrayList<>();
        for (PhotoConfig config : ConfigConstant.getPhotoConfig()) {
            ProductInfo product = new ProductInfo();
            product.setCode(config.getCategory());
            product.setName(config.getTypeName());
            product.setPoiInfo(config.getPoiInfo());
            photoList.add(product);
        }
        Logger.info("PluginLocalDataUtils","getLayers size = " + photoList.size());
        return photoList;
    }
}
