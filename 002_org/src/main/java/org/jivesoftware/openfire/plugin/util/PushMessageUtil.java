/*
 * Decides whether an incoming XMPP message should become a mobile push notification for its
 * recipient, builds the notification text and hands it to the sender that matches the recipient's
 * registered device type. pushMessage is the entry point. It reads the recipient's device
 * registration and push settings through DatabaseUtil and parses the message body as JSON. It then
 * returns early at each filter: email sender, missing token, unregistered message type, user
 * opt-out, do-not-disturb, the no_push flag and empty text. The text comes from getPushContent, or
 * from getPushContentFormFWCMDMSG for FW:CMDMsg bodies; both prefix a sender name and cut the
 * result to a configured length. getTitle, msgAtUtil and the user-id helpers each feed one
 * decision along that path, while getEmailPushName and getUDID compute, once per class, the sender
 * name whose messages are skipped when email push is off.
 */
package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.multirouter.msgpushutil.MsgPushUtil;
import com.zalmevel.util.LanguageUtil;
import com.zalmevel.util.ServerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.plugin.anyoffice.AnyofficeService;
import org.jivesoftware.openfire.plugin.bean.PushDevice;
import org.jivesoftware.openfire.plugin.push.PushMessageForBingoJpush;
import org.jivesoftware.openfire.plugin.push.PushMessageForGePush;
import org.jivesoftware.openfire.plugin.push.PushMessageToWeAPPJpushUtil;
import org.jivesoftware.openfire.plugin.push.PushMessageWithPackage;
import org.jivesoftware.openfire.plugin.push.TaibaoPushUtil;
import org.jivesoftware.openfire.plugin.push.weapppush.WeAppPushUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

/**
 * Holds no per-message state; the two manager fields are fetched once per instance, and the only
 * state shared between instances is the static email sender name.
 */
public class PushMessageUtil {

    private static final Logger Log = LoggerFactory.getLogger(PushMessageUtil.class);

    private UserManager userManager = UserManager.getInstance();

    private GroupManager groupManager = GroupManager.getInstance();

    /**
     * Shared by every instance and filled lazily by getEmailPushName; once non-null it is never
     * recomputed, so a later change to the stored id is not seen while the class stays loaded.
     */
    private static String emailPushName = null; // 当前实例的邮件push用户

