// Stand-in for the Easemob chat SDK (com.easemob.chat.EMGroup): a chat group and its members.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Group id reuses the contact username and name the nick; member lists are copied in and out.
 */
public class EMGroup extends EMContact {
    private String owner;
    private final List<String> members = new ArrayList<String>();

    public EMGroup(String groupId) {
        super(groupId);
    }

    public String getGroupId() {
        return username;
    }

    public String getGroupName() {
        return nick;
    }

    public void setGroupName(String groupName) {
        this.nick = groupName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public synchronized List<String> getMembers() {
        return new ArrayList<String>(members);
    }

    public synchronized void setMembers(List<String> members) {
        this.members.clear();
        this.members.addAll(members);
    }

    /** True for the owner and for every member. */
    public synchronized boolean hasMember(String user) {
        return user != null && (user.equals(owner) || members.contains(user));
    }
}
