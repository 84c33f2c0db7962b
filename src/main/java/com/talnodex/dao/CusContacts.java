/*
 * A holder for one contact: an id, a code, the contact's name and telephone, all Strings stored as
 * set. Being Serializable lets it go through Parcel.writeList, which Customer uses for its
 * contactsList.
 */
package com.talnodex.dao;

import java.io.Serializable;

/**
 * One contact person of a customer.
 */
public class CusContacts implements Serializable {

    private String id;
    private String code;
    private String contactsName;
    private String contactsTel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getContactsName() {
        return contactsName;
    }

    public void setContactsName(String contactsName) {
        this.contactsName = contactsName;
    }

    public String getContactsTel() {
        return contactsTel;
    }

    public void setContactsTel(String contactsTel) {
        this.contactsTel = contactsTel;
    }
}
