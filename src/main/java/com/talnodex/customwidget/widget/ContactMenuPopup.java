/*
 * Builds the add-contact menu view for one customer and wires its two entries. Each tap first
 * counts the customer's stored contacts through CusContactsHandler. Below MAX_CONTACTS, the scan
 * entry starts CardScanHelper's card scan and the typed entry starts ContactAddActivity for a
 * result; at the limit, a toast is shown instead. Either way the listener is told to dismiss, so
 * the caller closes the popup and handles any activity result.
 */
package com.talnodex.customwidget.widget;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.talnodex.activity.ContactAddActivity;
import com.talnodex.handler.CusContactsHandler;
import com.talnodex.sales.R;
import com.talnodex.util.CardScanHelper;

/**
 * The menu that adds a contact to a customer: scan a business card, or type the contact in. A
 * customer keeps at most 8 contacts. Either choice closes the menu (OnMenuDismissListener).
 */
public class ContactMenuPopup {

    /**
     * Called after either entry is tapped, whether or not its action started.
     */
    public interface OnMenuDismissListener {
        void onDismiss();
    }

    /**
     * Checked before each entry starts; the toast text states the same number, so the two must
     * change together.
     */
    private static final int MAX_CONTACTS = 8;
    /** The request code of the typed-in contact, as the contact list uses it. */
    private static final int REQUEST_ADD = 200;

    private final Activity activity;
    private final OnMenuDismissListener listener;

    public ContactMenuPopup(Activity activity, OnMenuDismissListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * A null customerCode counts as zero contacts, so both entries start. The view is inflated
     * without a parent, so the caller places it.
     */
    public View createView(final String customerCode) {
        View view = activity.getLayoutInflater().inflate(R.layout.contact_menu, null);
        view.findViewById(R.id.scan_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactCount(customerCode) < MAX_CONTACTS) {
                    CardScanHelper.startCardScan(activity);
                } else {
                    Toast.makeText(activity, "最多8个联系人哦～", Toast.LENGTH_SHORT).show();
                }
                dismiss();
            }
        });
        view.findViewById(R.id.handputin_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = contactCount(customerCode);
                if (count < MAX_CONTACTS) {
                    Intent intent = new Intent(activity, ContactAddActivity.class);
                    // The current contact count goes out as "pos"; with 3 contacts stored, pos is
                    // 3.
                    intent.putExtra("pos", count);
                    activity.startActivityForResult(intent, REQUEST_ADD);
                } else {
                    Toast.makeText(activity, "最多8个联系人哦～", Toast.LENGTH_SHORT).show();
                }
                dismiss();
            }
        });
        return view;
    }

    /**
     * The store is queried on each tap rather than once, so the limit reflects contacts added
     * after the view was built.
     */
    private int contactCount(String customerCode) {
        if (customerCode == null) {
            return 0;
        }
        return new CusContactsHandler(activity).queryContacts(customerCode).size();
    }

    /**
     * The listener is optional; a null listener makes this a no-op.
     */
    private void dismiss() {
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
