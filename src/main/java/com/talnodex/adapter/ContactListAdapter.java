/*
 * Lists a task's people, each row built from a ContactItem that callers fill through its setters.
 * getView reads the item's fields directly and sets the name, department and role text. It has the
 * global image loader fetch the head picture from an address built by ImageUrlHelper, with head
 * options sized 40 dp and an icon chosen from the contact id. updateContacts swaps the list and
 * redraws, while setContacts only swaps it.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.application.SOSApplication;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The people of a work task (creator and executors): head picture, name, department and the
 * role tag.
 */
public class ContactListAdapter extends BaseAdapter {

	/** One row: the contact's login id, his role on the task and his card. */
	public static class ContactItem {
		/**
		 * Login id, passed to IMHelper.getChatHeadIcon to pick the icon given to the head options.
		 */
		private String contactId;
		private String roleTag;
		private String name;
		private String telephone;
		private String department;
		private String headUrl;

		public String getContactId() {
			return contactId;
		}

		public void setContactId(String contactId) {
			this.contactId = contactId;
		}

		public void setRoleTag(String roleTag) {
			this.roleTag = roleTag;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setTelephone(String telephone) {
			this.telephone = telephone;
		}

		public void setDepartment(String department) {
			this.department = department;
		}

		public void setHeadUrl(String headUrl) {
			this.headUrl = headUrl;
		}
	}

	private final Context context;
	private List<ContactItem> contacts = new ArrayList<ContactItem>();

	public ContactListAdapter(Context context) {
		this.context = context;
	}

	public void setContacts(List<ContactItem> contacts) {
		// Null becomes an empty list; the given list is kept, not copied, so a caller's later
		// changes to it show on the next redraw.
		this.contacts = contacts == null ? new ArrayList<ContactItem>() : contacts;
	}

	/** Shows the given rows at once. */
	public void updateContacts(List<ContactItem> contacts) {
		setContacts(contacts);
		notifyDataSetChanged();
	}

	public ContactItem getContactItem(int position) {
		return contacts.get(position);
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with no parent; a recycled row is reused as is, and every field it shows is
			// set again below, so nothing from its last contact remains.
			convertView = View.inflate(context, R.layout.task_person_contact_item, null);
		}
		ContactItem item = contacts.get(position);
		((TextView) convertView.findViewById(R.id.contact_name)).setText(item.name);
		((TextView) convertView.findViewById(R.id.contact_department)).setText(item.department);
		((TextView) convertView.findViewById(R.id.contact_role)).setText(item.roleTag);
		ImageView head = (ImageView) convertView.findViewById(R.id.contact_head);
		// 40 dp is converted to pixels for this screen's density, for example 80 px at density 2,
		// before being handed to the head options.
		SOSApplication.getGlobalImageLoader().displayImage(ImageUrlHelper.getImageUrl(item.headUrl), head,
				ImageOptionsUtil.getHeadOptions(DensityUtil.dip2px(context, 40f),
						IMHelper.getChatHeadIcon(item.contactId)));
		return convertView;
	}
}
