/*
 * Submits leave and outing applications to the server, syncs the local v40_apply_info table and
 * reads applications with their approval chains back from the local database. A successful submit
 * writes an operation record, posts an event and starts an incremental sync. Each sync posts one
 * EventBus event on success and another on failure. Reading an application rebuilds its approval
 * chain from v40_apply_process_info against the comma-separated approver list in its flow field,
 * and that read can delete duplicate process rows. The page counters for the current user's own
 * applications and for other people's applications are instance state, so paging needs the same
 * instance.
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.messages.ApplyBean;
import com.talnodex.messages.ApproveBean;
import com.talnodex.messages.EventBusObject;
import com.talnodex.sales.R;
import com.talnodex.sync.DataSyncManager2;
import com.talnodex.sync.SyncListener;
import com.talnodex.user.UserInfo;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.SyncTypeUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

public class ApplyDataCleaner extends BaseHandler {
    /**
     * Form field name under which the JSON body from buildParams is posted.
     */
    private final String requestKey = "userExamineReqStr";

    private String stateFilter = "1";
    private Context context;
    /**
     * 1-based page counters: mineePage for the current user's own applications, othersPage for
     * everyone else's. Only reloadFirstPage and loadNextPage change them, and loadApplies reads
     * them.
     */
    private int mineePage=1;
    private int othersPage=1;
    public ApplyDataCleaner(Context context) {
        super(context);
        this.context = context;
    }
   /**
    * Posts the application, as multipart when photos are attached. On success it records the
    * operation, notifies the caller, posts event type 1011 and resyncs. On failure it only
    * forwards the status code and response body.
    */
   public void submit(final ApplyBean bean, List<String> photos, final Callback<String> callback) {
       String photo = "";
       for (int i = 0; i < photos.size(); i++) {
           if(i==photos.size()-1){
               photo = photo + "file:///" +photos.get(i);
           }else{
               photo = photo + "file:///" +photos.get(i)+";";
           }
       }
       bean.setPhoto(photo);
        final String json = buildParams(bean).toString();
        RequestParams rp = new RequestParams(requestKey,json);
        // Files are attached and multipart is switched on only when at least one photo exists;
        // otherwise only the JSON field is sent.
        if(photos.size()!=0){
            rp.setFilePaths(photos);
            rp.setMultipart(true);
        }
        HttpClient client = new HttpClient();
        client.setTimeout(0, 30 * 1000);
        client.post(context, AppConfig.getApplyUrl(), rp, new ResponseHandler2() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable arg3) {
                callback.onError(statusCode, response);
            }

            @Override
            public void onSuccess(int arg0, Header[] headers, String response) {
                // The bean type must be a numeric string, and recordOperation uses it as a 1-based
                // index. A parse failure here throws before callback.onSuccess runs.
                recordOperation(Integer.parseInt(bean.getType()), bean.getCode(), json);
                callback.onSuccess(response);
                EventBusObject eobj = new EventBusObject();
                eobj.setType(1011);
                postEvent(eobj);
                refresh();
            }
        });
    }

    /**
     * With a null event, postEvent substitutes a type 1001 event, so a sync posts 1001 whether it
     * succeeds or fails.
     */
    public void refresh() {
        refresh(null);
    }
    
    /**
     * 同步 更新显示
     *
     * @param event 同步成功或失败时发的通知
     */
    public void refresh(final EventBusObject event) {
        syncAndPost(event, event);
    }
    
    /**
     * 通知数据库改变
     */
    public void notifyChanged() {
        // Unlike refresh(), a failed sync posts type 3002 here instead of 1001.
        EventBusObject eobjSuccess = new EventBusObject();
        eobjSuccess.setType(1001);
        EventBusObject eobjError = new EventBusObject();
        eobjError.setType(3002);
        syncAndPost(eobjSuccess, eobjError);
    }
    
    /**
     * 同步 更新显示
     *
     * @param eventSuccess 同步-成功发的通知
     * @param eventError 同步-失败发的通知
     */
    private void syncAndPost(final EventBusObject eventSuccess,final EventBusObject eventError) {
        // The HttpCallback's handleSuccess and handleError post the given events, and postEvent
        // swaps a null event for type 1001.
        syncApplyInfo(new HttpCallback<Void>() {
            
            @Override
            protected void handleSuccess(Void result) {
                postEvent(eventSuccess);
            }
            
            @Override
            protected void handleError(int errorCode, String msg) {
                postEvent(eventError);
            }
        });
    }

    /**
     * Starts an incremental sync of v40_apply_info. On success it calls callback.onSuccess(null).
     * A failed sync calls onError with code 1, and being offline calls it with code -1.
     */
    public void syncApplyInfo(final Callback<Void> callback){
        boolean connected = NetworkUtil2.isNetworkAvailable(this.context);
        if (connected) {
            // Event type 3001 is posted before the sync starts, and only when the network is
            // available.
            EventBusObject eobj = new EventBusObject();
            eobj.setType(3001);
            de.greenrobot.event.EventBus.getDefault().post(eobj);
            DataSyncManager2 dataSyncManager = new DataSyncManager2(this.context);
            dataSyncManager.startIncrementalSync("v40_apply_info",new SyncListener() {
                @Override
                public void onSyncSuccess() {
                    Logger.info("Approve", "apply同步成功");
                    callback.onSuccess(null);
                }

                @Override
                public void onSyncFailure() {
                    Logger.info("Approve", "apply同步失败");
                    callback.onError(1,"同步失败");
                }
            });
        } else {
            // No sync is attempted and no 3001 event is posted when there is no network.
            callback.onError(-1,"网络未联连");
        }
    }

    private void postEvent(EventBusObject eobj) {
        // A null event falls back to type 1001, so callers may pass null.
        if (eobj == null) {//默认传这个
            eobj = new EventBusObject();
            eobj.setType(1001);
            de.greenrobot.event.EventBus.getDefault().post(eobj);
        } else {
            de.greenrobot.event.EventBus.getDefault().post(eobj);
        }
    }

    /**
     * Builds the request body: device id, account and enterprise code at the top level, with the
     * application fields nested under "obj".
     */
    private SyncTypeUtil.JsonObject2 buildParams(ApplyBean bean) {
        SyncTypeUtil.JsonObject2 jbObj = new SyncTypeUtil.JsonObject2();
        SyncTypeUtil.JsonObject2 objObj = null;
        try {
            jbObj.put("deviceId", bean.getDeviceId());
            // The account field is filled from the device id as well, the same value as deviceId.
            jbObj.put("account", bean.getDeviceId());
            jbObj.put("entCode", bean.getEntCode());

            objObj = new SyncTypeUtil.JsonObject2();
            jbObj.put("obj",objObj);
            objObj.put("employee_code",bean.getEmployee_code());
            objObj.put("code",bean.getCode());
            objObj.put("type" , bean.getType());
            objObj.put("flow", bean.getFlow());
            objObj.put("leave_type" , bean.getLeave_type());
            objObj.put("start_time" ,bean.getStart_time());
            objObj.put("end_time" , bean.getEnd_time());
            objObj.put("reason" , bean.getReason());
            objObj.put("out_address" , bean.getOut_address());
            objObj.put("out_day_num" , bean.getOut_day_num());
            objObj.put("out_hour_num" , bean.getOut_hour_num());
        } catch (SyncTypeUtil.JsonException e) {
            e.printStackTrace();
        }
        Logger.info("Approve", "发起审批:" + jbObj.toString());
        return jbObj;
    }

    /**
     * Returns the application with this code only if someone other than the current user created
     * it. It returns null when no row matches or the cursor is null.
     */
    public ApplyBean getApplyByCode(String examine_code){
        String empCode = getCurrentEmpCode();
        String where = "employee_code<>? and code=?";
        String[] selectionArgs = {empCode,examine_code };
        ApplyBean applyinfo = null;
        DbHelper dbHelper = DbHelper.getInstance(this.context);
        Cursor cursor = dbHelper.query("v40_apply_info", null, where, selectionArgs, null, null, null);
        if (cursor != null) {
            // Only the first matching row is read.
            if (cursor.moveToFirst()) {
                applyinfo = readApply(cursor, dbHelper, empCode);
            }
            cursor.close();
        }
        return applyinfo;
    }

    /**
     * Reads one page of 10 applications for the current page counter, either the current user's
     * own (ismine) or everyone else's, with approval chains attached.
     */
    public ArrayList<ApplyBean> loadApplies(boolean ismine){
        String empCode = getCurrentEmpCode();
        DbHelper dbHelper = DbHelper.getInstance(this.context);
        // The employee code is inlined into the SQL in single quotes, for example
        // employee_code='E01' or employee_code<>'E01'.
        String empCodeStateWhere = String.format("%s%s'%s'","employee_code",ismine? "=" : "<>",empCode);
        // Rows whose flow_state is '0' or NULL sort as '0' and come before all other states.
        // Within each group, the newest createon comes first.
        String orderBy = String.format("(\ncase \nwhen %s='0' then '0'\nwhen %s is NULL then '0'\nelse '1'\nend\n), %s DESC",
                "flow_state", "flow_state", "createon");
        int page = ismine ? mineePage : othersPage;
        int pagesize = 10;
        // Page 3 gives offset (3-1)*10 = 20, so rows 21 to 30.
        int offset = (page-1) * pagesize;
        String sql = String.format("select * from %s where %s order by %s limit %d offset %d", "v40_apply_info", empCodeStateWhere,orderBy,pagesize,offset);
        Cursor cursor = dbHelper.rawQuery(sql);
        ArrayList<ApplyBean> applies = new ArrayList<>();
        if (cursor != null) {
            ApplyBean applyInfo;
            while (cursor.moveToNext()) {
                applyInfo = readApply(cursor, dbHelper, empCode);
                if(applyInfo!=null){
                    applies.add(applyInfo);
                }
            }
            cursor.close();
        }
        return applies;
    }

    /**
     * Returns true when an item in the list has the same non-empty code as applyBean. An empty
     * list always returns false.
     */
    public boolean containsCode(List<ApplyBean> applyInfoList,ApplyBean applyBean){
        boolean isContain = false;
        for (ApplyBean armsg : applyInfoList) {
            String currentApplyId =  applyBean.getCode();
            String applyId =  armsg.getCode();
            // If applyBean has no code, any non-empty list counts as containing it, because this
            // returns true on the first item.
            if(TextUtils.isEmpty(currentApplyId)){
                isContain = true;
                break;
            }
            if (!TextUtils.isEmpty(currentApplyId) && !TextUtils.isEmpty(applyId)) {
                if(applyId.equals(currentApplyId)){
                    isContain = true;
                    break;
                }
            }
        }
        return isContain;
    }

    /**
     * Resets the chosen counter to page 1 and reloads; the other counter is left alone.
     */
    public ArrayList<ApplyBean> reloadFirstPage(boolean ismine){
        if(ismine){
            mineePage = 1;
        }else{
            othersPage = 1;
        }
        return loadApplies(ismine);
    }

    /**
     * Advances the counter before loading, even when the previous page was empty, so repeated
     * calls keep moving past the end.
     */
    public List<ApplyBean> loadNextPage(boolean ismine){
        if(ismine){
            mineePage +=1;
        }else{
            othersPage +=1;
        }
        return loadApplies(ismine);
    }

    /**
     * Builds an ApplyBean from the cursor's current row. Because loadApproveNodes runs here,
     * reading a row can delete duplicate process rows.
     */
    private ApplyBean readApply(Cursor cursor, DbHelper dbHelper, String empCode) {
        ApplyBean applyInfo = new ApplyBean();
        applyInfo.setEmployee_code(cursor.getString(cursor.getColumnIndex("employee_code")));
        applyInfo.setCode(cursor.getString(cursor.getColumnIndex("code")));
        applyInfo.setType(cursor.getString(cursor.getColumnIndex("type")));
        applyInfo.setFlow(cursor.getString(cursor.getColumnIndex("flow")));
        applyInfo.setFlowEmpInfo(cursor.getString(cursor.getColumnIndex("flowEmpInfo")));
        applyInfo.setLeave_type(cursor.getString(cursor.getColumnIndex("leave_type")));
        applyInfo.setStart_time(cursor.getString(cursor.getColumnIndex("start_time")));
        applyInfo.setEnd_time(cursor.getString(cursor.getColumnIndex("end_time")));
        applyInfo.setReason(cursor.getString(cursor.getColumnIndex("reason")));
        applyInfo.setOut_address(cursor.getString(cursor.getColumnIndex("out_address")));
        // Stored values are total hours and are shown in day/hour text, for example "26" becomes
        // "1天 2小时".
        applyInfo.setOut_day_num(formatHours(cursor.getString(cursor.getColumnIndex("out_day_num"))));
        applyInfo.setOut_hour_num(formatHours(cursor.getString(cursor.getColumnIndex("out_hour_num"))));
        applyInfo.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
        applyInfo.setId(cursor.getString(cursor.getColumnIndex("id")));
        applyInfo.setFlow_state(cursor.getString(cursor.getColumnIndex("flow_state")));
        applyInfo.setEntCode(cursor.getString(cursor.getColumnIndex("ent_code")));
        applyInfo.setCreateon(cursor.getString(cursor.getColumnIndex("createon")));
        applyInfo.setCreateby(cursor.getString(cursor.getColumnIndex("createby")));
        applyInfo.setUpdateon(cursor.getString(cursor.getColumnIndex("updateon")));
        applyInfo.setUpdateby(cursor.getString(cursor.getColumnIndex("updateby")));
        applyInfo.setEmployeeName(cursor.getString(cursor.getColumnIndex("employeeName")));
        applyInfo.setList(loadApproveNodes(dbHelper,applyInfo));
        return applyInfo;
    }

    /**
     * Splits the flow field into the ordered approver employee codes. A null or empty flow gives
     * an empty array.
     */
    private String[] getFlowCodes(ApplyBean applyBean){
        ArrayList<String> flowCodes = new ArrayList<>();
        String flow = applyBean.getFlow();
        if(!TextUtils.isEmpty(flow)){
            if(flow.endsWith("\\,")){
                flow = flow.substring(0,flow.length()-1);
            }
            // The regex "\\," matches a plain comma, and String.split drops trailing empty
            // strings, so "A,B," yields ["A","B"].
            return flow.split("\\,");
        }
        return new String[0];
    }

    /**
     * Matches process rows, oldest first, against the flow order. A row is accepted if its
     * employee is the next expected approver. It is queued for deletion if it repeats the last
     * accepted approver. Any other row empties the chain. For flow "A,B,C" and rows A, A, B, the
     * result is A, B and a placeholder for C, and the second A row is deleted.
     */
    private ArrayList<ApproveBean> loadApproveNodes(DbHelper dbHelper,ApplyBean applyBean){
        String[] flowCodes = getFlowCodes(applyBean);
        ArrayList<ApproveBean> approveBeans = new ArrayList<>();
        String empCode = getCurrentEmpCode();
        Cursor cursor = dbHelper.query("v40_apply_process_info", null, "examine_code=?", new String[]{applyBean.getCode()}, null, null, "createon");
        boolean hasError = false;//节点出错，只能返回空审批流
        List<ApproveBean> errorNodes = new ArrayList<>();
        if (cursor != null) {
            while(cursor.moveToNext()){
                ApproveBean aBean = readApproveNode(cursor,applyBean, empCode);
                String act_empcode = aBean.getEmployee_code();
                String flow_empcode = null;
                // Once every flow position is filled, the expected approver is null, so any extra
                // row can only pass as a duplicate of the last one.
                if(approveBeans.size()<flowCodes.length){
                    flow_empcode = flowCodes[approveBeans.size()];
                }
                if(!TextUtils.isEmpty(act_empcode) && act_empcode.equals(flow_empcode)){
                    approveBeans.add(aBean);
                }else{
                    // A duplicate is only recognized when it is adjacent to the previous accepted
                    // node. With rows A, B, A the third row is an error, not a duplicate.
                    if(approveBeans.size()>0 && !TextUtils.isEmpty(act_empcode) && act_empcode.equals(approveBeans.get(approveBeans.size()-1).employee_code)){
                        //重复的审批节点 需要删除
                        errorNodes.add(aBean);
                        Logger.warn("Approve", "审批流中发现重复的审批节点 需要删除:" + aBean + ", 审批=" + applyBean);
                    }else{
                        //非相邻节点 数据错误，只能返回空审批流
                        hasError = true;
                        Logger.warn("Approve", "审批流中发现错误的审批节点, 数据错误，只能返回空审批流:" + aBean + ", 审批=" + applyBean + ", 预期审批人=" + flow_empcode + ", 当前=" + act_empcode);
                        // Stops scanning at the first row out of order. For flow "A,B" and rows A,
                        // C, the C row ends the chain.
                        break;
                    }
                }
            }
            cursor.close();
        }else{
            // A null cursor is treated the same as bad data and returns an empty chain.
            hasError = true;
        }
        if(hasError){
            Logger.warn("Approve", "审批流中的节点错误,返回空审批流,applyBean="+applyBean+",原因="+applyBean.getReason());
            approveBeans = new ArrayList<>();
        }else{
            //按照工作流 补全审批节点 状态都为未审批
            for( int i=approveBeans.size(); i<flowCodes.length; i++){
                String flowEmpCode = flowCodes[i];
                ApproveBean tempApprove = new ApproveBean();
                tempApprove.setEmployee_code(flowEmpCode);
                tempApprove.setName(DensityUtil.getNameFromEmpInfo(flowEmpCode, applyBean.getFlowEmpInfo()));
                approveBeans.add(tempApprove);
            }

            //删除重复的审批节点
            for(ApproveBean aBean : errorNodes){
                deleteApproveNode(dbHelper, aBean);
            }

            // A rejected application gets an extra node after all the flow positions.
            ApproveBean rejectedNode = buildRejectedNode(applyBean);
            if( rejectedNode != null ){
                approveBeans.add(rejectedNode);
            }
        }

        return approveBeans;
    }

    /** 删除审批流中 审批人错误的节点 */
    private void deleteApproveNode(DbHelper dbHelper, ApproveBean aBean) {
        // Deletes by the node's own code column, not by examine_code, so only that single process
        // row is removed.
        String where = "code=?";
        String[] selectionArgs = {aBean.getCode()};
        dbHelper.delete("v40_apply_process_info", where, selectionArgs);
        Logger.info("Approve", "删除错误的审批数据节点,  approve=" + aBean);
    }

    /** 构造已驳回的节点 */
    private ApproveBean buildRejectedNode(ApplyBean applyBean){
        ApproveBean rejectedNode = null;
        String COLUMN_NAME_FLOWSTATE = applyBean.getFlow_state();
        // Only flow_state "-1" produces a node. It has state "3", carries the applicant's code,
        // takes the IM friend name when one exists and uses the application's updateon as its
        // time.
        if("-1".equals(COLUMN_NAME_FLOWSTATE)){
            rejectedNode = new ApproveBean();
            rejectedNode.setState("3");
            rejectedNode.setExamine_code(applyBean.getCode());
            rejectedNode.setEmployee_code(applyBean.getEmployee_code());
            rejectedNode.setName(getEmployeeName(applyBean.getEmployee_code(),applyBean.getEmployeeName()));
            rejectedNode.setCreateon(applyBean.getUpdateon());
            rejectedNode.setEmployeeName(applyBean.getEmployeeName());
        }
        return rejectedNode;
    }

    /**
     * Copies a process row into an ApproveBean. Its name comes from the row's employeeName column
     * or, failing that, from the application's flowEmpInfo.
     */
    private ApproveBean readApproveNode(Cursor cursor, ApplyBean applyBean, String empCode) {
        ApproveBean approveInfo = new ApproveBean();
        approveInfo.setId(cursor.getString(cursor.getColumnIndex("id")));
        approveInfo.setCode(cursor.getString(cursor.getColumnIndex("code")));
        approveInfo.setEnt_code(cursor.getString(cursor.getColumnIndex("ent_code")));
        approveInfo.setExamine_code(cursor.getString(cursor.getColumnIndex("examine_code")));
        approveInfo.setState(cursor.getString(cursor.getColumnIndex("state")));
        approveInfo.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
        approveInfo.setEmployee_code(cursor.getString(cursor.getColumnIndex("employee_code")));
        approveInfo.setCreateon(cursor.getString(cursor.getColumnIndex("createon")));
        approveInfo.setCreateby(cursor.getString(cursor.getColumnIndex("createby")));
        approveInfo.setUpdateon(cursor.getString(cursor.getColumnIndex("updateon")));
        approveInfo.setUpdateby(cursor.getString(cursor.getColumnIndex("updateby")));
        approveInfo.setTransfer_examine_code(cursor.getString(cursor.getColumnIndex("transfer_examine_code")));
        String actEmpName = cursor.getString(cursor.getColumnIndex("employeeName"));
        // An empty stored name is looked up in flowEmpInfo by the node's employee code.
        if(TextUtils.isEmpty(actEmpName)){
            actEmpName = DensityUtil.getNameFromEmpInfo(approveInfo.getEmployee_code(), applyBean.getFlowEmpInfo());
        }
        approveInfo.setEmployeeName(actEmpName);
        approveInfo.setName(actEmpName);
        return approveInfo;
    }

    /**
     * Prefers the name of the IM friend record with this user code and falls back to defaultName
     * when none is found.
     */
    private String getEmployeeName(String empCode, String defaultName) {
        IMFriend.IMFriendDao imFriendDao = new IMFriend.IMFriendDao(this.context);
        IMFriend friend = imFriendDao.getFriendByUserCode(empCode);
        if(friend != null){
            return friend.getName();
        }
        return defaultName;
    }

    /**
     * Resolves the logged-in account's employee code. It returns "" when no user is built or the
     * code is empty.
     */
    public String getCurrentEmpCode(){
        UserInfo user = new UserInfo.UserInfoBuilder(SOSApplication.getAppContext()).build(UserSession.getAccount(SOSApplication.getAppContext()));
        String empCode = "";
        if (user == null) {
            return empCode;
        }
        if(!TextUtils.isEmpty(user.getEmpCode())){
            empCode = user.getEmpCode();
        }
        return empCode;
    }

    public String getCurrentEmpName(){
        String empCode = getCurrentEmpCode();
        return getEmployeeName(empCode,"");
    }

    /**
     * Updates v40_apply_info rows where itemColumn equals itemValue. itemColumn is concatenated
     * into the SQL, so it must be a column name and not user input.
     */
    public void updateApplyTable(ContentValues cv,String itemColumn,String itemValue){
        DbHelper dbHelper = DbHelper.getInstance(this.context);
        int updateCou = dbHelper.update("v40_apply_info", cv, itemColumn+"=?",new String[]{itemValue});
        Log.i("Test", "更新Apply表:" + updateCou);
    }

    /**
     * Stores a local operation record for a submitted application and passes it to
     * operatorHandler.addRecord.
     */
    private void recordOperation(int processedType, String logId,
                                 String requestData) {
        MyOperatorRecord record = new MyOperatorRecord();
        String[] processedContentArray = context.getResources().getStringArray(R.array.approve_detail_adapter);
        // processedType is 1-based. Type 1 reads element 0 of approve_detail_adapter, and a type
        // of 0 or beyond the array length throws.
        String content = "发起审批【" + processedContentArray[processedType - 1] + "】";
        record.setContent(content);
        record.setRequestData(requestData);
        record.setCreatetime(String.valueOf(new Date().getTime()));
        record.setStatus("0");
        record.setFunctionType("203");
        record.setRecordsId(String.valueOf(logId));
        record.setType("2");
        operatorHandler.addRecord(record);
    }
    

    /**
     * Turns total hours into text: 50 gives "2天 2小时", 48 gives "2天 " and 5 gives "5小时". Zero,
     * empty or non-numeric input gives "".
     */
    private String formatHours(String hours){
        String formatStr = "";
        if(!TextUtils.isEmpty(hours)){
            try {
                int allHour = Integer.parseInt(hours);
                int day = allHour/24;
                int hour = allHour%24;
                formatStr += day!=0? (day+"天 ") : "";
                formatStr += hour!=0? (hour+"小时") : "";
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return formatStr;
    }
    
    /**
     * Inverse of formatHours, returning total hours as a string. For example, "2天 2小时" gives "50",
     * "2天" gives "48" and "5小时" gives "5". Empty or unrecognized text gives "0", while non-numeric
     * parts throw NumberFormatException.
     */
    public String parseHours(String daytimes){
        int day = 0;
        int hour = 0;
        if(!TextUtils.isEmpty(daytimes)){
            daytimes = daytimes.replace(" ", "");
            // Spaces are removed first, so "2天 2小时" becomes "2天2小时". That string fails the first
            // two checks and reaches the combined branch.
            if (daytimes.endsWith("天")) {
                daytimes = daytimes.substring(0, daytimes.length() - 1);
                day = Integer.parseInt(daytimes);
            } else if (daytimes.endsWith("小时") && !daytimes.contains("天")) {
                daytimes = daytimes.substring(0, daytimes.length() - 2);
                hour = Integer.parseInt(daytimes);
            } else if (daytimes.contains("天") && daytimes.contains("小时")) {//有天也有小时的情况
                String[] daytime = daytimes.split("天");
                day = Integer.parseInt(daytime[0]);
                hour = Integer.parseInt(daytime[1].split("小时")[0]);
            }
        }
        return String.valueOf(24*day + hour);
    }

    /**
     * Returns the first node that shouldApproveByMe accepts for the current user. A fresh empty
     * ApproveBean is returned when the list is empty.
     */
    public ApproveBean getCurrentApproveNode(ApplyBean applyBean){
        boolean isFindCurrent = false;
        ApproveBean currentApproveBean = new ApproveBean();
        ArrayList<ApproveBean> approveBeans = applyBean.getList();
        String userCode = getCurrentEmpCode();
        for(int i=0; i<approveBeans.size(); i++) {
            currentApproveBean = approveBeans.get(i);
            if(currentApproveBean.shouldApproveByMe(userCode)){
                isFindCurrent = true;
                break;
            }
        }
        // With no match, the loop below returns the last node if the current user is the
        // applicant. Otherwise it runs down to index 0 and the first node is returned.
        if(!isFindCurrent){
            for(int i=approveBeans.size()-1; i>=0; i--) {
                currentApproveBean = approveBeans.get(i);
                String employeeCode = userCode;
                if(employeeCode.equals(applyBean.getEmployee_code())){
                    return currentApproveBean;
                }
            }

        }
        return currentApproveBean;
    }

}