    /**
     * Runs the filters in a fixed order and returns without pushing as soon as one fails. The
     * order matters because later steps use values set earlier: pd's language and type, targetId
     * after the group and user-id rewrites, and pushCotent after the unified-text override. Errors
     * from the delivery senders are caught and logged at the end, but a failure before that point,
     * such as a body that is not valid JSON, reaches the caller as the declared Exception.
     */
    public void pushMessage(Message message) throws Exception {
        Log.info("now pushMessage,from:{},to:{},msgId:{}", message.getFrom(), message.getTo(), message.getID());
        String zh_name = "";
        JID jid = message.getTo();
        // 获取人员信息
        try {
            // The recipient's display name is read here. When it is stored as a JSON object of
            // language variants, only its zh entry is kept and later passed to each sender that
            // takes zh_name. A missing user leaves it as the empty string.
            zh_name = UserManager.getInstance().getUser(message.getTo().getNode()).getName();
            if (zh_name.startsWith("{")) {
                zh_name = JSON.parseObject(zh_name).getString("zh");
            }
        } catch (UserNotFoundException e) {
            Log.warn("now pushMessage, user not found");
        }

        // 判断是否是邮件，是否需要进行相关的推送
        boolean isPushEmail = JiveGlobals.getBooleanProperty("isPushEmail", true);
        // With isPushEmail set to false, a message ends here when its sender node equals the
        // cached email account name, compared ignoring case; with the default true this check is
        // skipped entirely.
        if (!isPushEmail) {
            String username = message.getFrom().getNode();
            String emailPushName = getEmailPushName();
            if (emailPushName.equalsIgnoreCase(username)) {    //获取当前用户是否是邮件
                Log.info("is email message and no push. from:{},to:{}", message.getFrom(), message.getTo());
                return;
            }
        }

        DatabaseUtil du = new DatabaseUtil();
        // pd holds the recipient's registered device. Its type selects the delivery branch below,
        // its token is the device address and its language drives all localized text.
        PushDevice pd = du.getRegisterPush(jid);

        // A token of a single space, an empty string or "-1" counts as no token.
        if (pd == null || pd.getToken().equals(" ") || pd.getToken().isEmpty()
                || "-1".equals(pd.getToken())) {
            // Types 501 and 502 push to the user id, not the token, so they go on without one;
            // any other empty or missing token ends here, with a log line and a return.
            if (pd != null && ("501".equals(pd.getType()) || "502".equals(pd.getType()))) {
            } else {
                Log.info("user token is empty, no push, to jid:{}, msgid:{}", jid.toString(), message.getID());
                return;
            }
        }

        // username is the recipient node; it keys the opt-out check, the push settings lookup, the
        // mention check and the AnyOffice send.
        String username = jid.getNode();
        String data = message.getBody();
        // The body must be a JSON object; its optional pushCotent is ready-made text that bypasses
        // the content building below.
        JSONObject json = JSON.parseObject(data);

        String pushCotent = null;
        if (json.containsKey("pushCotent")) {
            pushCotent = json.getString("pushCotent");
        }

        // Bodies without an objectName never push.
        if (json.getString("objectName") == null) {
            return;
        }

        // Message types not registered in PushMessageInitUtil.pushTypes go on only when the body
        // already carries its own pushCotent.
        if (!PushMessageInitUtil.pushTypes.containsKey(json.getString("objectName"))) {
            if (pushCotent == null) {
                return;
            }
        }
        MsgPushUtil msgPushUtil = new MsgPushUtil();
        // 用户设置了关闭移动端推送时，直接返回。
        if (msgPushUtil.checkUserPush(username)) {
            Log.info("no need Push by user set. username :{}", username);
            return;
        }

        // Defaults describe a one-to-one chat, with targetType "1" and the sender's node as
        // targetId. secretGroupType stays "0" when the chat is not a group or the group cannot be
        // found.
        String secretGroupType = "0";
        String targetType = "1";
        String targetId = message.getFrom().getNode();
        // A sender domain beginning with "group." marks a group chat. The JID resource then
        // carries the group id, and the group's secretGroupType property is passed on to some of
        // the senders.
        if (message.getFrom().getDomain().startsWith("group.")) {
            targetType = "2";
            targetId = message.getFrom().getResource();
            try {
                Group group = groupManager.getGroup(targetId);
                secretGroupType = (String) group.getProperties().getOrDefault("secretGroupType", "0");
            } catch (GroupNotFoundException e) {
                Log.error("secretGroupType,group not found:{}", targetId);
            }

        }

        // The one-to-one target is turned into the peer's user id, as the push settings keep it.
        if ("1".equals(targetType) && targetId.contains("|")) {    //得到对方的userid
            targetId = JIDUtil.conNodeToID(targetId);
        }

        /*
         * 根据免打扰设置判断是否需要推送
         */
        String pushvalue = du.getPushSetting(targetId, targetType, username);

        // A setting of "1" stops one-to-one pushes outright. In a group it stops the push unless
        // msgAtUtil finds the recipient, or everyone, mentioned in the message.
        if (pushvalue.equals("1")) {
            Log.info("push pushvalue is 1, no push, to jid:{}, msgid:{}", jid.toString(), message.getID());
            if (!"2".equals(targetType)) {//如果不是群消息，直接return
                return;
            }
            String isAt = msgAtUtil(json, username); //判断是否是@消息，如果是@消息，就不按照免打扰处理,否则统一按照免打扰来处理
            if ("0".equals(isAt)) {
                return;
            }
        }

        // no_push is set per message: "1" suppresses the push even when every setting above allows
        // it, while any other value, or no value, lets it through.
        if (json != null && json.containsKey("no_push")) {//通知提示      0：正常推送（默认）  1：不推送
            String no_push = json.getString("no_push");
            if ("1".equals(no_push)) {
                Log.info("message no_push type is 1. message not need to push.tojid:{},msgid:{}", jid.toString(), message.getID());
                return;
            }
        }

        // For FW:CMDMsg bodies, targetId is replaced with "<lowercased SYSTEM_UDID>|ding" before
        // the text is built, so every sender in that case receives this id instead of the original
        // chat.
        if (pushCotent == null) {
            //如果是FW:CMDMsg，则取ding消息的推送内容
            if ("FW:CMDMsg".equals(json.getString("objectName"))) {
                targetId = ServerInfo.SYSTEM_UDID.toLowerCase() + "|ding";
                pushCotent = getPushContentFormFWCMDMSG(message.getFrom(), json, pd.getLanguage(), message.getTo());
            } else {
                pushCotent = getPushContent(message.getFrom(), json, pd.getLanguage());
            }
        }

        // Both builders return null when they produce no text, for example when the ding sender is
        // also the recipient or the body cannot be parsed, and that ends the push here.
        if (pushCotent == null || pushCotent.isEmpty()) {
            Log.warn("pushContent is null.from:{},to:{},json:{}", message.getFrom(), message.getTo(), json);
            return;
        }

        // 开启统一推送时，所有消息内容都替换为统一的提示文案
        boolean isUserUnifiedPush = JiveGlobals.getBooleanProperty("isUserUnifiedPush", false);
        // The replacement comes after the empty check, so a message still needs real content to be
        // pushed, even though that content is then never shown.
        if (isUserUnifiedPush && pushCotent != null && !pushCotent.isEmpty()) {
            //取配置中的统一文案。没有取到则用默认值
            String isUserUnifiedPushValue = JiveGlobals.getProperty("isUserUnifiedPushValue");
            if (isUserUnifiedPushValue == null || isUserUnifiedPushValue.isEmpty()) {
                pushCotent = LanguageUtil.getInstance().getLanguage(pd.getLanguage(), "push.message.content");
            } else {
                pushCotent = isUserUnifiedPushValue;
            }
        }

        String msg_id = null;
        if (json.containsKey("extra")) {
            String extraStr = json.getString("extra");
            JSONObject extraJson = JSON.parseObject(extraStr);
            if (extraJson != null && extraJson.containsKey("msg_id")) {
                msg_id = extraJson.getString("msg_id");
            }
        }

        // When PushMessageInitUtil.isUserAnyOffice is set, AnyofficeService takes over delivery
        // for the recipient's username. The method returns whether that send succeeds or throws,
        // so no device-type branch runs and no title or link is sent.
        if (PushMessageInitUtil.isUserAnyOffice) {
            AnyofficeService anyOfficeServer = AnyofficeService.getInstance();
            try {
                anyOfficeServer.sendMsg(pushCotent, username);
                return;
            } catch (Exception e) {
                Log.error("sendMessage to MQTTServer error:message:{}", message.toString());
                return;
            }
        }

        if (pushCotent == null || pushCotent.isEmpty()) {
            Log.info("pushContent is null .message :{} ", message.toString());
            return;
        }

        String push_link = null;
        if (json.containsKey("push_link")) {
            push_link = json.getString("push_link");
        }

        // 开启notice_info时按发送方取通知标题
        String title = null;
        // getTitle may return null when its property is unset. Several branches below then fill in
        // a fixed default title, while the others pass the null on.
        if (JiveGlobals.getBooleanProperty("notice_info", false)) {
            title = getTitle(message.getFrom().getNode());
        }

        // The device type string picks exactly one sender; types 121 and 122 repeat the 113 and
        // 114 calls. Any exception thrown by a sender is logged with its message only and
        // swallowed, so the caller does not learn that the push failed.
        try {
            if ("101".equals(pd.getType())) {
                PushMessageToWeAPPJpushUtil.pushMessageToIos(pd.getType(), pd.getPackageName(), pd.getToken(), title, pushCotent, "YOUR_IOS_JPUSH_APP_KEY", "YOUR_IOS_JPUSH_MASTER_SECRET", targetType, targetId, secretGroupType, push_link, zh_name, false);
            } else if ("103".equals(pd.getType())) {
                if (title == null || title.isEmpty()) {
                    title = "E-Mobile7";
                }
                WeAppPushUtil weAppPushUtil = WeAppPushUtil.getInstance();
                weAppPushUtil.pushMessageToJPushAndroid(pd.getPackageName(), pd.getToken(), title, pushCotent, targetType, targetId, push_link, "YOUR_ANDROID_JPUSH_APP_KEY", "YOUR_ANDROID_JPUSH_MASTER_SECRET", zh_name);
            } else if ("105".equals(pd.getType())) {
                if (title == null || title.isEmpty()) {
                    title = "E-Mobile7";
                }
                WeAppPushUtil weAppPushUtil = WeAppPushUtil.getInstance();
                weAppPushUtil.pushMessageToHuawei(pd.getPackageName(), pd.getToken(), targetType, targetId, push_link, title, pushCotent, "weaver.fw.com.WelcomeActivity", zh_name);
            } else if ("104".equals(pd.getType())) {
                if (title == null || title.isEmpty()) {
                    title = "E-Mobile";
                }
                WeAppPushUtil weAppPushUtil = WeAppPushUtil.getInstance();
                weAppPushUtil.pushMessageToXiaoMi(pd.getPackageName(), pd.getToken(), targetType, targetId, push_link, title, pushCotent, zh_name);
            } else if ("106".equals(pd.getType())) {
                if (title == null || title.isEmpty()) {
                    title = "EM7内测版";
                }
                PushMessageToWeAPPJpushUtil.pushMessageToIos(pd.getType(), pd.getPackageName(), pd.getToken(), title, pushCotent, "YOUR_IOS_BETA_JPUSH_APP_KEY", "YOUR_IOS_BETA_JPUSH_MASTER_SECRET", targetType, targetId, secretGroupType, push_link, zh_name, false);
            } else if ("110".equals(pd.getType())) {
                WeAppPushUtil weAppPushUtil = WeAppPushUtil.getInstance();
                DatabaseUtil db = new DatabaseUtil();
                // Branches that use pushMessageToApns read the recipient's badge count from the
                // database on every push and pass it along with the text.
                int badge = db.getBadgeByUserId(message.getTo().getNode());
                weAppPushUtil.pushMessageToApns(pd.getPackageName(), pd.getToken(), targetType, targetId, push_link, title, pushCotent, badge, secretGroupType, "default", false, "5", zh_name);
            } else if ("112".equals(pd.getType())) {
                WeAppPushUtil weAppPushUtil = WeAppPushUtil.getInstance();
                weAppPushUtil.pushMessageToFireBase(pd.getPackageName(), title, pushCotent, pd.getToken(), zh_name, targetId);
            } else if ("113".equals(pd.getType())) {
                if (title == null || title.isEmpty()) {
                    title = "E-Mobile7";
                }
                WeAppPushUtil weAppPushUtil = WeAppPushUtil.getInstance();
                weAppPushUtil.pushMessageToViVo(pd.getPackageName(), pd.getToken(), targetType, targetId, push_link, title, pushCotent, zh_name);
            } else if ("121".equals(pd.getType())) {
                if (title == null || title.isEmpty()) {
                    title = "E-Mobile7";
                }
                WeAppPushUtil weAppPushUtil = WeAppPushUtil.getInstance();
                weAppPushUtil.pushMessageToViVo(pd.getPackageName(), pd.getToken(), targetType, targetId, push_link, title, pushCotent, zh_name);
            } else if ("114".equals(pd.getType())) {
                if (title == null || title.isEmpty()) {
                    title = "E-Mobile7";
                }
                WeAppPushUtil weAppPushUtil = WeAppPushUtil.getInstance();
                weAppPushUtil.pushMessageToOppo(pd.getPackageName(), pd.getToken(), targetType, targetId, push_link, title, pushCotent, zh_name);
            } else if ("122".equals(pd.getType())) {
                if (title == null || title.isEmpty()) {
                    title = "E-Mobile7";
                }
                WeAppPushUtil weAppPushUtil = WeAppPushUtil.getInstance();
                weAppPushUtil.pushMessageToOppo(pd.getPackageName(), pd.getToken(), targetType, targetId, push_link, title, pushCotent, zh_name);
            } else if ("116".equals(pd.getType())) {
                WeAppPushUtil weAppPushUtil = WeAppPushUtil.getInstance();
                DatabaseUtil db = new DatabaseUtil();
                if (title == null || title.isEmpty()) {
                    title = "EM7内测版";
                }
                int badge = db.getBadgeByUserId(message.getTo().getNode());
                // Unlike type 110, this branch and type 111 pass a fixed bundle name instead of
                // the registered pd.getPackageName(), and they differ from each other in the
                // trailing code argument.
                weAppPushUtil.pushMessageToApns("com.tanhas.emobile7", pd.getToken(), targetType, targetId, push_link, title, pushCotent, badge, secretGroupType, "default", false, "4", zh_name);
            } else if ("111".equals(pd.getType())) {
                if (title == null || title.isEmpty()) {
                    title = "E-Mobile7";
                }
                WeAppPushUtil weAppPushUtil = WeAppPushUtil.getInstance();
                DatabaseUtil db = new DatabaseUtil();
                int badge = db.getBadgeByUserId(message.getTo().getNode());
                weAppPushUtil.pushMessageToApns("com.zalmevel.emobile7", pd.getToken(), targetType, targetId, push_link, title, pushCotent, badge, secretGroupType, "default", false, "5", zh_name);
            } else if ("201".equals(pd.getType()) || "202".equals(pd.getType())
                    || "203".equals(pd.getType()) || "204".equals(pd.getType())
                    || "205".equals(pd.getType()) || "206".equals(pd.getType())) {
                // Types 201 to 206 share one sender, which also receives the type itself.
                PushMessageWithPackage.pushMessageWithPackage(pd.getType(), pd.getPackageName(), pushCotent, pd.getToken(), targetType, targetId, push_link, zh_name, title);
            } else if ("301".equals(pd.getType()) || "302".equals(pd.getType())) {
                // These senders take only the text, the token and the type; no target, link, title
                // or display name is passed.
                PushMessageForGePush.pushMessageToGePush(pushCotent, pd.getToken(), pd.getType());
            } else if ("401".equals(pd.getType()) || "402".equals(pd.getType())) {
                PushMessageForBingoJpush.pushMessageForBingoJPush(pushCotent, pd.getToken(), pd.getType());
            } else if ("501".equals(pd.getType()) || "502".equals(pd.getType())) {
                // getRealUserId reduces the recipient node to its user id, e.g. "1001|abc" becomes
                // "1001".
                TaibaoPushUtil.pushMessageUtil(pushCotent, getRealUserId(jid.getNode()), targetId, targetType, push_link, pd.getType());
            } else {
                // Unrecognised device types are logged and nothing is sent.
                Log.warn("all pass ,jid is: {}, pushdevice type is: {}", message.getTo(), pd.getType());
            }
        } catch (Exception e) {
            Log.error("push failed, unknown exception, to jid:{}, msgid:{}, err:{}", jid.toString(), message.getID(), e.getMessage());
        }
    }

