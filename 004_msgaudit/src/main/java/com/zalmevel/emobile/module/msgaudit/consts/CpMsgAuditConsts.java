/*
 * Collects the audit module's fixed values into nested static classes by topic, alongside a few
 * top-level constants. These cover room kinds, message actions, message type strings, file sync
 * states, external ID markers, a message property name and value, a display name, and numeric
 * error codes. Because they are compile-time constants, any class that reads them gets them copied
 * in, so changing a value means rebuilding every class that uses it.
 */
package com.zalmevel.emobile.module.msgaudit.consts;

public class CpMsgAuditConsts {

    /**
     * 会话房间类型
     */
    public static class RoomType {
        /**
         * Room kinds are stored as small ints, not strings, so any comparison against them must
         * use int values.
         */
        public final static int SINGLE = 1;//单聊
        public final static int GROUP = 2;//群聊
    }

    /**
     * 消息动作
     */
    public static class Action {
        /**
         * Actions are lowercase strings, and code that compares them must match the exact case.
         */
        public final static String SEND = "send";//发送消息
        public final static String RECALL = "recall";//撤回消息
        public final static String SWITCH = "switch";//切换企业日志
    }

    /**
     * 消息类型
     */
    public static class MsgType {
        /**
         * Values are matched as exact strings, so each must be spelled exactly as given here.
         */
        public final static String TEXT = "text";
        public final static String IMAGE = "image";
        public final static String REVOKE = "revoke";
        public final static String AGREE = "agree";
        public final static String DISAGREE = "disagree";
        public final static String VOICE = "voice";
        public final static String VIDEO = "video";
        public final static String CARD = "card";
        public final static String LOCATION = "location";
        public final static String EMOTION = "emotion";
        public final static String FILE = "file";
        public final static String LINK = "link";
        public final static String WEAPP = "weapp";
        public final static String CHAT_RECORD = "chatrecord";
        /**
         * The chat-record sub-item types use mixed case, unlike the lowercase top-level types, so
         * a case-sensitive comparison against "chatrecordtext" would not match.
         */
        public final static String CHAT_RECORD_TEXT = "ChatRecordText";
        public final static String CHAT_RECORD_FILE = "ChatRecordFile";
        public final static String CHAT_RECORD_IMAGE = "ChatRecordImage";
        public final static String CHAT_RECORD_VIDEO = "ChatRecordVideo";
        public final static String CHAT_RECORD_LINK = "ChatRecordLink";
        public final static String CHAT_RECORD_LOCATION = "ChatRecordLocation";
        public final static String CHAT_RECORD_MIXED = "ChatRecordMixed";
        public final static String TODO = "todo";
        public final static String VOTE = "vote";
        public final static String COLLECT = "collect";
        public final static String REDPACKET = "redpacket";
        public final static String MEETING = "meeting";
        public final static String DOCMSG = "docmsg";
        public final static String MARKDOWN = "markdown";
        public final static String NEWS = "news";
        public final static String CALENDAR = "calendar";
        public final static String MIXED = "mixed";
        public final static String MEETING_VOICE_CALL = "meeting_voice_call";
        public final static String VOIP_DOC_SHARE = "voip_doc_share";
        public final static String EXTERNAL_REDPACKET = "external_redpacket";
    }

    /**
     * Only two states exist, 0 and 1, with no separate code for a failed attempt.
     */
    public static class FileSyncStatus {
        public final static int NOT_SYNC = 0; //未同步
        public final static int SYNC_SUCCESS = 1; //同步成功
    }

    /**
     * 外部消息id后缀
     */
    public final static String EXTERNAL_MSGID_SUFFIX = "_external";

    /**
     * 外部用户id前缀标识
     */
    public final static String EXTERNAL_USER_ID_SUFFIX = "wm";
    /**
     * A second marker value alongside EXTERNAL_USER_ID_SUFFIX, so a check meant to cover both must
     * test each string.
     */
    public final static String EXTERNAL_USER_ID_SUFFIX_2 = "wo";


    /**
     * Name and value are meant as a pair: the property named ContentType carries the value
     * MsgAudit.
     */
    public final static String MESSAGE_PROPERTY_NAME = "ContentType";
    public final static String MESSAGE_PROPERTY_VALUE = "MsgAudit";

    /**
     * 仅支持内部群聊的错误码
     */
    public final static int ONLY_SUPPORT_INNER_ROOM_ERRCODE = 301059;



    public final static int GROUP_ALREADY_DISMISSED = 49008;


    public final static int NOT_SUPPORT = 90501;

    /**
     * A fixed display label kept here so every caller shows the same text.
     */
    public final static String NOT_SYNC_USER_NAME = "未同步用户";
}
