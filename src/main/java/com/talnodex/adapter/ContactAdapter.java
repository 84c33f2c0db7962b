/*
 * Feeds a ListView of contacts grouped under letter headers, with an optional dial button on each
 * row. getView reuses rows through ContactHolder and asks getSectionForPosition and
 * getPositionForSection whether a row is the first of its section, which decides whether it shows
 * a header letter. It also loads the avatar through the global image loader and wires the call
 * icon of type-0 contacts to open the dialer. The list is held by reference, replaced as a whole
 * by updateContacts, and used without null checks, so it must be non-null whenever the ListView
 * queries the adapter.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.base.SortLetterProvider;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class ContactAdapter extends BaseAdapter implements SectionIndexer {

    private List<Contact> contacts = null;
    private Context context;
    /**
     * Only zero versus non-zero matters: any non-zero mode hides the call icon on every row.
     */
    private int viewMode;

    public ContactAdapter(Context context, List<Contact> contacts, int viewMode) {
        this.context = context;
        this.contacts = contacts;
        this.viewMode = viewMode;
    }

    /**
     * 当ListView数据发生变化时,调用此方法来更新ListView
     * 
     * @param list
     */
    public void updateContacts(List<Contact> list) {
        // The caller's list is kept by reference, not copied; notifyDataSetChanged makes the
        // ListView ask again for the count and rebind the visible rows.
        this.contacts = list;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.contacts.size();
    }

    public Object getItem(int position) {
        return contacts.get(position);
    }

    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay with a contact after updateContacts
        // reorders the list.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ContactHolder holder;
        final Contact contact = this.contacts.get(position);
        // A new row is inflated only when there is no recycled view; the holder caches its child
        // views in the tag so later binds skip findViewById.
        if (convertView == null) {
            holder = new ContactHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.contact_member_with_letter_item, parent, false);
            holder.nameText = (TextView) convertView.findViewById(R.id.contact_name);
            holder.departmentText = (TextView) convertView.findViewById(R.id.contact_department);
            holder.catalogText = (TextView) convertView.findViewById(R.id.catalog);
            holder.topDivider = convertView.findViewById(R.id.top_divider);
            holder.callIcon = (ImageView) convertView.findViewById(R.id.contact_telephone_img);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.contact_head_img);

            convertView.setTag(holder);
        } else {
            holder = (ContactHolder) convertView.getTag();
        }
        // Visibility is set on every bind because rows are recycled. INVISIBLE keeps the icon's
        // space so the text lines up. The icon shows only in mode 0 for contacts not marked
        // hidden.
        if (viewMode != 0) {
            holder.callIcon.setVisibility(View.INVISIBLE);
        } else if (contact.isHidden()) {
            holder.callIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.callIcon.setVisibility(View.VISIBLE);
        }
        // A row starts a section when it is the first index found for its own section. With
        // sections A, A, B, rows 0 and 2 get headers and row 1 shows the divider instead.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            holder.catalogText.setVisibility(View.VISIBLE);
            // The header text is the contact's sort letter, with "群聊" as the fallback label.
            String letter = TextUtils.isEmpty(contact.getSortLetter()) ? "群聊" : contact.getSortLetter();
            holder.catalogText.setText(letter);
            holder.topDivider.setVisibility(View.GONE);
        } else {
            holder.catalogText.setVisibility(View.GONE);
            holder.topDivider.setVisibility(View.VISIBLE);
        }

        holder.nameText.setText(this.contacts.get(position).getName());
        holder.departmentText.setText(this.contacts.get(position).getDepartment());
        // The avatar loads asynchronously at a 40dp head size, with a placeholder icon picked from
        // the contact's uid.
        SOSApplication.getGlobalImageLoader().displayImage(ImageUrlHelper.getImageUrl(contact.getAvatarUrl()), holder.avatarView, ImageOptionsUtil.createHeadOptions(DensityUtil.dip2px(context, 40.0F), IMHelper.getChatHeadIcon(contact.getUid())));

        // Only type-0 contacts get a dial action. ACTION_DIAL opens the dialer with the number
        // filled in, without calling. NEW_TASK is set because the stored Context may not be an
        // Activity.
        if (contact.getType() == 0) {
            holder.callIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.getPhone()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    UserTrackLogger.trackClick("tel");
                }
            });
        } else {
            // Clearing the listener matters because a recycled row may still carry the previous
            // contact's dial listener.
            holder.callIcon.setOnClickListener(null);
            holder.callIcon.setClickable(false);
        }
        return convertView;

    }

    /**
     * Returns the contact's section char widened to int.
     */
    public int getSectionForPosition(int position) {
        return contacts.get(position).getSection();
    }

    /**
     * A linear scan that returns the first index whose section equals the argument, or whose sort
     * letter starts with that character code. It returns -1 if none match. getView calls it for
     * every bound row, so the work grows with the list length.
     */
    public int getPositionForSection(int section) {
        int cnt = getCount();
        for (int i = 0; i < cnt; i++) {
            Contact c = contacts.get(i);
            // charAt(0) cannot fail, because getSortLetter never returns null or an empty string.
            if (c.getSection() == section || section == c.getSortLetter().charAt(0)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Caches one row's child views, stored in the row's tag.
     */
    static final class ContactHolder {
        TextView nameText;
        TextView departmentText;
        TextView catalogText;
        View topDivider;
        ImageView callIcon;
        ImageView avatarView;
    }

    /**
     * Row model for one contact. Its fields are public and also have accessors.
     */
    public static final class Contact implements SortLetterProvider {
        public String uid;
        public String name;
        public String department;
        public String sortLetter;
        public String avatarUrl;
        public String phone;
        public int type;
        public char section;
        public boolean hidden = false;

        public DisplayImageOptions displayOptions;

        public void setDisplayOptions(DisplayImageOptions dpOptions) {
            this.displayOptions = dpOptions;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDepartment() {
            return department;
        }

        public void setDepartment(String department) {
            this.department = department;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public void setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }

        public String getSortLetter() {
            // A null or empty sort letter reads as "#", which keeps getPositionForSection's
            // charAt(0) safe.
            return TextUtils.isEmpty(sortLetter) ? "#" : sortLetter;
        }

        public void setSortLetter(String sortLetter) {
            this.sortLetter = sortLetter;
        }

        public char getSection() {
            return section;
        }

        public void setSection(char section) {
            this.section = section;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

    }

    @Override
    public Object[] getSections() {
        return null;
    }

}
