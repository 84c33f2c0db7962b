/*
 * Shows a small popup menu above a list item, with either a three-button row (left, middle, right)
 * or a single delete button, and forwards taps to a listener supplied by the caller. The
 * constructor inflates the layout, wires every button and reads the screen size. Show then picks
 * which layout section is visible, measures the content and places it above the item, either
 * centred or aligned to one edge. Each button click goes through an internal listener that first
 * dismisses the popup and then calls the external one with the position passed to the latest Show.
 * For type 1 only, an indicator image is chosen to match the placement.
 */
package com.talnodex.convertible;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.talnodex.config.Config;
import com.talnodex.sales.R;

public class MessagePopMenu {

    /**
     * Only read by the constructor; the parameter of the same name in Show shadows it.
     */
    private int type = 0;
    private int mWidth;
    private int mHeight;
    private int screenWidth;
    /**
     * Callbacks receive the list position given to the last Show call; the delete button also
     * reports through onRightClick.
     */
    public interface onMenuClickListener
    {
    	 public void onLeftClick(int position);
         public void onMidClick(int position);
         public void onRightClick(int position);
    }

    /** 左button*/
    Button bt_left;
    /** 中button*/
    Button bt_mid;
    /** 右button*/
    Button bt_right;
    /**
     * Created once in initUIHanlder and reused for every Show.
     */
    private PopupWindow popMenu;
    /** 全部button包含的占位布局*/
    LinearLayout ll_full;
     /** 中间状态占位布局*/
    LinearLayout ll_mid;
    /** 全部背景占位*/
    LinearLayout ll_delete;
    /** 删除背景占位button*/
    private Button bt_delete;
    /** 左image*/
    ImageView iv_left;
      /** 中image*/
    ImageView iv_mid;
    /** 右image*/
    ImageView iv_right;
    /** 删除状态图片*/
    private ImageView iv_delete;
    private View view;
    private int screenHeight;

