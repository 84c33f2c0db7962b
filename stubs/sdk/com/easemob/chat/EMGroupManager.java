// Stand-in for the Easemob chat SDK (com.easemob.chat.EMGroupManager). The groups the chat service
// knows are kept in memory for the process; each signed-in account holds its own local copy of the
// groups it belongs to. Updating a group changes these copies: an account no longer a member loses
// the group, and the current account's listeners hear onUserRemoved. While an account is signed in,
// its groups are learnt from the chat service with its messages (learnGroups).
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMGroupManager {
    private static final EMGroupManager INSTANCE = new EMGroupManager();

    /** The service's groups by id. */
    private final Map<String, EMGroup> serverGroups = new LinkedHashMap<String, EMGroup>();
    /** Each account's local groups by id. */
    private final Map<String, Map<String, EMGroup>> localGroups = new HashMap<String, Map<String, EMGroup>>();
    private final List<GroupChangeListener> listeners = new CopyOnWriteArrayList<GroupChangeListener>();

    public static EMGroupManager getInstance() {
        return INSTANCE;
    }

    public void addGroupChangeListener(GroupChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private Map<String, EMGroup> localOf(String user) {
        Map<String, EMGroup> groups = localGroups.get(user);
        if (groups == null) {
            groups = new LinkedHashMap<String, EMGroup>();
            localGroups.put(user, groups);
        }
        return groups;
    }

    /** Makes the current account's local groups ready; they are kept in memory already. */
    public synchronized void loadAllGroups() {
        String user = EMChatManager.getInstance().getCurrentUser();
        if (user != null) {
            localOf(user);
        }
    }

    public synchronized EMGroup getGroup(String groupId) {
        String user = EMChatManager.getInstance().getCurrentUser();
        return user == null ? null : localOf(user).get(groupId);
    }

    public synchronized List<EMGroup> getAllGroups() {
        String user = EMChatManager.getInstance().getCurrentUser();
        return user == null ? new ArrayList<EMGroup>() : new ArrayList<EMGroup>(localOf(user).values());
    }

    /** The service's groups that the current account belongs to, as the chat service lists them. */
    public synchronized List<EMGroup> getGroupsFromServer() throws EaseMobException {
        String user = EMChatManager.getInstance().getCurrentUser();
        if (user == null) {
            throw new EaseMobException(EMChatManager.ERROR_NOT_LOGGED_IN, "not logged in");
        }
        try {
            for (EMGroup g : ChatService.groups(user)) {
                serverGroups.put(g.getGroupId(), g);
            }
        } catch (Exception e) {
            throw new EaseMobException(EMChatManager.ERROR_SEND_FAILED, String.valueOf(e));
        }
        List<EMGroup> groups = new ArrayList<EMGroup>();
        for (EMGroup g : serverGroups.values()) {
            if (g.hasMember(user)) {
                groups.add(g);
            }
        }
        return groups;
    }

    /** Stores the group and brings every signed-in account's local copy in line with its members. */
    public void createOrUpdateLocalGroup(EMGroup group) {
        String current = EMChatManager.getInstance().getCurrentUser();
        boolean currentRemoved = false;
        synchronized (this) {
            serverGroups.put(group.getGroupId(), group);
            for (String user : EMChatManager.getInstance().signedInUsers()) {
                Map<String, EMGroup> local = localOf(user);
                if (group.hasMember(user)) {
                    local.put(group.getGroupId(), group);
                } else if (local.remove(group.getGroupId()) != null && user.equals(current)) {
                    currentRemoved = true;
                }
            }
        }
        if (currentRemoved) {
            for (GroupChangeListener l : listeners) {
                l.onUserRemoved(group.getGroupId(), group.getGroupName());
            }
        }
    }

    /**
     * Brings the account's local groups in line with the service's list, as the service's
     * connection tells of groups created, renamed or left; the current account's listeners hear
     * onUserRemoved for a group it is no longer in.
     */
    void learnGroups(String user) throws Exception {
        List<EMGroup> groups = ChatService.groups(user);
        Map<String, EMGroup> gone;
        synchronized (this) {
            gone = new LinkedHashMap<String, EMGroup>(localOf(user));
            localOf(user).clear();
            for (EMGroup g : groups) {
                serverGroups.put(g.getGroupId(), g);
                localOf(user).put(g.getGroupId(), g);
                gone.remove(g.getGroupId());
            }
        }
        for (EMGroup g : user.equals(EMChatManager.getInstance().getCurrentUser()) ? gone.values() : new ArrayList<EMGroup>()) {
            for (GroupChangeListener l : listeners) {
                l.onUserRemoved(g.getGroupId(), g.getGroupName());
            }
        }
    }

    synchronized boolean isGroup(String id) {
        return serverGroups.containsKey(id) || getGroup(id) != null;
    }

    /** Owner and members of a group the service knows; empty for an unknown group. */
    synchronized List<String> membersOf(String groupId) {
        EMGroup g = serverGroups.get(groupId);
        List<String> members = new ArrayList<String>();
        if (g != null) {
            if (g.getOwner() != null) {
                members.add(g.getOwner());
            }
            for (String m : g.getMembers()) {
                if (!members.contains(m)) {
                    members.add(m);
                }
            }
        }
        return members;
    }
}
