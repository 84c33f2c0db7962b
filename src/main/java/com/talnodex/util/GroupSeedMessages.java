/*
 * Seeds empty group chats with canned messages, and only for demo accounts. Each message record
 * holds three strings: a sender index into the group's comma-separated member list, the text, and
 * a timestamp in epoch milliseconds. importSeedMessages walks the application's group ids and
 * picks a record table for each conversation that has no messages. importMessages then checks that
 * the group has enough members for the table's highest sender index, and builds received
 * group-chat messages that it imports into the chat client.
 */
package com.talnodex.util;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.im.dao.IMGroup;

import java.util.List;
import java.util.Map;

/**
 * 播种群组消息
 * 
 */
public class GroupSeedMessages {
    public static final String[][] staffRecords = {
        new String[] { "业务员", "3010101", "营销部", "张明", "zhangming@company.example", "4000000000", "assets://head_image/staff1.jpg"},
        new String[] { "业务员", "2010101", "营销部", "王亮", "wangliang@company.example", "4000000000", "assets://head_image/staff2.jpg"},
        new String[] { "业务员", "2020202", "营销部", "李华", "lihua@company.example", "4000000000", "assets://head_image/staff3.jpg"},
        new String[] { "业务员", "3030303", "营销部", "赵强", "zhaoqiang@company.example", "4000000000", "assets://head_image/staff4.jpg"}
    };
	/**
	 * Uses sender indices 0 to 3, so like the larger table it needs at least four members; times
	 * are parsed with Long.parseLong.
	 */
	public static final String[][] allGroupMessages = {
        new String[] {"0", "各位，本周例会时要求大家每天的工作日报请一定要按时完成", "1438416060000"},
        new String[] {"1", "好的，一定按时提交", "1438416120000"},
        new String[] {"2", "[):]", "1438416300000"},
        new String[] {"3", "抱歉，昨天业务招待有点晚了", "1438416300002"}
	};
	
	/**
	 * Senders use indices 0 to 3, so importMessages needs at least 4 members for this set of 19.
	 */
	public static final String[][] groupMessages = {
        new String[] {"0", "今天拜访顺利吗，路上堵车不？", "1438423800000"},
        new String[] {"1", "还不错，一切顺利", "1438423800010"},
        new String[] {"2", "地铁里挤成柿饼了[:'(]", "1438423800015"},
        new String[] {"0", "库存不多了，快补货", "1438576200000"},
        new String[] {"1", "已经联系过补货的事了", "1438576200001"},
        new String[] {"2", "我下手快已抢到一手[8-|]", "1438576200002"},
        new String[] {"0", "[^o)]", "1438576200003"},
        new String[] {"0", "天气热了，可以考虑做活动了。大家在外面也要多注意不要中暑", "1438582800000"},
        new String[] {"1", "谢谢领导关心", "1438582800001"},
        new String[] {"2", "活动执行中，促销执行检查已提报，请查看", "1438582800002"},
        new String[] {"3", "大家都做了什么活动也告诉我一下", "1438582800003"},
        new String[] {"0", "没有签到的快去签到哦", "1438649700000"},
        new String[] {"1", "已签到", "1438649700001"},
        new String[] {"2", "今天休息哈", "1438649700002"},
        new String[] {"3", "差点忘了[(*)]", "1438649700003"},
        new String[] {"0", "我们有新伙伴入职，大家欢迎！", "1438740900000"},
        new String[] {"1", "欢迎欢迎～", "1438740900001"},
        new String[] {"2", "[(u)][(u)]一起努力", "1438740900002"},
        new String[] {"3", "谢谢大家", "1438740900003"}
	};

	/**
	 * 播种消息到群组中，只在群组消息为空的时候生效
	 */
	public static void importSeedMessages(){
        // Non-demo accounts get no seeding at all.
        if (AppConfig.isDemoAccount()) {
            Map<String, IMGroup> groups = SOSApplication.getInstance().getGroups();
            if (groups != null && groups.size() > 0) {
                List<String> groupIds = SOSApplication.getInstance().getGroupIds();
                if (groupIds != null && groupIds.size() > 0) {
                    for (String groupId:groupIds) {
                        EMConversation conversation =  EMChatManager.getInstance().getConversationByType(groupId, EMConversation.EMConversationType.GroupChat);
                        int messageCount = conversation.getMsgCount();
                        // Only empty conversations are seeded, so once a group has messages a
                        // later call imports nothing more.
                        if (messageCount <= 0) {
                            // Every id in getGroupIds must have an entry in getGroups, or group is
                            // null and getName throws.
                            IMGroup group = groups.get(groupId);
                            // Exact name match picks the four-message table; every other group
                            // gets the larger one.
                            if (group.getName().equals("全体群")) {
                                importMessages(groupId, group, allGroupMessages);
                            } else {
                                importMessages(groupId, group, groupMessages);
                            }
                        }
                    }
                }
            }
        }
	}

    /**
     * Either imports every record of the table or none: a group too small for any one sender index
     * gets nothing.
     */
    private static void importMessages(String conversationId, IMGroup group, String[][] records) {
        // The member at position i sends the records with index i; e.g. "a,b,c" gives three
        // members, the larger table's highest index is 3, 3 > 3 is false, and nothing is imported.
        String[] members = group.getMembers().split(",");
        if (members.length > maxSenderIndex(records)) {
            for (int i = 0; i < records.length; i++) {
                EMMessage message = buildMessage(members[Integer.valueOf(records[i][0])], conversationId, records[i]);
                EMChatManager.getInstance().importMessage(message, true);
            }
        }
    }

    /**
     * An empty table returns -1, so the guard passes and the loop imports nothing; a non-numeric
     * index throws NumberFormatException.
     */
    private static int maxSenderIndex(String[][] records) {
        int max = -1;
        for (String[] record : records) {
            max = Math.max(max, Integer.parseInt(record[0]));
        }
        return max;
    }

    /**
     * from is the member id and to is the group id; record[2] must parse as a long or this throws
     * NumberFormatException.
     */
    private static EMMessage buildMessage(String from, String to, String[] record) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        TextMessageBody body = new TextMessageBody(record[1]);
        message.addBody(body);
        message.setFrom(from);
        message.setTo(to);
        message.setMsgTime(Long.parseLong(record[2]));
        // Group chat type ties the message to the group conversation rather than a one-to-one
        // chat.
        message.setChatType(EMMessage.ChatType.GroupChat);
        return message;
    }
}
