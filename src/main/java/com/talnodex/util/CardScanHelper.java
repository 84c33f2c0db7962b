/*
 * Starts business-card scanning from an activity and routes what comes back. showCardScanDialog
 * offers scan, manual entry or cancel; startCardScan checks the network and launches
 * CameraActivity with request code 800. The caller must forward onActivityResult to
 * handleActivityResult, which for codes 500 and 800 pulls out the vCard text and image path and
 * hands them to handleScanResult. In both the manual and the scan paths, the type argument
 * (TYPE_TS_TAB or TYPE_CONTACT_ADD) picks the target screen. ContactAddActivity is always started
 * for result with code 200 and gets the list position as "pos".
 */
package com.talnodex.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.talnodex.activity.ContactAddActivity;
import com.talnodex.camera.CameraActivity;
import com.talnodex.convertible.DynamicNewCustomerActivity;
import com.talnodex.convertible.TsTabActivity;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.widget.BottomDialog;
import com.scan.sdk.ScanConfig;

public class CardScanHelper
{

    static String supportEmail = "support@mail.example";
    static String apiKey       = "YOUR_API_KEY";
    
    /**
     * The instance initializer sets label, enabled and visible when this single shared instance is
     * built at class load.
     */
    static ScanConfig scanOptions = new ScanConfig()
	{
		{	setLabel("");
			setEnabled(true);
			setVisible(true);
		}
	};
	
	/**
	 * The buttons in dialog_customer_mgr that BottomDialog passes to the click listener; the
	 * switch in showCardScanDialog handles each of these ids.
	 */
	static int[] dialogButtonIds = { R.id.btn_card_scan, R.id.btn_card_hand, R.id.btn_cancel };
    
	/**
	 * Exits with a warning dialog when there is no network; any exception while launching becomes
	 * a toast plus a log line and is not rethrown.
	 */
	public static void startCardScan(Activity activity) {
		
		try {
			if (!AccountUtil.isNetworkAvailable(activity)) {
				showWarning(activity, "网络不可用，请检查设置");
				return;
			}
			
			Intent intent = new Intent(activity, CameraActivity.class);
			// Request code 800 is the one handleActivityResult matches for camera results.
			intent.putExtra("CARD_SCAN", true);
            activity.startActivityForResult(intent, 800);
		} catch (Exception e) {
			DensityUtil.showToast(activity, "扫描异常，请稍候重试");
			Logger.e("CamCard", "recCapture exception, errmsg="+ e.getMessage()); 
		}
	}
	
	/**
	 * Plain mutable ints compared with ==; any other type value ends in the "出现异常" toast (or, on
	 * the camera manual path, does nothing).
	 */
	public static int TYPE_TS_TAB = 0;
	public static int TYPE_CONTACT_ADD = 1;
	
    public static void showCardScanDialog(final Activity activity, final int type, final int position) {
		final BottomDialog dialog = new BottomDialog(activity,
				R.layout.dialog_customer_mgr, dialogButtonIds, R.style.FullDialogStyle);
		dialog.setClickListener(new BottomDialog.DialogClickListener() {
			@Override
			public void onDialogClickListener(View view) {
				
					switch (view.getId()) {
					case R.id.btn_card_scan:// 名片扫描
						UserTrackLogger.recordTitleClick("mpsm");
						CardScanHelper.startCardScan(activity);
						break;
					case R.id.btn_card_hand:// 手动输入
						UserTrackLogger.recordTitleClick("sdsr");
						// The TS tab opens TsTabActivity with btntag "32", not for result; contact
						// add opens ContactAddActivity for result 200 with the caller's position.
						if(type == TYPE_TS_TAB)
						{
							Intent i = new Intent();
				            i.setClass(activity, TsTabActivity.class);
				            i.putExtra("btntag", "32");
				        	activity.startActivity(i);
						}else if(type == CardScanHelper.TYPE_CONTACT_ADD)
						{
							Intent intent = new Intent(activity, ContactAddActivity.class);
							intent.putExtra("pos", position);
							activity.startActivityForResult(intent, 200);
						}else
						{
							DensityUtil.showToast(activity, "出现异常");
						}
						
						break;
					case R.id.btn_cancel:
						UserTrackLogger.recordTitleClick("qx");
						break;
					}
					// Runs after every button, so the dialog closes whichever choice was made.
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				
			}

		});

		activity.getWindowManager().getDefaultDisplay();
		// Wrap-content height, fully opaque, background dimmed by half and pinned to the bottom;
		// setAttributes must follow the edits for them to apply.
		android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.alpha = 1.0f; // 設置透明度
		p.dimAmount = 0.5f; // 設置黑暗度
		dialog.getWindow().setGravity(Gravity.BOTTOM);// 靠近屏幕底部
		dialog.getWindow().setAttributes(p);

		dialog.setCanceledOnTouchOutside(true);
		dialog.setAnimationStyle(R.style.DialogAnimation);// 添加动画
		
		if(!dialog.isShowing()){
			dialog.show();
		}
	}
	
