/*
 * Builds and shows a horizontal row of text buttons in a PopupWindow above an anchor view. Callers
 * register a handler per label with addItemListener, then call show, which rebuilds the row from
 * the labels it is given and places it centred over the anchor, no higher than the status bar. A
 * tap on a button that has a handler passes the index given to show to that handler and dismisses
 * the menu. The dismiss callback clears the window and layout fields, so each show works on newly
 * built views.
 */
package com.talnodex.convertible;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.AppConfig;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PopupMenu
{
	private View menuLayout;
	private PopupWindow popupWindow;

	/**
	 * Keyed by button text, so items with the same label share one handler, and a later
	 * addItemListener call for a label replaces the earlier handler.
	 */
	private HashMap<String,OnMenuClickListener> listeners;
	private LayoutInflater inflater;
	private Context context;

	public PopupMenu(LayoutInflater inflater,Context context)
	{
		this.inflater = inflater;
		this.context = context;
		this.listeners = new HashMap<String,OnMenuClickListener>();
	}

	public void addItemListener(String item, OnMenuClickListener listener)
	{
		listeners.put(item,listener);
	}

	/**
	 * Inflates one button per label and one per "|" separator into a new LinearLayout, wraps it in
	 * a new PopupWindow stored in popupWindow, and bakes cid into every click handler.
	 */
	private void buildMenu(ArrayList<String> items, final int cid)
	{
		final LinearLayout plstview = new LinearLayout(context);

		// Items are separated by "|" entries
		ArrayList<String> total = new ArrayList<String>();
		for(int i=0; i<items.size(); i++) {
			if(i!=0) {
				total.add("|");
			}
			total.add(items.get(i));
		}
		final int count = total.size();
		for (int i = 0; i < count; i++) {
			String item = total.get(i);
			View view = inflater.inflate(R.layout.im_popmenu_item, null);
			final Button btn = (Button) view.findViewById(R.id.menu_item_button);
			final ImageView iv = (ImageView) view.findViewById(R.id.menu_item_iv);
			btn.setText(item);
			btn.setBackgroundResource(R.drawable.btn_mid);
			// A lone item is both first and last, so it takes the right-hand delete background and
			// shows the image.
			if(count == 1)
			{
				btn.setBackgroundResource(R.drawable.btn_right_delete);
				iv.setVisibility(View.VISIBLE);
			}
			else
			{
				// With two items the list is a, |, b and count is 3: index 0 gets the left
				// background, index 2 the right one, and index 1, equal to 3 / 2, keeps the middle
				// background and shows the image.
				if(i == 0)
				{
					btn.setBackgroundResource(R.drawable.btn_left);
				}else if(i == count - 1)
				{
					btn.setBackgroundResource(R.drawable.btn_right);
				}else if(i== count / 2)
				{
					iv.setVisibility(View.VISIBLE);
				}
			}
			// Separator buttons get a handler only if one was registered under "|".
			final OnMenuClickListener l = listeners.get(item);
			if(l != null)
			{
				btn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					@Instrumented
					public void onClick(View nouse)
					{
						VdsAgent.onClick(this, nouse);
						l.onClick(cid);
						dismiss();
					}
				});
			}
			plstview.addView(view);
		}

		popupWindow = new PopupWindow(plstview,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// The transparent background goes with setOutsideTouchable, so a touch outside the row
		// dismisses the window.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// After this, dismiss does nothing until show builds a new window.
				popupWindow = null;
				menuLayout = null;
			}
		});
		menuLayout = plstview;
	}

	int anchorIndex;
	public void show(View anchor, int index, ArrayList<String> items)
	{
		int y = 0;
		int offset = 0;
		int[] location = new int[2];
		anchor.getLocationInWindow(location);
		y = location[1];
		anchorIndex = index;

		buildMenu(items,index);
		menuLayout.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int w = menuLayout.getMeasuredWidth();
		int h = menuLayout.getMeasuredHeight();
		// The menu sits above the anchor, overlapping it by 2 px. For example, an anchor at y 500
		// and a menu 100 high give 402, while an anchor at y 80 with a status bar 50 high gives
		// 50.
		if(y - h < AppConfig.statusBarHeight)
		{
			y = AppConfig.statusBarHeight;
		}
		else
		{
			y = y - h + 2;
		}
		// For example, an anchor at x 0, 400 wide, and a menu 200 wide give an x of 100.
		offset = location[0] + anchor.getWidth() / 2 - w / 2;

		// A non-null window fails this negated instanceof test, so VdsAgent.showAtLocation
		// displays it; gravity 0 makes offset and y the top-left position.
		if(!(popupWindow instanceof PopupWindow)) {
			popupWindow.showAtLocation(anchor, 0, offset, y);
		}else{
			VdsAgent.showAtLocation(popupWindow, anchor, 0, offset, y);
		}
	}

	public void dismiss()
	{
		if(popupWindow != null)
		{
			popupWindow.dismiss();
		}
	}

	public interface OnMenuClickListener
	{
		public void onClick(int position);
	}
}