    /**
     * Returns the part of imUserId before the first "|", but only when that separator is past
     * index 0. So "1001|abc" gives "1001", while "|abc", a string without "|", an empty string or
     * null is returned unchanged.
     */
    private String getRealUserId(String imUserId) {
        String result = null;
        if (imUserId != null && !imUserId.isEmpty() && imUserId.indexOf("|") > 0) {
            result = imUserId.substring(0, imUserId.indexOf("|"));
        } else {
            result = imUserId;
        }
        return result;
    }


    /**
     * Sender nodes starting with "a_" or "s_" count as system senders and get the sysnotice_info
     * title; all others get msgnotice_info. Either property may be unset, which gives null.
     */
    private String getTitle(String fromJid) {
        if (fromJid != null && (fromJid.startsWith("a_") || fromJid.startsWith("s_"))) {
            return JiveGlobals.getProperty("sysnotice_info");
        }
        return JiveGlobals.getProperty("msgnotice_info");

    }

    /**
     * Decides, for a do-not-disturb group message, whether the recipient was mentioned, returning
     * "1" for yes and "0" for no. The ids come from extra.msg_at_userid, which is either the
     * literal msg_at_all or a comma-separated list compared exactly with the recipient's user id.
     * For "7,12" and username "12|abc" the second entry matches and "1" is returned, while " 12"
     * with a leading space would not match. A missing extra, an empty list or any parse error
     * yields "0".
     */
    private String msgAtUtil(JSONObject json, String username) {
        String isAt = "0";
        String userId = getUserIDByUsername(username);
        try {
            String msg_at_userid = null;
            if (json != null && json.containsKey("extra")) {
                String extra = json.getString("extra");
                JSONObject extraJ = JSONObject.parseObject(extra);
                if (extraJ != null && extraJ.containsKey("msg_at_userid")) {
                    msg_at_userid = extraJ.getString("msg_at_userid");
                }
            }

            if (msg_at_userid == null || msg_at_userid.isEmpty()) {
                return isAt;
            } else {
                if ("msg_at_all".equals(msg_at_userid)) {
                    return "1";
                } else {
                    String[] msgAtStr = msg_at_userid.split(",");
                    for (int i = 0; i < msgAtStr.length; i++) {
                        String s = msgAtStr[i];
                        if (s != null && s.equals(userId)) {
                            isAt = "1";
                            return isAt;
                        }
                    }
                    return "0";
                }
            }
        } catch (Exception e) {
            Log.error("msgAtUtil ,userId:{},json:{},error:{},{}", userId, json, e.getMessage(), e);
            isAt = "0";
        }

        return isAt;
    }