    /**
    * 处理名片扫描的返回结果。
    *
    * @return 请求码为 500 时返回 true。
    */

   public static boolean handleActivityResult(final Activity activity, int requestCode, int resultCode, Intent data,int type ,int position) {
       // Returns true only for request code 500, whether or not recognition succeeded; code 800 is
       // handled but returns false, and 800 with null data does nothing.
       boolean changed = false;
       if (requestCode == 500) {
           changed = true;
           if (resultCode == Activity.RESULT_OK) {
               // 识别成功
               String contactInfo = data.getStringExtra("result_vcf");
               String imgfile = data.getStringExtra("result_trimed_image");
               handleScanResult(activity, contactInfo, imgfile,type,position);
           }
           else {
           	Logger.e("error","error：request_code="+requestCode+", result_code="+resultCode);
               if (data != null) {
               	// 识别失败
               	int errcode = data.getIntExtra("error-code", 200);
               	String errmsg = data.getStringExtra("error-message");
               	Log.e("error","ddebug error "+errcode+","+errmsg);
               	DensityUtil.showToast(activity, errmsg);
               } else {
               	// 识别失败
               	DensityUtil.showToast(activity, "识别出错，请稍候重试");
               }
           }
       } else if (requestCode == 800 && data != null)
      {	   Bundle extras = data.getExtras();
			// HANDLE_INPUT true means the user picked manual entry on the camera screen, so
			// routing matches the dialog's manual button.
			boolean hand = extras.getBoolean("HANDLE_INPUT", false);
			
			if (hand) {
				if(type == CardScanHelper.TYPE_TS_TAB)
				{
					Intent intent = new Intent();
		            intent.setClass(activity, TsTabActivity.class);
		            intent.putExtra("btntag", "32");
		        	activity.startActivity(intent);
				}else if(type == CardScanHelper.TYPE_CONTACT_ADD)
				{
					Intent intent = new Intent(activity, ContactAddActivity.class);
					intent.putExtra("pos", position);
					activity.startActivityForResult(intent, 200);
				}
			} else {
				// Otherwise the camera returns the image path and vCard text under imgfilepath and
				// vcf.
				String imgfilepath = extras.getString("imgfilepath");
				String vcf = extras.getString("vcf");
				handleScanResult(activity, vcf, imgfilepath,type,position);
			}
		}
       return changed;
   }

   /**
    * The TS tab passes the raw vCard text to DynamicNewCustomerActivity; contact add first parses
    * it and forwards the name and result only when the parser reports it valid.
    */
   public static void handleScanResult(final Activity activity, final String contactInfo, final String imgfile,int type ,int position) {
	   if(type == TYPE_TS_TAB)
	   {
          Intent intent = new Intent();
          intent.setClass(activity, DynamicNewCustomerActivity.class);
          intent.putExtra("btntag", "32");
          intent.putExtra("vcf", contactInfo);
          activity.startActivity(intent);
	   }else if(type == TYPE_CONTACT_ADD)
	   {
	       ContactInfoParser parser = new ContactInfoParser(contactInfo);
	       if (parser.isValid()) {
	           Intent intent = new Intent(activity, ContactAddActivity.class);
	           intent.putExtra("pos", position);
	           intent.putExtra("name", parser.getName());
	           intent.putExtra("result", parser.getResult());
	           activity.startActivityForResult(intent, 200);
	       } else {
	           DensityUtil.showToast(activity, "出现异常");
	       }
	   }else
	   {
		   DensityUtil.showToast(activity, "出现异常");
	   }

   }
   
	/**
	 * Shows msg in a DialogHelper message dialog titled "温馨提示".
	 */
	public static void showWarning(Activity activity, String msg) {
		DialogHelper.getInstance(activity).showMessage("温馨提示", msg);
	}
   

}
