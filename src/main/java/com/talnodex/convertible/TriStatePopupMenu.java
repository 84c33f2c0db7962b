/*
 * Shows a prebuilt popup with left, middle and delete buttons above an anchor, switching which
 * button groups are visible by a numeric state and by AppConfig.isFullMode. The views and the
 * PopupWindow are created once in the constructor and reused by every show call. show records the
 * position and picks the layouts. Some paths only change visibility and return before anything is
 * shown; the rest measure the content, place it and set the arrow indicator. Button taps report
 * the stored position to the SwitchMenuListener and dismiss the window.
 */
package com.talnodex.convertible;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.AppConfig;
import com.talnodex.sales.R;

public class TriStatePopupMenu
{
	private View contentView;
	private PopupWindow popupWindow;

	/**
	 * Set by each show call and reported unchanged by every button callback.
	 */
	int position;
	private int contentWidth;
	private int contentHeight;
	private int currentState = 0;
	SwitchMenuListener listener;

	private int screenHeight;  // 屏幕高度
	private int screenWidth;   // 屏幕宽度

	LinearLayout middleLayout;
	LinearLayout fullLayout;
	LinearLayout deleteLayout;

	ImageView leftState;
	ImageView midState;
	Button    leftButton;
	Button    midButton;

	private ImageView rightState;
	private Button    deleteButton;

	/**
	 * The screen width read here decides left or right alignment in show; the window starts with
	 * the left indicator visible.
	 */
	public TriStatePopupMenu(WindowManager wm,LayoutInflater inflater,int layoutId)
	{
		screenHeight = wm.getDefaultDisplay().getHeight();
		screenWidth = wm.getDefaultDisplay().getWidth();

		initViews(inflater,layoutId);
		this.currentState = 0;
		this.updateStates(currentState);
	}

	public void setListener(SwitchMenuListener l)
	{
		this.listener = l;
	}

	public void show(View anchor, int index, int state)
	{
		this.position = index;

		int anchorW = anchor.getWidth();
		int anchorH = anchor.getHeight();

		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		int anchorX = location[0];
		int anchorY = location[1];

		// States not handled here, such as 0 or 7, leave the layouts as the previous call set them
		// and still show the window, without changing the indicator.
		switch (state)
		{
			// Outside full mode, state 1 shows the full and middle groups, hides the delete group,
			// and falls through to placement.
			case 1:
			{
				if (AppConfig.isFullMode())
				{
					deleteLayout.setVisibility(View.VISIBLE);
					fullLayout.setVisibility(View.GONE);
					// In full mode this call only switches to the delete group and returns, so the
					// window is not displayed by it.
					return;
				}
				else
				{
					fullLayout.setVisibility(View.VISIBLE);
					deleteLayout.setVisibility(View.GONE);
					middleLayout.setVisibility(View.VISIBLE);
				}
				break;
			}
			// States 2 to 5 only switch to the delete group and return without displaying the
			// window.
			case 2:
			case 3:
			case 4:
			case 5:
			{
				deleteLayout.setVisibility(View.VISIBLE);
				fullLayout.setVisibility(View.GONE);
				return;
			}
			// Outside full mode, state 6 hides the full and middle groups, shows the delete group,
			// and is then placed and shown.
			case 6:
			{
				if (AppConfig.isFullMode())
				{
					deleteLayout.setVisibility(View.VISIBLE);
					fullLayout.setVisibility(View.GONE);
					return;
				}
				else
				{
					fullLayout.setVisibility(View.GONE);
					deleteLayout.setVisibility(View.VISIBLE);
					middleLayout.setVisibility(View.GONE);
				}
				break;
			}
		}

		// Measured again on each show because the visible groups change the content size.
		contentView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		contentWidth = contentView.getMeasuredWidth();
		contentHeight = contentView.getMeasuredHeight();
		int yOffset = 0;
		// The popup sits above the anchor, overlapping it by 2 px, but not higher than the status
		// bar. For example, anchorY 500 and content 100 give 402.
		if (anchorY - contentHeight < AppConfig.statusBarHeight)
		{
			yOffset = AppConfig.statusBarHeight;
		}
		else
		{
			yOffset = anchorY - contentHeight + 2;
		}
		int arrowState = 0;

		// A wider anchor centres the popup; for example, anchorW 300, content 200 and anchorX 50
		// give x 100. A narrower anchor left-aligns in the left half and right-aligns otherwise;
		// for example, anchorX 600, anchorW 100 and content 300 give 400. Equal widths align the
		// popup with the anchor, as centring then gives x anchorX.
		if(anchorW >= contentWidth)
		{
			// A non-null window fails this negated test, so VdsAgent.showAtLocation displays it at
			// that top-left position.
			if(!(popupWindow instanceof PopupWindow)) {
				popupWindow.showAtLocation(anchor, 0, (anchorW - contentWidth)/2 + anchorX, yOffset);
			}else{
				PopupWindow $pop = popupWindow;
				VdsAgent.showAtLocation($pop, anchor, 0, (anchorW - contentWidth)/2 + anchorX, yOffset);
			}
			arrowState = 1;
		}
		else
		{
			// The anchor's left edge decides the side: an anchor starting left of screen centre is
			// left-aligned with the popup, otherwise right edges line up.
			if(anchorX < screenWidth/2)
			{
				if(!(popupWindow instanceof PopupWindow)) {
					popupWindow.showAtLocation(anchor, 0, anchorX, yOffset);
				}else{
					PopupWindow $pop = popupWindow;
					VdsAgent.showAtLocation($pop, anchor, 0, anchorX, yOffset);
				}
				arrowState = 0;
			}
			else
			{
				if(!(popupWindow instanceof PopupWindow)) {
					popupWindow.showAtLocation(anchor, 0, anchorX - (contentWidth - anchorW), yOffset);
				}else{
					PopupWindow $pop = popupWindow;
					VdsAgent.showAtLocation($pop, anchor, 0, anchorX - (contentWidth - anchorW), yOffset);
				}
				arrowState = 1;
			}
		}

		// arrowState picks the indicator arrow: 0 for left-aligned placement, 1 for centred or
		// right-aligned.
		if(state == 1)
		{
			updateStates(arrowState);
		}
		else if(state == 6)
		{
			updateStates(0);
		}
	}