    /**
     * Set by Show and read by the click listeners, so each click reports the item of the most
     * recent Show.
     */
    int position;
    public MessagePopMenu(WindowManager fatherContext,LayoutInflater inflater,int ID,onMenuClickListener Listener ){
        mListener = Listener;
        // Wraps mListener so every click dismisses the popup first; the null check means the menu
        // still closes when no external listener is set. mListener is read at click time, so a
        // later setListener takes effect without rebuilding this wrapper.
        mLocalListener = new onMenuClickListener()
        {
			@Override
			public void onLeftClick(int position) {
                 popMenu.dismiss();
				if(mListener!=null)
				{
					mListener.onLeftClick(position);
				}
			}

			@Override
			public void onMidClick(int position) {
				popMenu.dismiss();
                if(mListener!=null)
                {
                	mListener.onMidClick(position);
                }
			}

			@Override
			public void onRightClick(int position) {
				popMenu.dismiss();
                if(mListener!=null)
                {
                	mListener.onRightClick(position);
                }
			}
        };

        screenHeight = fatherContext.getDefaultDisplay().getHeight();
        screenWidth = fatherContext.getDefaultDisplay().getWidth();
        // Must run before updateUI, which uses the indicator images this call looks up.
        initUIHanlder(inflater,ID);
        this.type = 0;
        // type is 0 here, so the left indicator starts out visible.
        updateUI(type);
    }
    onMenuClickListener mListener;
    onMenuClickListener mLocalListener;
    public void setListener(onMenuClickListener Listener)
    {
        mListener = Listener;
    }
    /**
     * 显示弹出菜单
     * @param v
     * @param position 当前item view所在的listview的position
     * @param type 要显示的菜单类型
     */
	public  void Show(View v, int position, int type) {
        this.position = position;
		int viewWidth = v.getWidth();
		int viewHeight = v.getHeight();
        //item view在屏幕的坐标
		int windowPos[] = new int[2];
        v.getLocationInWindow(windowPos);
		//左上角的x位置
        final int menuX = windowPos[0];
        final int menuY = windowPos[1];
        //显示在中心
        int state=1;
        // Type 1 shows the full row, or only the delete section when Config.isDemo() is true;
        // types 2 to 5 show only delete; any other value keeps the visibility left by the previous
        // Show.
        switch (type) {
            case 1:
                    if(Config.isDemo()) {
                        ll_delete.setVisibility(View.VISIBLE);
                        ll_full.setVisibility(View.GONE);
                    }else{
                        ll_full.setVisibility(View.VISIBLE);
                        ll_delete.setVisibility(View.GONE);
                        ll_mid.setVisibility(View.VISIBLE);
                    }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                ll_delete.setVisibility(View.VISIBLE);
                ll_full.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // Measured again after the visibility changes so that mWidth and mHeight match the section
        // now shown.
        view.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mWidth = view.getMeasuredWidth();
        mHeight = view.getMeasuredHeight();
        // The menu always sits directly above the item (y = item top − menu height). If the item
        // is at least as wide as the menu, the menu is centred: item x 0, width 600 and menu width
        // 300 give x = 150.
        if(viewWidth>=mWidth)
        {
            state=1;
            popMenu.showAtLocation(v, Gravity.NO_GRAVITY, menuX + (viewWidth - mWidth) / 2, menuY - mHeight);
        }
        else if(viewWidth<mWidth)
        {
           // A menu wider than the item is left-aligned when the item starts in the left half of
           // the screen, and right-aligned otherwise.
           if(menuX<screenWidth/2)
           {
               state=0;
               popMenu.showAtLocation(v, Gravity.NO_GRAVITY, menuX, menuY- mHeight);
           }
           else
           {
               state=2;
               // Right edges line up: item x 800, width 200 and menu width 300 give x = 700, so
               // the menu ends at 1000 like the item.
               popMenu.showAtLocation(v, Gravity.NO_GRAVITY, menuX-(mWidth - viewWidth), menuY- mHeight);
           }
        }

        // For other types the indicator keeps the state from the previous call or from the
        // constructor.
        if(type==1){
            updateUI(state);
        }
	}
	private void updateUI(int state)
	{
		// States 0, 1 and 2 each leave exactly one indicator image visible; any other value hides
		// all three.
		switch (state)
		{
		   case 0:
			  iv_left.setVisibility(View.VISIBLE);
			  iv_mid.setVisibility(View.INVISIBLE);
			  iv_right.setVisibility(View.INVISIBLE);
			   break;
		   case 1:
		      iv_left.setVisibility(View.INVISIBLE);
		      iv_mid.setVisibility(View.VISIBLE);
		      iv_right.setVisibility(View.INVISIBLE);
			   break;
		   case 2:
		      iv_left.setVisibility(View.INVISIBLE);
		      iv_mid.setVisibility(View.INVISIBLE);
		      iv_right.setVisibility(View.VISIBLE);
			   break;
		   default:
		      iv_left.setVisibility(View.INVISIBLE);
		      iv_mid.setVisibility(View.INVISIBLE);
		      iv_right.setVisibility(View.INVISIBLE);
			   break;
		}
	   
	}
    private void initUIHanlder(LayoutInflater inflater,int ID)
    {
    	 view =   inflater.inflate(ID,null);
    	 popMenu = new PopupWindow(view,LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         // A background drawable together with setOutsideTouchable lets touches outside the popup
         // dismiss it.
         popMenu.setBackgroundDrawable(new ColorDrawable(0x00000000));
         popMenu.setOutsideTouchable(true);
         view.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         mWidth = view.getMeasuredWidth();
         mHeight = view.getMeasuredHeight();
         ll_mid= (LinearLayout) view.findViewById(R.id.ll_popmenu_middle);
         ll_full= (LinearLayout) view.findViewById(R.id.popup_full);
         ll_delete= (LinearLayout) view.findViewById(R.id.popup_delete);
         iv_left= (ImageView) view.findViewById(R.id.iv_leftstate);
         iv_mid= (ImageView) view.findViewById(R.id.iv_midstate);
         iv_right= (ImageView) view.findViewById(R.id.iv_rightstate);
         bt_left= (Button) view.findViewById(R.id.button_left);
         bt_mid= (Button) view.findViewById(R.id.button_mid);
         bt_right= (Button) view.findViewById(R.id.button_right);
         // Mirrors the button's press onto its image; any event other than DOWN, including MOVE,
         // clears it. Returning false leaves the event to the button, so its click listener still
         // fires.
         bt_left.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					iv_left.setPressed(true);
				}
				else
				{
					iv_left.setPressed(false);
				}
				return false;
			}
		});
         bt_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLocalListener.onLeftClick(position);
			}
		});
         bt_mid.setOnTouchListener(new View.OnTouchListener() {
 			@Override
 			public boolean onTouch(View v, MotionEvent event) {
 				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					iv_mid.setPressed(true);
				}
				else
				{
					iv_mid.setPressed(false);
				}
 				return false;
 			}
 		});
          bt_mid.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
        	    mLocalListener.onMidClick(position);
 			}
 		});
          bt_right.setOnTouchListener(new View.OnTouchListener() {
 			@Override
 			public boolean onTouch(View v, MotionEvent event) {
 				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					iv_right.setPressed(true);
				}
				else
				{
					iv_right.setPressed(false);
				}
 				return false;
 			}
 		});
          bt_right.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
        	    mLocalListener.onRightClick(position);
 			}
 		});
          iv_delete=(ImageView) view.findViewById(R.id.iv_rightstate_l);
          bt_delete= (Button) view.findViewById(R.id.button_delete);
          bt_delete.setOnTouchListener(new View.OnTouchListener() {
 			@Override
 			public boolean onTouch(View v, MotionEvent event) {
 				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					iv_delete.setPressed(true);
				}
				else
				{
					iv_delete.setPressed(false);
				}
 				return false;
 			}
 		});
          // The delete button reports through onRightClick, so callers can tell it from the right
          // button only by the type they passed to Show.
          bt_delete.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
        	    mLocalListener.onRightClick(position);
 			}
 		});
    }
     public void dismiss()
     {
    	 if(popMenu!=null)
    		 popMenu.dismiss();
     }


}
