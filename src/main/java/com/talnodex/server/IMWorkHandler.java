/*
 * Keeps a feed of posts, with their likes and comments, in the local "work_info" table and syncs
 * it with the server. Posting, liking and commenting write the local row first and then upload
 * through UploadUtils. Refresh and load-more requests save each entry they fetch and then pass it
 * on. Results reach mHandlerListener as Message objects whose "what" is one of the HANDLER_*
 * codes. The isLocalMore field, mirrored in the "share_workcircle_localmore" preference, decides
 * whether load-more reads older rows from the table or asks the server. Every full-table load also
 * fires getComment so comment data arrives later as HANDLER_LOAD_COMMENT.
 */
package com.talnodex.server;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.util.Log;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.dao.IMWorkComment;
import com.talnodex.dao.IMWorkInfo;
import com.talnodex.http.AsyncHttpClient;
import com.talnodex.http.TalnodexHttpResponseHandler;
import com.talnodex.http.RequestParams;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.uploader.UploadUtils;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.db.SharedPreferenceTools;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses mContext, mDbOperator and mHandlerListener from BaseHandler. Messages are handed straight
 * to the listener rather than queued on an android Handler, so the listener runs on whichever
 * thread produced the result.
 */
public class IMWorkHandler extends BaseHandler implements UploadUtils.OnRequestSavedListener{

    /**
     * Form parameter name under which every request here carries its JSON body, for plain posts
     * and uploads alike.
     */
    private final String GET_MESSAGE = "userImReqStr";
    
    /**
     * Values placed in Message.what for the listener. HANDLER_REFRESH_DB marks a pure table load,
     * and HANDLER_NO_NEW marks a refresh whose body was empty or "[]".
     */
    public static final int HANDLER_REFRESH = 100;
    public static final int HANDLER_FIAL = 102;
    public static final int HANDLER_LOAD_MORE = 101;
    public static final int HANDLER_LOADIMAGE = 201;
    public static final int HANDLER_LOAD_COMMENT = 103;
    public static final int HANDLER_NO_NEW = 104;
    public static final int HANDLER_USERINFO = 200;
    public static final int HANDLER_REFRESH_DB = 99;
    
    public static final int HANDLER_MESSAGE_DELETE_VIEW = 1;
    public static final int HANDLER_MESSAGE_DELETE_VIEW_NO = 0;
    
    /**
     * Sent to the server as the string "handStyle", so "1" for refresh and "2" for load-more.
     */
    public static final int ACTION_REFRESH = 1;
    public static final int ACTION_MORE = 2;
    
    /**
     * Sent as the numeric "type" in comment requests. The local copy stores "1" for a like and "2"
     * for a comment or reply.
     */
    public static final int TYPE_FABULOUS =1;//点赞
    public static final int TYPE_COMMENT =2;//评论
    public static final int TYPE_COMMENT_REPLY =3;//回复
    public static final int TYPE_FABULOUS_CANCEL =4;//取消点赞
       
    
    /**
     * Set true by analyticalMessageInfo when a fetched entry was already stored. Set false on
     * refresh and when a table page comes back empty. getWorkInfoFromDb reloads it from the
     * preference.
     */
    private boolean isLocalMore;//数据库里是否有更多，每次从网络获取成功后，会更改状态
    
