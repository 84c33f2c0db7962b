// Stand-in for the Easemob chat SDK (com.easemob.chat.EMContact): a chat account (user or group).
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds a username and optional nick; getNick falls back to the username.
 */
public class EMContact implements Parcelable {
    protected String username;
    protected String nick;

    public EMContact() {
    }

    public EMContact(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getNick() {
        return nick != null ? nick : username;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(nick);
    }
}