    /**
     * Cuts username at the first "|": "12|abc" gives "12", "|abc" gives an empty string, and a
     * name without "|" is returned as is. Unlike getRealUserId it also cuts when the separator
     * comes first, and a null username throws.
     */
    private String getUserIDByUsername(String username) {
        if (username.contains("|")) {
            int index = username.indexOf("|");
            String userId = username.substring(0, index);
            return userId;
        }
        return username;
    }

    /**
     * Builds the text for an FW:CMDMsg. In a secret group (secretGroupType "1" or "2") only the
     * localized receive.a.message text is returned. Otherwise the body's content must hold para,
     * then ding, then a non-empty content, each nested as a JSON string; any missing level returns
     * null. The result is the localized push.notice.ding label, a colon, then either the bare ding
     * text or the sendid user's localized name, a colon and the text. For example, label "Ding",
     * name "Sender" and text "hi" give "Ding:Sender:hi", which is then cut to the configured
     * length.
     */
    private String getPushContentFormFWCMDMSG(JID fromJID, JSONObject json, String language, JID toJID) {
        String pushContent = null;
        String dingContent = null;
        String content = null;
        if (fromJID.getDomain().startsWith("group.")) {
            String groupId = fromJID.getResource();
            try {
                Group group = groupManager.getGroup(groupId);
                String secretGroupType = (String) group.getProperties().getOrDefault("secretGroupType", "0");
                if ("1".equals(secretGroupType) || "2".equals(secretGroupType)) {//如果是密聊或密聊（含图片）不带
                    return LanguageUtil.getInstance().getLanguage(language, "receive.a.message");
                }

            } catch (GroupNotFoundException e) {
                Log.error("getPushContentFormFWCMDMSG,group not found:{}", groupId);
            }
        }
        String pushContentBefore = null;

        if (json != null && json.containsKey("content")) {
            content = json.getString("content");
        }

        try {
            if (content != null && !content.isEmpty()) {
                UserManager userManager = UserManager.getInstance();
                // The lookup's result is unused, but it throws UserNotFoundException for an
                // unknown sender, which the catch below turns into null.
                userManager.getUser(fromJID.getNode());
                pushContentBefore = LanguageUtil.getInstance().getLanguage(language, "push.notice.ding"); // 多语言处理
                JSONObject jsonContent = JSON.parseObject(content);
                if (jsonContent == null || !jsonContent.containsKey("para")) {
                    return null;
                }
                String para = jsonContent.getString("para");
                if (para == null || para.isEmpty()) {
                    return null;
                }
                JSONObject jsonPara = JSON.parseObject(para);

                if (jsonPara == null || !jsonPara.containsKey("ding")) {
                    return null;
                }
                String ding = jsonPara.getString("ding");
                JSONObject jsonDing = JSON.parseObject(ding);
                String msgcontent = null;
                String sendid = null;

                if (jsonDing == null || !jsonDing.containsKey("content")) {
                    return null;
                }

                msgcontent = jsonDing.getString("content");

                if (msgcontent == null || msgcontent.isEmpty()) {
                    return null;
                }
                if (jsonDing != null && jsonDing.containsKey("sendid")) {
                    sendid = jsonDing.getString("sendid");
                }

                if (sendid == null || sendid.isEmpty()) {
                    dingContent = msgcontent;
                } else {
                    // sendid is compared with the recipient's user id, the node part before "|",
                    // so the person who sent the ding is not notified of it.
                    String toUserId = getUserIDByUsername(toJID.getNode());
                    // 当发现发送者的userId和发消息给的人的toUserId相同时，直接返回null，不需要推送该消息
                    if (sendid.equals(toUserId)) {
                        Log.info("ding message not push to sender .fromJID :{} ,json :{} ", fromJID, json);
                        return null;
                    }

                    // The ding sender's account name is rebuilt as "<sendid>|<SYSTEM_UDID>" in
                    // lower case; if no such user exists, the exception lands in the catch and no
                    // text is produced.
                    String dingUsername = sendid + "|" + ServerInfo.SYSTEM_UDID;
                    dingUsername = dingUsername.toLowerCase();
                    User dingUser = userManager.getUser(dingUsername);
                    dingContent = MultilingualUtil.formatMultiLang(dingUser.getName(), language) + ":" + msgcontent;
                }
            } else {
                return null;
            }
            pushContent = pushContentBefore + ":" + dingContent;
        } catch (Exception e) {
            Log.error("getPushContentFormFWCMDMSG.fromJID:{},json:{},error:{}", fromJID, json, e.getMessage());
            return null;
        }

        // The length cap is maxPushContent (default 50), itself capped by
        // maxServerAllowedPushContent (default 300). With the defaults, an 80-character text
        // becomes its first 50 characters plus "...", 53 in all, and a maxPushContent of 400 is
        // lowered to 300.
        int maxPushContent = JiveGlobals.getIntProperty("maxPushContent", 50);
        if(maxPushContent > JiveGlobals.getIntProperty("maxServerAllowedPushContent", 300)){
            maxPushContent = JiveGlobals.getIntProperty("maxServerAllowedPushContent", 300);
        }

        if (pushContent != null && pushContent.length() > maxPushContent) {
            pushContent = pushContent.substring(0, maxPushContent);
            pushContent += "...";
        }
        return pushContent;
    }