    /**
     * Page size for both server and table queries. It is also the threshold by which a refresh
     * decides whether the server has more.
     */
    private final int SIZE_PAGE = 10;
    public Activity activity;
    /**
     * activity serves as the Context for IMWorkInfo rows and for SharedPreferenceTools. mContext
     * is used for uploads, HTTP and the friend lookup.
     */
    public IMWorkHandler(Context mContext,Activity activity) {
        super(mContext);
        this.activity = activity;
        isLocalMore = false;
    }
    /**
     * 发送消息
     * @param message 内容
     * @param upLoadFilePath  文件
     * @param userId  userId
     * @param UUID 
     */
    public void sendMessage(String message, String userId,List<String> upLoadFilePath,String UUID){
    	
        // The post is written to the table with type "0" and both timestamps set to now before the
        // upload starts. onRequestSaved ignores the result, so the row stays whatever the upload
        // does.
        IMWorkInfo imWorkInfo = new IMWorkInfo(activity);
        imWorkInfo.setUserId(userId);
        imWorkInfo.setMessage(message);
        // Joins the paths with ";" and adds no trailing separator. For example, ["a.jpg","b.jpg"]
        // gives "a.jpg;b.jpg", and an empty list gives "".
        String string = "";
        for(int i = 0;i<upLoadFilePath.size();i++){
        	if(i ==upLoadFilePath.size() -1) string +=upLoadFilePath.get(i);
        	else string +=upLoadFilePath.get(i)+";";
        }
        imWorkInfo.setImagesStr(string);
        imWorkInfo.setCreateon(System.currentTimeMillis());
        imWorkInfo.setUpdateon(System.currentTimeMillis());
        // The caller's UUID is both the local row id and the server "id", which ties the two
        // copies of the post together.
        imWorkInfo.setId(UUID);
        imWorkInfo.setType("0");
        imWorkInfo.saveOrUpdateDb();
        
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("loginId",userId);
            jsonObject.put("entCode", PersistentSharedConfig.AccountInfo.getEntCode());
            jsonObject.put("text", message);
            jsonObject.put("id", UUID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uploadMessage(Config.getImWorkSendMessageUrl(),jsonObject.toString(),"common",upLoadFilePath);
    }
    /**
     * 发送评论
     * @param type
     * @param text
     * @param id
     * @param commentId
     * @param replyId
     * @param time
     */
    public void sendComment(int type,String text,String id,String commentId,String replyId,long time){
    	// id must name a row in work_info. getWorkInfoFromDbForId returns null when none matches,
    	// and the branches below call methods on the result without a check.
    	IMWorkInfo workInfoFromDbForId = getWorkInfoFromDbForId(id);
    	
    	IMWorkComment workComment = null; 
    	
    	// A new comment record is built only for like, comment and reply. A cancel builds nothing
    	// and removes an existing like instead.
    	if(type == TYPE_FABULOUS || type == TYPE_COMMENT||type == TYPE_COMMENT_REPLY){
    		workComment = new IMWorkComment();
    		workComment.setTime(time);//设置时间，用以后续删除
    		workComment.setId(commentId);//设置ID，删除对比
    		workComment.setUserId(PersistentSharedConfig.AccountInfo.getImLoginId());//发送信息的用户id
    	}
    	if(type == TYPE_FABULOUS){//点赞
    		List<IMWorkComment> listComment = workInfoFromDbForId.getFabulous();
    		if(listComment == null){
    			listComment = new ArrayList<IMWorkComment>();
    		}
    		workComment.setType("1");
    		listComment.add(workComment);
    		workInfoFromDbForId.setFabulous(listComment);
    	}else{
    		
    		if(type == TYPE_COMMENT){
	    		List<IMWorkComment> listComment = workInfoFromDbForId.getComment();
	    		if(listComment == null){
	    			listComment = new ArrayList<IMWorkComment>();
	    		}
    			workComment.setType("2");
    			workComment.setMessage(text);
	    		listComment.add(workComment);
	    		workInfoFromDbForId.setComment(listComment);
	    	}else if(type ==TYPE_FABULOUS_CANCEL){//取消点赞
	    		List<IMWorkComment> listComment = workInfoFromDbForId.getFabulous();
	    		for(int i = 0 ;listComment !=null && i< listComment.size();i++){
	    			if(listComment.get(i).getUserId().equals(PersistentSharedConfig.AccountInfo.getImLoginId())){
	    				listComment.remove(i);
	    				break;
	    			}
	    		}
	    		workInfoFromDbForId.setFabulous(listComment);
	    	}else if (type == TYPE_COMMENT_REPLY){
	    		List<IMWorkComment> listComment = workInfoFromDbForId.getComment();
	    		if(listComment == null){
	    			listComment = new ArrayList<IMWorkComment>();
	    		}
	    		workComment.setType("2");
	    		workComment.setMessage(text);
	    		workComment.setReplyCommentId(replyId);
	    		listComment.add(workComment);
	    		workInfoFromDbForId.setComment(listComment);
	    	}
		}
    	
    	try {
    		
			// The local update happens before the upload. A JsonException is only logged, and the
			// request below is still sent.
			workInfoFromDbForId.updateCommentDb();
		} catch (com.talnodex.util.json.JsonException e) {
			e.printStackTrace();
		}
    	
    	
        
        JSONObject jsonObject = new JSONObject();
        try {
            // type is sent as its int code, for example 4 for a like cancel. commentId and
            // replyId, the latter as "areCommentId", are added only when non-null.
            jsonObject.put("commentLoginId",PersistentSharedConfig.AccountInfo.getImLoginId());
            jsonObject.put("type", type);
            jsonObject.put("text", text);
            jsonObject.put("id", id);
            jsonObject.put("entCode", PersistentSharedConfig.AccountInfo.getEntCode());
            
            if(commentId !=null){
            	jsonObject.put("commentId", commentId);
            }
            if(replyId !=null){
            	jsonObject.put("areCommentId", replyId);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        uploadComment(Config.getImWorkCommentUrl(),jsonObject.toString(),"common");
    }
    
    /**
     * Both branches call asyncUpload. Multipart encoding with the files is switched on only when
     * at least one path is given.
     */
    private void uploadMessage(String httpUrl, String requestData,String function,List<String> upLoadFilePath){
        UploadUtils uploadUtils = new UploadUtils(mContext);
        uploadUtils.setOnSavedListener(this);
        RequestParams params = new RequestParams(GET_MESSAGE,requestData);
        if(upLoadFilePath.size() !=0){
        	params.putFiles(upLoadFilePath);
        	params.setUseMultipart(true);
        	uploadUtils.asyncUpload(httpUrl, function, params);
        }else{
        	uploadUtils.asyncUpload(httpUrl, function, params);
        }
        
    }
    
    /**
     * Comment uploads never carry files, so the params hold only the JSON string.
     */
    private void uploadComment(String httpUrl, String requestData,String function){
    	UploadUtils uploadUtils = new UploadUtils(mContext);
    	uploadUtils.setOnSavedListener(this);
    	RequestParams params = new RequestParams(GET_MESSAGE,requestData);
    	uploadUtils.asyncUpload(httpUrl, function, params);
    }
    
    /**
     * 刷新
     */
    public void getMessageInfoRefresh(long currentTime,String userId){
        isLocalMore = false;//刷新操作要更改数据库里是否有更多状态
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("createon",currentTime);//当前用户刷新最新时的时间
            jsonObject.put("loginId",PersistentSharedConfig.AccountInfo.getImLoginId());//IM登录账户
            jsonObject.put("entCode", PersistentSharedConfig.AccountInfo.getEntCode());//公司code
            // pageSize goes as a string, "10".
            jsonObject.put("pageSize", String.valueOf(SIZE_PAGE));
            
            jsonObject.put("handStyle", String.valueOf(ACTION_REFRESH));//操作ACTION_REFRESH刷新，ACTION_MORE更多
            
            // With a non-null userId the server is asked only for that user's posts. The table
            // queries below filter on login_id the same way.
            if(userId !=null){
            	jsonObject.put("queryUserId", userId);
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        Log.i("Test", "refresh request: "+jsonObject.toString());
        AsyncHttpClient client = SOSApplication.getGlobalHttpClient();
        RequestParams params = new RequestParams();
        params.put(GET_MESSAGE, jsonObject.toString());
        client.post(mContext, Config.getImWorkUrl(), params, new TalnodexHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // A body of exactly "[]" or an empty body means nothing newer. Any other body is
                // parsed as a page.
                if(!"[]".equals(response) && !"".equals(response)){
                    List<IMWorkInfo> imWorkInfos = analyticalMessageInfo(response);
                    Message message = new Message();
                    message.what = HANDLER_REFRESH;
                    // analyticalMessageInfo returns null on a parse error, so a malformed body
                    // becomes HANDLER_FIAL.
                    if(imWorkInfos == null){
                        message.what = HANDLER_FIAL;
                    }else if(imWorkInfos.size() >= SIZE_PAGE){
                        message.arg1 = 1;//有更多
                        message.obj = imWorkInfos;//网络
                    }else{
                        message.arg1 = 0;
                        SharedPreferenceTools.getInstance(activity).setBoolean("share_workcircle_localmore", true);
                        message.obj = getWorkInfoFromDbForAll(String.valueOf(SIZE_PAGE),userId);//数据库
                    }
                    if(mHandlerListener != null)
                        mHandlerListener.onHandlerListener(message);
                }else{
                    Message message = new Message();
                    message.what = HANDLER_NO_NEW;
                    if(mHandlerListener != null)
                        mHandlerListener.onHandlerListener(message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
                Message message = new Message();
                message.what = HANDLER_FIAL;
                if(mHandlerListener != null)
                    mHandlerListener.onHandlerListener(message);
            }
        });
    }
    
    /**
     * 往更多加载
     */
    public void getMessageInfoMore(long currentTime,String userId){
        // When local paging is on, the next page is 10 rows with createon below currentTime,
        // newest first. It is delivered as HANDLER_LOAD_MORE and then comments are requested for
        // it. An empty page switches local paging off and falls through to the server request.
        if(isLocalMore){
            List<IMWorkInfo> workInfoFromDbForTime = getWorkInfoFromDbForTime(String.valueOf(currentTime),userId);
            if(workInfoFromDbForTime != null && workInfoFromDbForTime.size() != 0){
                Message message = new Message();
                message.what = HANDLER_LOAD_MORE;
                message.obj = workInfoFromDbForTime;//数据库
                if(mHandlerListener != null)
                    mHandlerListener.onHandlerListener(message);
                getComment(workInfoFromDbForTime);
                return;
            }else{
                isLocalMore = false;
            }
        }
        
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("createon",currentTime);//当前用户刷新最新时的时间
            jsonObject.put("loginId",PersistentSharedConfig.AccountInfo.getImLoginId());//IM登录账户
            jsonObject.put("entCode", PersistentSharedConfig.AccountInfo.getEntCode());//公司code
            jsonObject.put("pageSize", String.valueOf(SIZE_PAGE));
            jsonObject.put("handStyle", String.valueOf(ACTION_MORE));
            if(userId !=null){
            	jsonObject.put("queryUserId", userId);
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        Log.i("Test", "load more request: "+jsonObject.toString());
        AsyncHttpClient client = SOSApplication.getGlobalHttpClient();
        RequestParams params = new RequestParams();
        params.put(GET_MESSAGE, jsonObject.toString());
        client.post(mContext, Config.getImWorkUrl(), params, new TalnodexHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
            	 // An empty body delivers nothing. A body of "[]" parses to an empty, non-null
            	 // list, so it is delivered as HANDLER_LOAD_MORE with no entries.
            	 if(!"".equals(response)){
                     List<IMWorkInfo> imWorkInfos = analyticalMessageInfo(response);
                     Message message = new Message();
                     message.what = imWorkInfos == null ? HANDLER_FIAL : HANDLER_LOAD_MORE;
                     message.obj = imWorkInfos;
                     if(mHandlerListener != null)
                         mHandlerListener.onHandlerListener(message);
                 }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
                Message message = new Message();
                message.what = HANDLER_FIAL;
                if(mHandlerListener != null)
                    mHandlerListener.onHandlerListener(message);
            }
        });
    }
    /**
     * 获取评论
     * @param list
     */
    public void getComment(List<IMWorkInfo> list){
    	 // Asks for comment data for each given entry by its circleId and updateon. An empty list
    	 // still posts an empty array.
    	 JSONObject jsonObject = new JSONObject();
    	 JSONArray array = new JSONArray();
    	 try {
    		 jsonObject.put("loginId",PersistentSharedConfig.AccountInfo.getImLoginId());//IM登录账户
    		 jsonObject.put("entCode", PersistentSharedConfig.AccountInfo.getEntCode());//公司code
    		 for (int i=0 ;i<list.size();i++){
    			 JSONObject jsonObject2 = new JSONObject();
    			 jsonObject2.put("updateon", list.get(i).getUpdateon()) ;
    			 jsonObject2.put("circleId", list.get(i).getId()) ;
    			 // Each element goes into the array as a JSON string, not as a nested object.
    			 array.put(jsonObject2.toString());
    		 }
    		 jsonObject.put("jsonArray", array);
    	 } catch (JSONException e) {
    		 e.printStackTrace();
    	 }
    	 
    	 
    	 AsyncHttpClient client = SOSApplication.getGlobalHttpClient();
         RequestParams params = new RequestParams();
         params.put(GET_MESSAGE, jsonObject.toString());
         client.post(mContext, Config.getImCommentWorkUrl(), params, new TalnodexHttpResponseHandler() {

        	 @Override
        	 public void onSuccess(int statusCode, Header[] headers, String response) {
        		 if(!"".equals(response)){
        			 List<IMWorkInfo> imWorkInfos = analyticalComment(response);
        			 Message message = new Message();
        			 message.what = HANDLER_LOAD_COMMENT;
        			 message.obj = imWorkInfos;
        			 if(mHandlerListener != null)
        				 mHandlerListener.onHandlerListener(message);
        		 }
        	 }

        	 // Failures are dropped, and the listener gets no message.
        	 @Override
        	 public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
        	 }
         });
    }
    
    
    
    /**
     * 获取数据库里的数据
     */
    public void getWorkInfoFromDb(final String userId){
    	// The flag is restored from the preference on the calling thread, before the background
    	// query starts.
    	isLocalMore = SharedPreferenceTools.getInstance(activity).getBoolean("share_workcircle_localmore");
    	// The query, the listener call and the getComment request triggered inside
    	// getWorkInfoFromDbForAll all run on this new thread.
    	new Thread(){
    		public void run() {
    			List<IMWorkInfo> workInfoFromDbForAll = getWorkInfoFromDbForAll(String.valueOf(SIZE_PAGE),userId);
    			Message message = new Message();
    			message.what = HANDLER_REFRESH_DB;
    			message.obj = workInfoFromDbForAll;
    			if(mHandlerListener != null)
    				mHandlerListener.onHandlerListener(message);
    		};
    	}.start();
    	
    }
    
    /**
     * Upload results are ignored, so a failed upload leaves the locally written row and comment in
     * place.
     */
    @Override
    public void onRequestSaved(int result, String function, String info) {
    	
    }
    
    /**
     * Returns up to 10 rows with createon strictly below time, newest first. When userId is
     * non-null it also requires login_id to match. It returns an empty list when nothing
     * qualifies.
     */
    public List<IMWorkInfo> getWorkInfoFromDbForTime(String time,String userId){
        List<IMWorkInfo> list = new ArrayList<IMWorkInfo>();
        Cursor cursor = null;
        String selection ;
        String[] selectionArgs ;
        if(userId == null){
        	selection = "createon < ?";
        	selectionArgs = new String[]{time};
        }else{
        	selection = "createon < ? and login_id = ?";
        	selectionArgs = new String[]{time,userId};
        }
        
        cursor = mDbOperator.query("work_info", null, selection, selectionArgs, null, null, "createon desc",String.valueOf(SIZE_PAGE));
        while(cursor.moveToNext()) {
            IMWorkInfo mIMWorkInfo = setVO(cursor);
            list.add(mIMWorkInfo);
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }
    /**
     * 根据id从数据库获取
     * @param id
     * @return
     */
    public IMWorkInfo getWorkInfoFromDbForId(String id){
    	IMWorkInfo mIMWorkInfo = null;
    	Cursor cursor = null;
    	String selection ;
    	String[] selectionArgs ;
    	selection = "id = ?";
    	selectionArgs = new String[]{id};
    	cursor = mDbOperator.query("work_info", null, selection, selectionArgs, null, null,null);
    	if(cursor.moveToFirst()){
    		mIMWorkInfo = setVO(cursor);
    	}
    	if (cursor != null) {
    		cursor.close();
    	}
    	return mIMWorkInfo;
    }
    
    /**
     * Returns the newest rows, at most size of them, optionally for one login_id. It always calls
     * getComment for those rows, so every caller also starts a comment request.
     */
    public List<IMWorkInfo> getWorkInfoFromDbForAll(String size,String userId){
        List<IMWorkInfo> list = new ArrayList<IMWorkInfo>();
        Cursor cursor = null;
        String selection = null;
        String[] selectionArgs = null;
        if(userId != null){
        	selection ="login_id = ?";
        	selectionArgs = new String[]{userId};
        }
        cursor = mDbOperator.query("work_info", null, selection,selectionArgs, null, null, "createon desc",size);
        while(cursor.moveToNext()) {
            IMWorkInfo mIMWorkInfo = setVO(cursor);
            list.add(mIMWorkInfo);
        }
        if (cursor != null) {
            cursor.close();
        }
        getComment(list);
        return list;
    }
    
    /**
     * Maps one cursor row to an IMWorkInfo. Null text columns become "". createon, updateon and
     * content_type go through parseLong and parseInt, so a null or non-numeric value throws
     * NumberFormatException.
     */
    private IMWorkInfo setVO(Cursor cursor){
        IMWorkInfo  imWorkInfo = new IMWorkInfo(activity);
        String id = cursor.getString(cursor.getColumnIndex("id"));
        String images = cursor.getString(cursor.getColumnIndex("images"));
        String innerMessage = cursor.getString(cursor.getColumnIndex("innerMessage"));
        String login_id = cursor.getString(cursor.getColumnIndex("login_id"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        imWorkInfo.setId(id == null?"":id);
        imWorkInfo.setCreateon(Long.parseLong(cursor.getString(cursor.getColumnIndex("createon"))));
        imWorkInfo.setUpdateon(Long.parseLong(cursor.getString(cursor.getColumnIndex("updateon"))));
        imWorkInfo.setContentType(Integer.parseInt(cursor.getString(cursor.getColumnIndex("content_type"))));
        imWorkInfo.setImagesStr(images == null?"":images);
        imWorkInfo.setInnerMessageStr(innerMessage == null?"":innerMessage);
        imWorkInfo.setUserId(login_id == null?"":login_id);
        imWorkInfo.setType(type == null?"":type);
        
        String message = cursor.getString(cursor.getColumnIndex("text"));
        
        // Nickname and icon are filled only when the friend lookup finds the poster.
        IMFriend userInfo = getUserInfo(imWorkInfo.getUserId());
        if( null != userInfo ){
        	imWorkInfo.setNickname(userInfo.getName());
        	imWorkInfo.setIconPath(ImageUrlHelper.getImageUrl(userInfo.getHeadUrl()));
        } 
        // For types "0" and "7" the "text" column becomes the message. For every other type it
        // becomes the card text.
        if("7".equals(imWorkInfo.getType()) ||"0".equals(imWorkInfo.getType())){
        	imWorkInfo.setMessage(message);
        }else{
        	imWorkInfo.setCardText(message);
        }
        
        return imWorkInfo;
    }
    
    
    public IMFriend getUserInfo(String code){
    	// The new IMFriend is replaced by the DAO result, which may be null. setVO checks for
    	// that.
    	IMFriend imFriend = new IMFriend();
    	IMFriend.IMFriendDao imFriendDao = new IMFriend.IMFriendDao(mContext);
    	imFriend = imFriendDao.getFriendByLoginId(code);
    	return imFriend;
    }
    
    
    
    /**
     * An empty body gives null. Each element's "circleId" and "data" default to "" when absent and
     * are saved with saveCommentDb. On a parse error the entries read so far are kept and
     * returned.
     */
    private List<IMWorkInfo> analyticalComment(String json){
    	List<IMWorkInfo> list = new ArrayList<IMWorkInfo>();
    	if("".equals(json)){
    		list = null;
    	}else{
    		try {
    			JSONArray jsonArray = new JSONArray(json);
    			for(int i =0;i<jsonArray.length();i++){
    				JSONObject jsonObject = jsonArray.getJSONObject(i);
    				String circleId = "";
    				String data  = "";
    				if(jsonObject.has("circleId")){
    					circleId = jsonObject.getString("circleId") ;
    				}
    				if(jsonObject.has("data")){
    					data = jsonObject.getString("data");
    				}
    				
    				IMWorkInfo imWorkInfo = new IMWorkInfo(activity);
    				imWorkInfo.setInnerMessageStr(data);
    				imWorkInfo.setId(circleId);
    				imWorkInfo.saveCommentDb();
    				
    				list.add(imWorkInfo);
    			}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    	return list;
    }
    
    /**
     * 解析返回的信息
     */
    private List<IMWorkInfo> analyticalMessageInfo(String json){
        // An empty body or a parse error gives null; otherwise every parsed entry is saved locally
        // before it is returned. Entries read before a parse error stay saved. An entry that
        // already existed locally means older rows are present, so local paging is turned on and
        // persisted.
        List<IMWorkInfo> list = null;
        if("".equals(json)){
        }else{
            list = new ArrayList<IMWorkInfo>();
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    IMWorkInfo mIMWorkInfo = new IMWorkInfo(activity);
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    mIMWorkInfo.analyticalMessageInfo(jsonObject);
                    mIMWorkInfo.saveOrUpdateDb();
                    list.add(mIMWorkInfo);
                    if(mIMWorkInfo.isExist()){
                        isLocalMore = true;
                        SharedPreferenceTools.getInstance(activity).setBoolean("share_workcircle_localmore", true);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
                list = null;
            }
        }
        return list;
    }
    
}
