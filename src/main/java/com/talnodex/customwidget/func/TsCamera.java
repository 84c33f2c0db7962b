/*
 * Shows a form field that collects photos in a grid, in an editable mode built by add and a
 * read-only mode built by detailAdd. Both modes fill mDataList with PicInfo entries, where state 1
 * marks a real photo and state 0 marks the trailing tile that opens the camera, and a PhotoAdapter
 * renders that list. In edit mode, addPicture, deletePicture and setValue change the list, and
 * each then calls checkState, which keeps at most one trailing placeholder and resizes the grid.
 * getValue and getInfoValue write the photo file names back into the XML element as a
 * semicolon-joined string. uploadImage first stores a header row and then one row per photo
 * through InfoDataManager, and only after that starts ImageUploader.
 */
package com.talnodex.customwidget.func;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.adapter.PhotoAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.camera.ImagePagerActivity;
import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.convertible.CarameCallBack;
import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.dao.PicInfo;
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.userdefined.photomessage.ImageUploader;
import com.talnodex.userdefined.photomessage.InfoDataManager;
import com.talnodex.util.CardDetailView;
import com.talnodex.util.DateTool;
import com.talnodex.util.Tools;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class TsCamera extends AbstractWidget implements AdapterView.OnItemClickListener
{
    /**
     * Activity kept by detailAdd, so onItemClick can open the image viewer itself when the
     * activity does not implement CarameCallBack.
     */
    private Activity act;
    
    /**
     * Row id returned by InfoDataManager.insertData in insertImgData, and later read by
     * insertImgDlData and ImageUploader to link the photo rows to that header.
     */
    private long id;
    
    public void setVisibility(boolean visibility)
    {
        this.visibility = visibility;
    }
    
    public long getId()
    {
        return id;
    }
    
    public void setId(long id)
    {
        this.id = id;
    }
    
    private int m_selpic = 0;
    
    private PhotoAdapter mAdapter;
    
    private List<PicInfo> mDataList;
    
    private GridView mGridView;
    
    private int mIndex;
    
    /**
     * Maximum number of grid entries, placeholder included; the "limit" key in the element's JSON
     * can replace the default of 5.
     */
    private int mLimit = 5;
    
    /**
     * Callback activity that starts the camera or the viewer; it also serves as the context for
     * dip2px and for the database managers.
     */
    private CarameCallBack m_act;
    
    private String m_text = "";
    
    /**
     * When false, add still builds the grid but never attaches it to the parent layout.
     */
    private boolean visibility = true;
    
    /**
     * Height of one grid row in dp; Tools.dip2px converts it to pixels before it is multiplied by
     * the row count.
     */
    private final int HEIGHT_BASE_GRIDVIEW = 80;
    
    public TsCamera(Element item)
    {
        super(item);
    }
    
    @Override
    public void add(Activity act, LinearLayout layout)
    {
        LinearLayout ctrl = 
        		(LinearLayout)View.inflate(act, R.layout.tsctrl_tscamera, null);
        // The hosting activity must implement CarameCallBack, because this cast runs without a
        // type check, unlike the one in detailAdd.
        m_act = (CarameCallBack)act;
        TextView tv = (TextView)ctrl.findViewById(R.id.tv_photo_info);
        mGridView = (GridView)ctrl.findViewById(R.id.grid_photo);
        
        // The "value" attribute holds JSON with the label text and an optional limit; if parsing
        // fails, the label stays empty and the limit stays at 5.
        String value = m_item.attributeValue("value");
        try
        {
            JSONObject json = new JSONObject(value);
            m_text = json.getString("text");
            if (!json.isNull("limit"))
            {
                mLimit = json.getInt("limit");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        tv.setText(m_text);
        mDataList = new ArrayList<PicInfo>();
        // Seeds the list with a single empty placeholder in state 0, so a new form shows only the
        // tile that opens the camera.
        PicInfo photo = new PicInfo();
        photo.setPath("");
        photo.setState(0);
        mDataList.add(photo);
        mAdapter = new PhotoAdapter(m_act, mDataList);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setSelector(new ColorDrawable(0));
        if (visibility)
        {
            layout.addView(ctrl);
        }
    }
    
    public Element getDefaultValue()
    {
        changeOriginal(m_item);
        return m_item;
    }
    
    @Override
    public void detailAdd(Activity act, LinearLayout layout)
    {
        LinearLayout ctrl = 
        		(LinearLayout)View.inflate(act, R.layout.detail_tscamera, null);
        
        // In read-only mode the activity may or may not implement CarameCallBack; if it does not,
        // m_act is left as it was and onItemClick falls back to imageBrower.
        this.act = act;
        if (act instanceof CarameCallBack)
        {
            m_act = (CarameCallBack)act;
        }
        else
        {
            this.act = act;
        }
        
        isDetail = true;
        
        TextView tv = (TextView)ctrl.findViewById(R.id.tscamera_textview);
        mGridView = (GridView)ctrl.findViewById(R.id.grid_photo);
        
        String[] images = null;
        String text = "";
        
        // When the element came from getInfoValue, which adds an infoValue attribute, the photo
        // names are taken from "value"; otherwise they come from the "text" attribute and are
        // rewritten using the current user's entPicPath.
        if (m_item.attribute("infoValue") != null)
        {
            text = m_item.attributeValue("value");
            
            if (!TextUtils.isEmpty(text))
            {
            	images = text.split(";");
            }
            else
            {
                images = null;
            }
        }
        else if (m_item.attribute("text") != null)
        {
            text = m_item.attributeValue("text");
            
            if (!TextUtils.isEmpty(text))
            {
            	images = text.split(";");
            }
            else
            {
                images = null;
            }
            
            UserInfo.UserInfoDao dao = new UserInfo.UserInfoDaoImpl(act.getApplicationContext());
            
            UserInfo info =
                dao.getUserInfoByAccount(PersistentSharedConfig.getUserId(act.getApplicationContext()));
            
            if (info != null)
            {
                String entPicPath = info.getEntPicPath();
                
                if (images != null && images.length > 1)
                {
                    for (int i = 0; i < images.length; i++)
                    {
                        images[i] = CardDetailView.transformationPhotoPath(entPicPath, images[i]);
                    }
                    
                }
                else if(images != null && images.length == 1)
                {
                    images[0] = CardDetailView.transformationPhotoPath(entPicPath, images[0]);
                }
            }
            
        }
        
        ArrayList<String> path = new ArrayList<String>();
        mDataList = new ArrayList<PicInfo>();
        
        if (images != null && images.length > 1)
        {
            for (String image : images)
            {
                path.add(image);
                PicInfo photo = new PicInfo();
                
                if (image.contains("/"))
                {
                    photo.setPath(Config.getPhotoUrl() + image);
                }
                else
                {
                    photo.setPath("file://" + pathImg + image);
                }
                
                photo.setState(1);
                mDataList.add(photo);
            }
        }
        else if (images != null && images.length == 1)
        {
            
            path.add(images[0]);
            PicInfo photo = new PicInfo();
            if (images[0].contains("/"))
            {
                photo.setPath(Config.getPhotoUrl() + images[0]);
            }
            else
            {
                photo.setPath("file://" + pathImg + images[0]);
            }
            
            photo.setState(1);
            mDataList.add(photo);
        }
        else
        {
            // With no photos, the grid is hidden and only the label stays visible.
            mGridView.setVisibility(View.GONE);
        }
        
        // The label comes from the "original" JSON here, not from "value", because in this mode
        // "value" holds the photo list.
        String value = m_item.attributeValue("original");
        try
        {
            JSONObject json = new JSONObject(value);
            m_text = json.getString("text");
            if (!json.isNull("limit"))
            {
                mLimit = json.getInt("limit");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        tv.setText(m_text);
        
        int numRow;
        
        // The row count is the ceiling of size / 4, assuming four columns; for example, 5 photos
        // give 5 / 4 + 1 = 2 rows, so the height is 2 × dip2px(80).
        if (mDataList.size() % 4 == 0)
        {
            numRow = mDataList.size() / 4;
        }
        else
        {
            numRow = mDataList.size() / 4 + 1;
        }
        
        int height = numRow * (Tools.dip2px(act, HEIGHT_BASE_GRIDVIEW));
        mGridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            height));
        
        mAdapter = new PhotoAdapter(SOSApplication.getAppContext(), mDataList);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setSelector(new ColorDrawable(0));
        layout.addView(ctrl);
    }
    
    public void updateValue()
    {
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * 为GridView添加图片，注意，一次只能添加一张
     * 
     * @param picfile
     */
    public void addPicture(String picfile)
    {
        mDataList.get(mDataList.size() - 1).setPath(picfile);
        mDataList.get(mDataList.size() - 1).setState(1);
        checkState();
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * 根据文件名对GridView进行图片删除，可批量删除,同时删除多张
     * 
     * @param picfile
     */
    public void deletePicture(String[] picfile)
    {
        if (picfile != null && (picfile == null || picfile.length != 0))
        {
            for (int i = mDataList.size() - 1; i >= 0; i--)
            {
                PicInfo data = mDataList.get(i);
                for (int j = 0; j < picfile.length; j++)
                {
                    if (picfile[j].equals("file:///" + data.getPath()))
                    {
                        mDataList.remove(data);
                    }
                }
            }
            
            checkState();
            mAdapter.notifyDataSetChanged();
        }
        
    }
    
    /**
     * 取图片文件名，以分号拼接后写入value属性
     * 
     * @return
     */
    @Override
    public Element getValue()
    {
        String rs = "";
        
        for (int i = 0; mDataList != null && i < mDataList.size(); i++)
        {
            PicInfo data = mDataList.get(i);
            if (data.getState() == 1)
            {
                String str = data.getPath();
                str = str.substring(str.lastIndexOf("/") + 1, str.length());
                rs = rs + str + ";";
            }
        }
        
        if (rs.length() > 0)
        {
            rs = rs.substring(0, rs.length() - 1);
        }
        m_item.setAttributeValue("value", rs);
        
        return m_item;
    }
    
    /**
     * Creates the header row for a photo batch and stores its id, so insertImgDlData must not run
     * before this method.
     */
    public void insertImgData(String code)
    {
        ContentValues data = new ContentValues();
        
        data.put("code", code);
        data.put("name", "业务数据拍照");
        data.put("renderTime", DateTool.showTime().toString());
        data.put("off_line_identification", "-1");
        
        setId(new InfoDataManager(m_act.getApplicationContext()).insertData(data));
        
    }
    
    /**
     * Adds one photo row, linked to the header through getId(), so insertImgData must already have
     * run.
     */
    public void insertImgDlData(String filepath, String filename)
    {
        
        ContentValues cv = new ContentValues();
        
        cv.put("description", "动态数据图片");
        cv.put("category", "");
        cv.put("categoryName", "");
        cv.put("picPath", filepath);
        cv.put("picName", filename);
        cv.put("photo_msg_id", getId());
        new InfoDataManager(m_act.getApplicationContext()).insertDlData(cv);
    }
    
    @Override
    public String getShowInfo()
    {
        
        return "";
    }
    
    @Override
    public String getErrorInfo()
    {
        return m_errorinfo;
    }
    
    @Override
    public String getCalcValue(String code)
    {
        // Returns an empty string for this widget's own column code, and null for any other code.
        if (code.equals(metadata_column_code))
        {
            return "";
        }
        return null;
    }
    
    @Override
    public void clearWidgetValue()
    {
        if (mGridView != null && mAdapter != null)
        {
            // Empties the whole list, placeholder included, and does not call checkState, so no
            // camera tile remains afterwards.
            mDataList.clear();
            mAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public String check(Context context)
    {
        String str = null;
        
        // Validation is JSON in which the presence of a non-null "notnull" key makes the field
        // required. The method returns null when there is nothing to report or when the JSON fails
        // to parse.
        String validation = m_item.attributeValue("validation");
        if (validation == null || "".equals(validation))
        {
            return str;
        }
        
        try
        {
            JSONObject json = new JSONObject(validation);
            boolean required = !json.isNull("notnull");
            
            if (required)
            {
                if (isNull())
                {
                    str = m_text + " 不允许为空";
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return str;
    }
    
    @Override
    public String getDetailItem(Context context)
    {
        
        return "";
    }
    
    /**
     * 在编辑页面更新图片的状态到GridView里
     */
    @Override
    public void setValue()
    {
        String value = m_item.attributeValue("original");
        String[] images = null;
        if (!TextUtils.isEmpty(value))
        {
            images = value.split(";");
        }
        else
        {
        	images = null;
        }
        
        if (images != null)
        {
            mDataList.clear();
            // With several names, empty segments such as one left by a trailing ";" are skipped; a
            // single name is used as it is.
            if (images.length > 1)
            {
                for (String image : images)
                {
                    if (!"".equals(image))
                    {
                        String fname = Environment.getExternalStorageDirectory() + "/talnodex/pictmp/" + image;
                        PicInfo info = new PicInfo();
                        info.setPath(fname);
                        info.setState(1);
                        mDataList.add(info);
                    }
                }
            }
            else
            {
                PicInfo info = new PicInfo();
                info.setPath(Environment.getExternalStorageDirectory() + "/talnodex/pictmp/" + images[0]);
                info.setState(1);
                mDataList.add(info);
            }
        }
        checkState();
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * 上传图片
     * 
     * @param code
     */
    public void uploadImage(String code)
    {
        
        // Looks for at least one state-1 entry, so a list holding only the placeholder creates no
        // database rows and starts no upload.
        boolean isEmpty = true;
        /**
         * 动态数据图片不为空
         */
        for (int i = 0; mDataList != null && i < mDataList.size(); i++)
        {
            PicInfo data = mDataList.get(i);
            if (data.getState() == 1)
            {
                isEmpty = false;
            }
        }
        
        if (mDataList != null && mDataList.size() > 0 && !isEmpty)
        {
            // The order matters: the header insert sets the id that every photo row and the
            // ImageUploader then use.
            insertImgData(code);
            /**
             * 遍历，上传所有的图片
             */
            for (int i = 0; i < mDataList.size(); i++)
            {
                PicInfo data = mDataList.get(i);
                if (data.getState() == 1)
                {
                    String filepath = data.getPath();
                    String picName = filepath.substring(filepath.lastIndexOf("/") + 1, filepath.length());
                    insertImgDlData(filepath, picName);
                }
                
            }
            new ImageUploader(m_act.getApplicationContext(), getId(), "业务拍照信息").upload();
        }
    }
    
    @Override
    public Element getInfoValue()
    {
        // Works on a copy, so m_item itself keeps its attributes. The copy receives the same
        // joined names as getValue, plus an infoValue attribute that later sends detailAdd down
        // its "value" branch.
        Element ele = m_item.createCopy();
        changeOriginal(ele);
        
        String rs = "";
        
        for (int i = 0; mDataList != null && i < mDataList.size(); i++)
        {
            PicInfo data = mDataList.get(i);
            if (data.getState() == 1)
            {
                String str = data.getPath();
                str = str.substring(str.lastIndexOf("/") + 1, str.length());
                rs = rs + str + ";";
            }
        }
        
        if (rs.length() > 0)
        {
            rs = rs.substring(0, rs.length() - 1);
        }
        ele.setAttributeValue("value", rs);
        ele.addAttribute("infoValue", rs);
        return ele;
    }
    
    @Override
    public void setValue(String value)
    {
    }
    
    @Override
    public boolean isNull()
    {
        // Reports empty when the list is null or empty, or when its first entry is the
        // placeholder; because the placeholder is always kept last, a state-0 first entry means no
        // photo was added.
        return !(mDataList != null && mDataList.size() > 0 && mDataList.get(0).getState() != 0);
    }
    
    @SuppressLint("NewApi")
    private void checkState()
    {
        // At the limit, every entry is forced to state 1 and the method returns without adding a
        // placeholder or resizing. For example, with a limit of 5, filling the placeholder in
        // [1,1,1,1,0] gives five photos, so no camera tile follows.
        if (mDataList.size() >= mLimit)
        {
            for (int i = 0; i < mDataList.size(); i++)
            {
                mDataList.get(i).setState(1);
            }
            return;
        }
        
        // A new placeholder is appended only if no entry is already in state 0, so the list never
        // ends up with two camera tiles.
        boolean isOPen = true;
        for (int i = 0; i < mDataList.size(); i++)
        {
            if (mDataList.get(i).getState() == 0)
            {
                isOPen = false;
            }
        }
        
        if (isOPen)
        {
            PicInfo photo = new PicInfo();
            photo.setPath("");
            photo.setState(0);
            mDataList.add(photo);
        }
        
        // The row count here uses the grid's actual column count, rounded up; for example, 6
        // entries in 4 columns give 2 rows.
        int numColumns = mGridView.getNumColumns();
        int numRow;
        
        if (mDataList.size() % numColumns == 0)
        {
            numRow = mDataList.size() / numColumns;
        }
        else
        {
            numRow = mDataList.size() / numColumns + 1;
        }
        
        int height = numRow * (Tools.dip2px(m_act, HEIGHT_BASE_GRIDVIEW));
        mGridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        		height));
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (mDataList != null && mDataList.size() > position)
        {
            mIndex = position;
            PicInfo data = mDataList.get(position);
            // Tapping the placeholder asks the callback activity to open the camera for this
            // widget; tapping a photo opens the viewer on every photo.
            if (data.getState() == 0 && m_act != null)
            {
                m_act.startCamera(this);
            }
            else 
            {
            	if (data.getState() == 1)
            	{
            	    List<String> list = new ArrayList<String>();
            	    
            	    for (int i = 0; mDataList != null && i < mDataList.size(); i++)
            	    {
            	        if (mDataList.get(i).getState() == 1)
            	        {
            	        	if (!isDetail)
            	        	{
            	        		list.add("file:///" + mDataList.get(i).getPath());
            	        	}
            	        	else
            	        	{
            	        		list.add(mDataList.get(i).getPath());
            	        	}
            	        }
            	    }
            	    
            	    String[] str = new String[list.size()];
            	    
            	    for (int i = 0; list != null && i < list.size(); i++)
            	    {
            	        str[i] = list.get(i);
            	    }
            	    
            	    if (m_act != null)
            	    {
            	        // The grid position is passed on as the viewer index. This works because
            	        // the placeholder, the only entry that is not a photo, always sits at the
            	        // end of the list.
            	        m_act.startCameraDetail(this, str, position);
            	    }
            	    else
            	    {
            	        imageBrower(act, position, str);
            	    }
            	}
            	
            	
            }
        }
        
    }
    
    /**
     * 显示大图
     * 
     * @param position
     * @param urls
     */
    public void imageBrower(Activity act, int position, String[] urls)
    {
        Intent intent = new Intent(act, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        intent.putExtra("isDelete", false);
        
        act.startActivity(intent);
    }
    
    private boolean isDetail = false;
	/**
	 * Local folder on external storage holding photo files; detailAdd prepends it to bare file
	 * names.
	 */
	private final String pathImg = Environment.getExternalStorageDirectory() + "/talnodex/pictmp/";
    
}