    /**
     * Builds the email account name "<id>|mails" on first use and keeps it in the static field; an
     * empty id from getUDID still yields "|mails", and that value is kept.
     */
    private String getEmailPushName(){
        if(emailPushName == null){
            emailPushName = getUDID() + "|mails";
        }
        return emailPushName;
    }

    /**
     * Reads the rongAppUDIDNew value from mobileProperty. A row with a null value gives an empty
     * string. With no row at all, a random six-character lowercase id is generated, inserted and
     * returned, so later calls find it. Any database error is logged and yields an empty string.
     */
    private String getUDID() {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement("select * from mobileProperty where name ='rongAppUDIDNew'");
            rs = pstmt.executeQuery();

            if (rs.next()) {
                String propvalue = rs.getString("propvalue");
                if (propvalue != null) {
                    return propvalue;
                }
                return "";
            }

            // The select statement is closed before pstmt is reused for the insert, because the
            // finally block only closes the statement pstmt points to at the end.
            DbConnectionManager.closeStatement(pstmt);
            String UDID = UDIDUtil.getRandomLowercase(6);

            pstmt = con.prepareStatement("insert into mobileProperty (name,propValue) values (?,?)");
            pstmt.setString(1, "rongAppUDIDNew");
            pstmt.setString(2, UDID);
            pstmt.execute();

            return UDID;
        } catch (Exception e) {
            Log.error("getUDID,error:{}", e.getMessage());
            return "";
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
    }

