/*
 * Groups event objects about work messages: a finished store clear, a finished batch load and a
 * latest message. ClearDb and GetMsgs each carry an int result, compared against the
 * EVENT_RESULT_* codes; GetMsgs also carries the loaded list as given. NewMsgCount holds only the
 * last message and has no count field. All of them are set once in the constructor and are
 * read-only afterwards.
 */
package com.talnodex.messages;

import com.talnodex.dao.IMWorkNewMsg;

import java.util.List;

public class ImWorkMsgEvent {

    /**
     * Zero is success, one is NO_MORE and minus one is failure.
     */
    public final static int EVENT_RESULT_SUCCESS = 0;
    public final static int EVENT_RESULT_NO_MORE = 1;
    public final static int EVENT_RESULT_FAIL = -1;

    /**
     * 清理数据库完成事件
     */
    public static class ClearDb {
        private int result;

        public ClearDb(int result) {
            this.result = result;
        }

        public int getResult() {
            return result;
        }
    }

    /**
     * 批量加载消息完成事件
     */
    public static class GetMsgs {
        private int result;
        private List<IMWorkNewMsg> data;

        public GetMsgs(int result, List<IMWorkNewMsg> data) {
            this.result = result;
            this.data = data;
        }

        public int getResult() {
            return result;
        }

        public List<IMWorkNewMsg> getData() {
            return data;
        }
    }

    public static class NewMsgCount {
        private IMWorkNewMsg lastMsg;

        public NewMsgCount(IMWorkNewMsg lastMsg) {
            this.lastMsg = lastMsg;
        }

        public IMWorkNewMsg getLastMsg() {
            return lastMsg;
        }
    }
}
