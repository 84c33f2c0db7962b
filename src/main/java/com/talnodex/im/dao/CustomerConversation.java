package com.talnodex.im.dao;

import com.easemob.chat.EMConversation;
import com.talnodex.dao.CustomerModle;
import com.talnodex.user.register.ImageUrlHelper;

/**
 * The conversation of a followed customer in the chat list. Its user name is the customer code;
 * it holds only the last record (as a message) and its own unread count, both taken from the
 * stored IMCustomerConversation records.
 */
public class CustomerConversation extends EMConversation {

    private String customerName;
    private String customerIcon;
    /** Time of the customer's last record, millis; 0 when there is none. */
    private long operateTime;
    private long unReadMsgCount;

    public CustomerConversation(String customerCode) {
        super(customerCode);
    }

    public CustomerConversation(CustomerModle customer) {
        super(customer.getCode());
        customerName = customer.getName();
        customerIcon = customer.getIcon();
    }

    public String getCustomerCode() {
        return getUserName();
    }

    public String getCustomerName() {
        return customerName;
    }

    /** The full url of the customer's picture, "" when there is none. */
    public String getCustomerIcon() {
        return ImageUrlHelper.getImageUrl(customerIcon);
    }

    public void setOperateTime(long operateTime) {
        this.operateTime = operateTime;
    }

    public synchronized void setUnReadMsgCount(long count) {
        unReadMsgCount = count;
    }

    public synchronized void addUnReadMsgCount(int count) {
        unReadMsgCount += count;
    }

    @Override
    public synchronized int getUnreadMsgCount() {
        return (int) unReadMsgCount;
    }

    @Override
    public synchronized void resetUnreadMsgCount() {
        super.resetUnreadMsgCount();
        unReadMsgCount = 0;
    }
}