    /**
     * Builds the notification text from a prefix of the sender's localized name, plus "(group
     * description)" in groups, and a colon, followed by a text chosen by objectName. Senders whose
     * node starts with "a_" or "s_" take the raw content; other senders get a localized label per
     * known type, with text and share messages adding the body content. For example, "Sender" in
     * group "Team" sending RC:TxtMsg "hi" gives "Sender(Team):hi".
     */
    public String getPushContent(JID fromJID, JSONObject json, String language) {
        String pushContent = "";
        String pushBeforeText = "";
        String content = "";
        try {
            User user = userManager.getUser(fromJID.getNode());
            // A user manager that returns no user ends the build with null.
            if (user == null) {
                return null;
            }
            String name = user.getName();
            pushBeforeText = MultilingualUtil.formatMultiLang(name, language);
            // In a secret group (secretGroupType "1" or "2") only the localized receive.a.message
            // text is returned, without name, content or length cap; a missing group just leaves
            // the description out.
            if (fromJID.getDomain().startsWith("group.")) {
                String groupId = fromJID.getResource();
                try {
                    Group group = groupManager.getGroup(groupId);
                    String secretGroupType = (String) group.getProperties().getOrDefault("secretGroupType", "0");
                    if ("1".equals(secretGroupType) || "2".equals(secretGroupType)) {//如果是密聊或密聊（含图片）不带
                        return LanguageUtil.getInstance().getLanguage(language, "receive.a.message");
                    }
                    pushBeforeText += "(" + group.getDescription() + ")";
                } catch (GroupNotFoundException e) {
                    Log.error("getPushContent,group not found:{}", groupId);
                }

            }

            // The colon is added only when the name produced some text.
            if (!pushBeforeText.isEmpty()) {
                pushBeforeText = pushBeforeText + ":";
            }

            String objectName = json.getString("objectName");
            // An objectName matched by none of the checks below, such as FW:VoIPMsg, leaves
            // content empty, so the result is the prefix alone.
            if (!fromJID.getNode().startsWith("a_") && !fromJID.getNode().startsWith("s_")) {
                if (objectName.equals("RC:TxtMsg")) {
                    content = json.getString("content");
                }
                if (objectName.equals("RC:VcMsg")) {
                    content = LanguageUtil.getInstance().getLanguage(language, "push.notice.Vc"); // 多语言处理
                }
                if (objectName.equals("RC:LBSMsg")) {
                    content = LanguageUtil.getInstance().getLanguage(language, "push.notice.lbs"); // 多语言处理
                }
                if (objectName.equals("RC:ImgMsg")) {
                    content = LanguageUtil.getInstance().getLanguage(language, "push.notice.img"); // 多语言处理
                }
                if (objectName.equals("FW:UniteMsg")) {
                    content = LanguageUtil.getInstance().getLanguage(language, "push.notice.uniteMsg"); // 多语言处理
                }
                if ("RC:ExpMsg".equals(objectName)) {
                    content = LanguageUtil.getInstance().getLanguage(language, "push.notice.ExpMsg"); // 多语言处理
                }
                if ("FW:VoIPMsg".equals(objectName)) {
                }
                if (objectName.equals("FW:CustomMsg")) {
                    String extrastr = json.getString("extra");
                    JSONObject extra = JSON.parseObject(extrastr);
                    if (extra != null && "weaver_shakeMsg".equals(extra.getString("pushType"))) {
                        content = LanguageUtil.getInstance().getLanguage(language, "push.notice.shake"); // 多语言处理
                    }
                }
                if (objectName.equals("FW:richTextMsg")) {
                    content = LanguageUtil.getInstance().getLanguage(language, "push.notice.richText"); // 多语言处理
                }
                if (objectName.equals("FW:attachmentMsg")) {
                    content = LanguageUtil.getInstance().getLanguage(language, "push.notice.attachment"); // 多语言处理
                }
                // Share messages prefer extra.sharetypename in brackets followed by the content.
                // Without it, extra.sharetype selects a localized label to put before the content,
                // and unknown share types use the content alone.
                if (objectName.equals("FW:CustomShareMsg") || objectName.equals("FW:CustomShareMsgVote")) {
                    String extrastr = json.getString("extra");
                    JSONObject extra = JSON.parseObject(extrastr);
                    String sharetypename = null;
                    String shareType = null;
                    if (extra != null && extra.containsKey("sharetypename")) {
                        sharetypename = extra.getString("sharetypename");
                    }
                    if (sharetypename != null && !sharetypename.isEmpty()) {
                        content = "[" + sharetypename + "]" + json.getString("content");
                    } else {
                        if (extra != null && extra.containsKey("sharetype")) {
                            shareType = extra.getString("sharetype");
                        }
                        if ("workflow".equals(shareType)) {
                            content = LanguageUtil.getInstance().getLanguage(language, "push.notice.shareWorkflow") + json.getString("content"); // 多语言处理
                        } else if ("meeting".equals(shareType)) {
                            content = LanguageUtil.getInstance().getLanguage(language, "push.notice.meeting") + json.getString("content"); // 多语言处理
                        } else if ("doc".equals(shareType)) {
                            content = LanguageUtil.getInstance().getLanguage(language, "push.notice.shareDoc") + json.getString("content"); // 多语言处理
                        } else if ("voting".equals(shareType)) {
                            content = LanguageUtil.getInstance().getLanguage(language, "push.notice.sharetypevote") + json.getString("content"); // 多语言处理
                        } else if ("crm".equals(shareType)) {
                            content = LanguageUtil.getInstance().getLanguage(language, "push.notice.crm") + json.getString("content"); // 多语言处理
                        } else if ("workplan".equals(shareType)) {
                            content = LanguageUtil.getInstance().getLanguage(language, "push.notice.workplan") + json.getString("content"); // 多语言处理
                        } else {
                            content = json.getString("content");
                        }
                    }
                }
                if (objectName.equals("RC:PublicNoticeMsg")) {
                    content = LanguageUtil.getInstance().getLanguage(language, "push.notice.PublicNotice"); // 多语言处理
                }
                if (objectName.equals("FW:PersonCardMsg")) {
                    content = LanguageUtil.getInstance().getLanguage(language, "push.notice.PersonCard") + json.getString("content"); // 多语言处理
                }
                pushContent = pushBeforeText + content;
            } else {
                // For system senders the raw content is cut to 100 characters first and then
                // replaced for the listed types; RC:TxtMsg and unlisted types keep the cut
                // content. The labels here come from LocaleUtils with the multirouter bundle
                // rather than from the device language.
                content = json.getString("content");
                if (content != null && content.length() > 100) {
                    content = content.substring(0, 100);
                }
                if (objectName.equals("RC:VcMsg")) {
                    content = LocaleUtils.getLocalizedString("push.notice.Vc", "multirouter"); // 多语言处理
                }
                if (objectName.equals("RC:LBSMsg")) {
                    content = LocaleUtils.getLocalizedString("push.notice.lbs", "multirouter"); // 多语言处理
                }
                if (objectName.equals("FW:UniteMsg")) {
                    content = LocaleUtils.getLocalizedString("push.notice.uniteMsg", "multirouter"); // 多语言处理
                }
                if (objectName.equals("RC:ImgMsg")) {
                    content = LocaleUtils.getLocalizedString("push.notice.img", "multirouter"); // 多语言处理
                }
                if ("RC:ExpMsg".equals(objectName)) {
                    content = LocaleUtils.getLocalizedString("push.notice.ExpMsg", "multirouter"); // 多语言处理
                }
                if (objectName.equals("FW:CustomMsg")) {
                    String extrastr = json.getString("extra");
                    JSONObject extra = JSON.parseObject(extrastr);
                    if (extra != null && "weaver_shakeMsg".equals(extra.getString("pushType"))) {
                        content = LocaleUtils.getLocalizedString("push.notice.shake", "multirouter"); // 多语言处理
                    }
                }
                if (objectName.equals("FW:richTextMsg")) {
                    content = LocaleUtils.getLocalizedString("push.notice.richText", "multirouter") + json.getString("content"); // 多语言处理
                }
                if (objectName.equals("FW:attachmentMsg")) {
                    content = LocaleUtils.getLocalizedString("push.notice.attachment", "multirouter"); // 多语言处理
                }
                if (objectName.equals("RC:PublicNoticeMsg")) {
                    content = LocaleUtils.getLocalizedString("push.notice.PublicNotice", "multirouter"); // 多语言处理
                }
                if (objectName.equals("FW:PersonCardMsg")) {
                    content = LocaleUtils.getLocalizedString("push.notice.PersonCard", "multirouter") + json.getString("content") + "]"; // 多语言处理
                }
                pushContent = pushBeforeText + content;
            }
        } catch (UserNotFoundException e) {
            Log.warn("getPushContent,user not found,user:{}", fromJID.getNode());
            if (json != null && json.containsKey("objectName")) {
                String objectName = json.getString("objectName");
                if (objectName.equals("RC:TxtMsg")) {
                    pushContent = json.getString("content");
                }
            }
        }

        // Same cap as in getPushContentFormFWCMDMSG. It applies after the sender prefix is added,
        // so a long name or group description uses up part of the limit.
        int maxPushContent = JiveGlobals.getIntProperty("maxPushContent", 50);
        if(maxPushContent > JiveGlobals.getIntProperty("maxServerAllowedPushContent", 300)){
            maxPushContent = JiveGlobals.getIntProperty("maxServerAllowedPushContent", 300);
        }

        if (pushContent != null && pushContent.length() > maxPushContent) {
            pushContent = pushContent.substring(0, maxPushContent);
            pushContent += "...";
        }

        return pushContent;
    }

}