	/**
	 * Only 0 and 1 show an indicator, left or middle; any other value hides both.
	 */
	private void updateStates(int state)
	{
		switch (state)
		{
			case 0:{
				leftState.setVisibility(View.VISIBLE);
				midState.setVisibility(View.INVISIBLE);
			}break;
			case 1:{
				leftState.setVisibility(View.INVISIBLE);
				midState.setVisibility(View.VISIBLE);
			}break;
			case 2:{
				leftState.setVisibility(View.INVISIBLE);
				midState.setVisibility(View.INVISIBLE);
			}break;
			default:{
				leftState.setVisibility(View.INVISIBLE);
				midState.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Creates the window once, finds the layout groups, buttons and indicator images by id, and
	 * wires touch and click handlers.
	 */
	private void initViews(LayoutInflater inlf,int layoutId)
	{
		contentView = inlf.inflate(layoutId,null);
		popupWindow = new PopupWindow(contentView,
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
		contentView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		contentWidth = contentView.getMeasuredWidth();
		contentHeight = contentView.getMeasuredHeight();

		middleLayout = (LinearLayout) contentView.findViewById(R.id.ll_popmenu_middle);
		fullLayout = (LinearLayout) contentView.findViewById(R.id.popup_full);
		deleteLayout = (LinearLayout) contentView.findViewById(R.id.popup_delete);

		leftState = (ImageView) contentView.findViewById(R.id.iv_leftstate);
		midState = (ImageView) contentView.findViewById(R.id.iv_midstate);

		leftButton = (Button) contentView.findViewById(R.id.button_left);
		midButton = (Button) contentView.findViewById(R.id.button_mid);

		// Mirrors the button's pressed state onto its indicator: pressed on ACTION_DOWN, released
		// on any other action such as move, up or cancel.
		leftButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					leftState.setPressed(true);
				}
				else {
					leftState.setPressed(false);
				}
				// Returning false leaves the event to the button, so its click handler still runs.
				return false;
			}
		});
		leftButton.setOnClickListener(new OnClickListener()
		{
			@Override
			@Instrumented
			public void onClick(View nouse)
			{
				VdsAgent.onClick(this, nouse);
				// setListener must be called before any tap, as listener is used here without a
				// null check.
				listener.onLeftClick(position);
				dismiss();
			}
		});

		midButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					midState.setPressed(true);
				}else{
					midState.setPressed(false);
				}
				return false;
			}
		});
		midButton.setOnClickListener(new OnClickListener()
		{
			@Override
			@Instrumented
			public void onClick(View nouse)
			{
				VdsAgent.onClick(this, nouse);
				listener.onMidClick(position);
				dismiss();
			}
		});

		rightState = (ImageView) contentView.findViewById(R.id.iv_rightstate_l);
		deleteButton = (Button) contentView.findViewById(R.id.button_delete);
		deleteButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					rightState.setPressed(true);
				}else{
					rightState.setPressed(false);
				}
				return false;
			}
		});
		deleteButton.setOnClickListener(new OnClickListener()
		{
			@Override
			@Instrumented
			public void onClick(View nouse)
			{
				VdsAgent.onClick(this, nouse);
				// The delete button reports through onLeftClick, the same callback as the left
				// button.
				listener.onLeftClick(position);
				dismiss();
			}
		});
	}

	public void dismiss()
	{
		if(popupWindow != null)
		{
			popupWindow.dismiss();
		}
	}

	/**
	 * Both callbacks receive the position from the latest show call.
	 */
	public interface SwitchMenuListener
	{
		public void onLeftClick(int position);
		public void onMidClick(int position);
	}
}
