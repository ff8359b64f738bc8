/*
 * Answers group IQs in one namespace. A get request returns a JSON description of one group, built
 * from its member and admin lists and stored properties. Any other type dispatches on the JSON
 * "method" field to a strategy object registered in a static map. The get path checks membership,
 * copies properties into the reply map and may also repair the group in place: on a deleted group
 * it strips members, and on a group of type "0" it demotes surplus admins or promotes a member
 * when there is none. Failures on either path become an error reply.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.cache.redis.RedisPoolMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.IQ.strategy.IQStrategy;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessAddGroupUser;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessAddGroupUsers;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessCancelManagers;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessChangeGroupAdmin;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessChangeGroupName;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessCreateGroup;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessDeleteGroup;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessDeleteGroupUsers;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessExitGroup;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessGetAllGroups;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessGetSecretChat;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessMaxGroupMember;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessQRCodeAddGroup;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessSeeHistoryMsg;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessSetDisableMsgRead;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessSetDisableWords;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessSetGroupIcon;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessSetManager;
import org.jivesoftware.openfire.plugin.IQ.strategy.ProcessSetSecretGroupChat;
import org.jivesoftware.openfire.plugin.tag.GroupTagUtil;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.PersistableMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

/**
 * 创建或修改群组信息 ,群组修改，删除与查询的逻辑也在这个handle中。 这里用了策略模式。
 * 每个操作对应一个 {@link IQStrategy} 实现类，并在 handlerMap 中按方法名称注册。
 * 目前这个类方法是根据接口的方法名称进行区分的，具体的规则在{@link GroupIQHandle#handleIQ} 
 *
 */
public class GroupIQHandle extends IQHandler {

    private static final Logger Log = LoggerFactory.getLogger(GroupIQHandle.class);

    private String GROUP_XMLNS = "http://zalmevel.com.cn/group";
    private GroupManager groupManager;
    private UserManager userManager;
    /**
     * Registers the handler for IQs whose child is query in the namespace above; GROUP_XMLNS is
     * declared earlier, so it is already set when this initializer runs.
     */
    private IQHandlerInfo info = new IQHandlerInfo("query", GROUP_XMLNS);

    /**
     * Shared by every instance, with one strategy object per method name, so each strategy serves
     * concurrent requests; a method name missing here makes handleIQ fail with an error reply.
     */
    private static Map<String,IQStrategy> handlerMap = new HashMap<>() ;
    
    static{
        handlerMap.put("addGroupUsers", new ProcessAddGroupUsers());
        handlerMap.put("cancelManagers", new ProcessCancelManagers());
        handlerMap.put("changeGroupAdmin", new ProcessChangeGroupAdmin());
        handlerMap.put("changeGroupName", new ProcessChangeGroupName());
        handlerMap.put("createGroup", new ProcessCreateGroup());
        handlerMap.put("deleteGroup", new ProcessDeleteGroup());
        handlerMap.put("deleteGroupUsers", new ProcessDeleteGroupUsers());
        handlerMap.put("exitGroup", new ProcessExitGroup());
        handlerMap.put("getAllGroups", new ProcessGetAllGroups());
        
        handlerMap.put("seeHistoryMsg", new ProcessSeeHistoryMsg());
        handlerMap.put("setDisableMsgRead", new ProcessSetDisableMsgRead());
        handlerMap.put("setDisableWords", new ProcessSetDisableWords());
        handlerMap.put("setGroupIcon", new ProcessSetGroupIcon());
        handlerMap.put("setManager", new ProcessSetManager());
        handlerMap.put("setCommonMembersAddGroupUser", new ProcessAddGroupUser());
        handlerMap.put("setQRCodeAddGroupUser", new ProcessQRCodeAddGroup());
        handlerMap.put("setMaxGroupMember", new ProcessMaxGroupMember());
        handlerMap.put("getSecretChat", new ProcessGetSecretChat());
        handlerMap.put("setSecretGroupChat", new ProcessSetSecretGroupChat());
    }
    
    /**
     * The name goes to the server's handler module; the managers are the server-wide singletons
     * used by the get path.
     */
    public GroupIQHandle() {
        super("GroupIQHandle");
        groupManager = GroupManager.getInstance();
        userManager = UserManager.getInstance();
    }

    /**
     * Builds the reply with an empty query child and fills it with the JSON of result. For get,
     * the map is filled in place; otherwise the strategy returns the map to send, which may be a
     * different one from the map passed in.
     */
    public IQ handleIQ(IQ packet) throws UnauthorizedException {
        try {
            Map<String, Object> result = new HashMap<String, Object>();
            JID fromJID = packet.getFrom();
            IQ reply = IQ.createResultIQ(packet);
            Element elereply = reply.getElement();
            Element ele = elereply.addElement("query");
            // The request payload is JSON carried as the text of the query element.
            String data = packet.getElement().elementText("query");
            String method = null;
            long startTime = System.currentTimeMillis();
            // Only get reads; set, and any other type, goes through the strategy table.
            if (packet.getType().equals(IQ.Type.get)) {
                processGet(result,fromJID,data);
            } else {
                JSONObject json = JSON.parseObject(data);
                method = (String) json.get("method");
                // An unknown or missing method gives null here, and the call below then throws
                // into the catch, which yields an error reply.
                IQStrategy iqStrategy = handlerMap.get(method);
                 result = iqStrategy.process(fromJID,json,result);
            }
            ele.addText(JSON.toJSONString(result).toString());
            long endTime = System.currentTimeMillis();
            // method stays null on the get path, so only strategy calls are logged with their
            // timing.
            if(null != method){
                Log.info("method:{}.from:{},data:{},result:{},cost : {} ms ,Completed", new Object[] { method, fromJID,data,JSON.toJSONString(result).toString(),  endTime - startTime });
            }
            
            return reply;
        } catch (Exception e) {
            // Any exception, including a group that is not found or malformed JSON, turns into an
            // error-typed copy of the result reply, with no query payload.
            Log.warn("GroupIQHandler,packet={},error={}", packet.toString() , e.getMessage());
            IQ error = IQ.createResultIQ(packet);
            error.setType(IQ.Type.error);
            return error;
        }
    }

    /**
     * 根据json 中的对应的方法名称 进行对应的响应
     * @param result
     * @param fromJID
     * @param data
     * @return
     */
    private Map<String, Object> processSet(Map<String,Object> result, JID fromJID,String data) {
          JSONObject  json = JSON.parseObject(data);
          
        String method = (String) json.get("method");
                IQStrategy iqStrategy = handlerMap.get(method);
         result = iqStrategy.process(fromJID,json,result);
         return result;
    }

    /**
     * 群组信息查询 
     */
    private void processGet(Map<String, Object> result, JID fromJID,String data) throws GroupNotFoundException {
        // Looks up the group named by groupId in the JSON, optionally reloading it from the
        // database, and writes the reply fields into result; a missing group throws
        // GroupNotFoundException up to handleIQ.
        JSONObject  json = JSON.parseObject(data);
        String groupId = (String) json.get("groupId");

        boolean flushGroupInfoFromDb = false ;
        
        // Reloading stays off unless the system property flush.group.info is true; then the Redis
        // marker checked in checkGroupNeedFlush decides.
        if(JiveGlobals.getBooleanProperty("flush.group.info",false)){ //系统属性 -》Ofproperty表
            flushGroupInfoFromDb = checkGroupNeedFlush(groupId);
        }
        
        // A true flush flag asks the manager to reload the group instead of using its cache.
        Group group = groupManager.getGroup(groupId , flushGroupInfoFromDb); 
        // Only a member or an admin reads the group; once it is deleted (members and admins are
        // then left out below) its former members still learn that.
        if (!group.getAll().contains(fromJID.asBareJID()) && !"true".equals(group.getProperties().get("deleteGroup"))) {
            result.put("error", "not group member.");
            return;
        }
        
        result.put("groupId", groupId);
        result.put("groupName", group.getDescription());

        Collection<JID> members = group.getMembers();
        // Member names are the lowercased node parts; the domain is dropped here and restored with
        // xmppDomain when the group is edited below.
        List<String> mems = new ArrayList<String>();
        for (JID jid : members) {
            mems.add(jid.getNode().toLowerCase());
        }

        Set<String> adminis = new HashSet<String>();
        // Admins go into both lists, so mems holds every user and getGroupProp can test manager
        // candidates against it.
        for (JID jid : group.getAdmins()) {
            mems.add(jid.getNode().toLowerCase());
            adminis.add(jid.getNode().toLowerCase());
        }
        // getGroupProp fills result with the stored properties, including groupType, deleteGroup
        // and secretGroupType, which are read below.
        getGroupProp(groupId, result, mems, adminis);
        
        String groupType = (String) result.get("groupType");//同一个人所创建的组成员数据可能不一致， 如果没有删除置成一致。
        
        // result holds these same list objects and is serialized only after processGet returns, so
        // later in-place changes to them, such as an elected admin, appear in the reply.
        result.put("members", mems);
        result.put("admins", adminis);

        String secretGroupType = null ;
        // getGroupProp always puts secretGroupType with default "0" unless its own group lookup
        // failed, so this stays null only in that case.
        if(result != null && result.containsKey("secretGroupType")){
            secretGroupType = (String)result.get("secretGroupType");
        }
        // A group of type "1" returns early with the other party's id and skips the tags and the
        // admin repair. Example: caller node "42|ios" with members "42|pc" and "77|pc" gives "77".
        if("1".equals(secretGroupType)){
            result.put("secretGroupTargetId", getSecretChatTargetId(conNodeToID(fromJID.getNode()),groupId));
            return;
        }
        
        //获取组成员tag
        GroupTagUtil gtu = new GroupTagUtil () ;
        // Tags are looked up for the caller's own node within this group.
        Set<String> groupTagValues = gtu.getGroupUserTag(groupId,fromJID.getNode());
        result.put("groupTagValues", groupTagValues);
        
        String xmppDomain = XMPPServer.getInstance().getServerInfo().getXMPPDomain();
        
        // For a deleted group, each listed user is removed from the group's live collections and
        // the local lists are replaced with empty ones; because result holds the key deleteGroup,
        // neither repair below runs.
        if(result.containsKey("deleteGroup")&& "true".equals((String)result.get("deleteGroup"))){
            for (String mem : mems) {
                group.getMembers().remove(new JID(mem ,xmppDomain , null));
            }
            for (String admin : adminis) {
                group.getAdmins().remove(new JID(admin ,xmppDomain , null));
            }
            mems = new ArrayList<String>();
            adminis = new HashSet<String>() ;
        }
        
        // A deleteGroup property of any value, even "false", skips both repairs. With two or more
        // admins in a type "0" group, every one is demoted to member; adminis keeps its entries,
        // so the election below does not run in the same request.
        if("0".equals(groupType)  && !result.containsKey("deleteGroup") && adminis!=null && adminis.size() >1){
            Log.info("group has more group admin.groupId:{},adminis:{}",groupId,adminis);
            
            for (String admin : adminis) {
                // The trailing true skips stringprep on these already lowercased names.
                group.getAdmins().remove(new JID(admin , xmppDomain, null  ,true));
                group.getMembers().add(new JID(admin ,xmppDomain , null ,true));
            }
        }
        
        
        // adminis.size() ==0 说明是讨论式群组，但是没有群经理。 则 选举一个成员为群经理
        if("0".equals(groupType)  && !result.containsKey("deleteGroup") && adminis!=null && adminis.size() ==0){
            Log.info("group not has group admin,groupId :{} ",groupId);
            // Elects the first name in mems. Since adminis is empty here, mems holds members only,
            // so members [bob, amy] make bob the admin. A group with no members is left unchanged.
            Iterator<String> iterator = mems.iterator();
            if(iterator.hasNext()){
                String member = iterator.next() ;
                group.getMembers().remove(new JID(member ,xmppDomain , null ,true));
                group.getAdmins().add(new JID(member ,xmppDomain , null,true));
                // Moving the name across the local lists makes the reply match the group's new
                // admin.
                mems.remove(member);
                adminis.add(member);
            }
        }
    }
    
    /**
     * 判断该群组信息 是否需要flush
     * 
     * @param groupName
     * @return
     */
    private boolean  checkGroupNeedFlush(String groupName){
        // Uses the Redis key groupflush:<id> as a marker. When it is absent or empty, the method
        // sets it and returns true, so the first read in each expiry window reloads the group and
        // later reads use the cache until the key expires. With no pool, or on any Redis error, it
        // returns true and the read reloads.
        try {
          RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
          if(null == redisPoolMgr){ 
              return true;
          }
          
          String str = redisPoolMgr.get("groupflush:" + groupName);
          if (null == str || str.isEmpty()) {
              // The expiry comes from the property groupflushExpire, default 3600, and is passed
              // to setex.
              int  expire = JiveGlobals.getIntProperty("groupflushExpire", 3600 );
              //标记需要flush
              redisPoolMgr.setex("groupflush:" + groupName, groupName , expire); 
              return true;
          }
          return false;
      } catch (Exception e) {
          Log.error("checkGroupNeedFlush ,error :{} ,groupName:{},e:{}",new Object[] { e.getMessage(),groupName,e });
          return true;
      }
    }
    
    
    /**
     * 获取在线聊天接受消息的 对象id（如果是自己的多端登录,直接返回自己）
     * @param userId
     * @param groupId
     * @return
     */
    private String getSecretChatTargetId(String userId,String groupId){
        // Starts from the caller's own id, so a group whose members all share that id, such as one
        // user's several devices, returns it unchanged. Otherwise the first member with a
        // different id wins, in the group's iteration order. Lookup errors are logged and also
        // fall back to the caller's id.
        String targetId = userId;
        try {
            Group group = GroupManager.getInstance().getGroup(groupId);
            Collection<JID> members = group.getAll();
            for(JID jid:members){
                String node = jid.getNode();
                String nodeUserId = conNodeToID(node);
                if(nodeUserId.equals(userId)){
                    continue;
                }else {
                    targetId = nodeUserId;
                    break;
                }
            }
        } catch (Exception e) {
            Log.error("getSecretChatTargetId ,error ,userId :{},groupId:{},error:{},e:{}",new Object[] {userId,groupId,e.getMessage(),e });
        }
        return targetId ;
    }
    
    /**
     * 转换node到userId
     * @param node
     * @return
     */
    private static String conNodeToID(String  node){
      //如果是推送 name 直接返回
      if (node.startsWith("push|")) {
        // Push nodes carry no user id and map to "-1".
        return "-1";
      }
      //找出 | 的位置
      int i = node.indexOf("|");
      // The user id is the part before the first bar: "123|ios" gives "123", a leading bar as in
      // "|x" gives "-1", and a node without a bar is returned whole.
      if (i > 0) {
        String userId = node.substring(0, i);
        return userId;
      }
      if (i == 0) {
        return "-1";
      }
      return node;
    }

    /**
     * Returned to the server so that IQs with this element and namespace are routed here.
     */
    public IQHandlerInfo getInfo() {
        return info;
    }

    /**
     * Copies selected group properties into result under the same key names. Most are put only
     * when stored. isDRCodeAddGroupUser and isCommonMembersAddGroupUser default to "true",
     * groupType to "0", maxGroupMember to "-1" and secretGroupType to "0", so processGet can read
     * these. mems must already include the admins for the manager filter. A missing group is
     * logged and leaves result without these keys.
     */
    private void getGroupProp(String groupId, Map<String, Object> result, List<String> mems,Set<String> admins) {
        Group group = null;
        try {
            group = groupManager.getGroup(groupId);

            /** prop属性处理 */
            PersistableMap<String, String> groupPropMap = group.getProperties();
            // 头像
            if (groupPropMap != null && groupPropMap.containsKey("groupIconUrl")) {
                String imageUrl = groupPropMap.get("groupIconUrl");
                result.put("groupIconUrl", imageUrl);
            }

            //禁用消息已读
            if (groupPropMap != null && groupPropMap.containsKey("isDisableMsgRead")) {
                String isDisableMsgRead = groupPropMap.get("isDisableMsgRead");
                // 为防止异常，统一返回类型，默认为：false
                if (!"true".equals(isDisableMsgRead)) {
                    isDisableMsgRead ="false";
                }
                result.put("isDisableMsgRead", isDisableMsgRead);
            }
            //屏蔽脏字
            if (groupPropMap != null && groupPropMap.containsKey("isDisableWords")) {
                String isDisableWords = groupPropMap.get("isDisableWords");
                if (!"true".equals(isDisableWords)) {
                    isDisableWords ="false";
                }
                result.put("isDisableWords", isDisableWords);
            }
            //禁止普通成员拉人
            if (groupPropMap != null && groupPropMap.containsKey("isDisableAddUser")) {
                String isDisableAddUser = groupPropMap.get("isDisableAddUser");
                result.put("isDisableAddUser", isDisableAddUser);
            }
            //群创建者
            if (groupPropMap != null && groupPropMap.containsKey("createUser")) {
                String createUser = groupPropMap.get("createUser");
                result.put("createUser", createUser);
            }
            //管理员
            if (groupPropMap != null && groupPropMap.containsKey("groupManagers")) {
                String groupManagers = groupPropMap.get("groupManagers");
                // groupManagers is stored as a JSON array of names; an empty string is passed
                // through as is.
                if (groupManagers != null && !groupManagers.isEmpty()) {
                    JSONArray groupManager = JSONArray.parseArray(groupManagers);
                    boolean groupManagerRemove = false ;
                    for (int i = 0; i < groupManager.size(); i++) {
                        String s = groupManager.getString(i).toLowerCase();
                        //判断管理员是否在成员里面，并且不在群主里面
                        if (!mems.contains(s) || admins.contains(s)) {
                            groupManager.remove(i--);
                            Log.error("groupManagers is not member or is admin :{} ",s);
                            groupManagerRemove = true ;
                        }
                    }
                    // Sent back as a JSON array string, the same shape as stored.
                    result.put("groupManagers", groupManager.toString());
                }else{
                    result.put("groupManagers", groupManagers);
                }
            }
            //是否删除群
            if (groupPropMap != null && groupPropMap.containsKey("deleteGroup")) {
                String deleteGroup = groupPropMap.get("deleteGroup");
                result.put("deleteGroup", deleteGroup);
            }
            //群聊创建时间
            if (groupPropMap != null && groupPropMap.containsKey("createtime")) {
                String createtime = groupPropMap.get("createtime");
                result.put("createtime", createtime);
            }
            //群头像类型
            if (groupPropMap != null && groupPropMap.containsKey("groupIconType")) {
                String groupIconType = groupPropMap.get("groupIconType");
                result.put("groupIconType", groupIconType);
            }
            //群头像用户id列表
            if (groupPropMap != null && groupPropMap.containsKey("groupIconUserIds")) {
                String groupIconUserIds = groupPropMap.get("groupIconUserIds");
                result.put("groupIconUserIds", groupIconUserIds);
            }
            //是否允许进群查看历史记录
            if (groupPropMap != null && groupPropMap.containsKey("seeHistoryMsg")) {
                String seeHistoryMsg = groupPropMap.get("seeHistoryMsg");
                result.put("seeHistoryMsg", seeHistoryMsg);
            }
            
            //是否允许通过二维码进群
            String isDRCodeAddGroupUser = "true";
            if (groupPropMap != null && groupPropMap.containsKey("isDRCodeAddGroupUser")) {
                isDRCodeAddGroupUser = groupPropMap.get("isDRCodeAddGroupUser");
            }
            result.put("isDRCodeAddGroupUser", isDRCodeAddGroupUser);
            
            //是否允许普通成员拉人进群
            String isCommonMembersAddGroupUser = "true";
            if (groupPropMap != null && groupPropMap.containsKey("isCommonMembersAddGroupUser")) {
                isCommonMembersAddGroupUser = groupPropMap.get("isCommonMembersAddGroupUser");
            }
            result.put("isCommonMembersAddGroupUser", isCommonMembersAddGroupUser);
            
            //群类型，
            String groupType = "0";
            if (groupPropMap != null && groupPropMap.containsKey("groupType")) {
                groupType = groupPropMap.get("groupType");
            }
            result.put("groupType", groupType);
            
            //成员个数上限
            String maxGroupMember = "-1";
            if (groupPropMap != null && groupPropMap.containsKey("maxGroupMember")) {
                maxGroupMember = groupPropMap.get("maxGroupMember");
            }
            result.put("maxGroupMember", maxGroupMember);

            //是否是在线组聊天 
            String secretGroupType = "0";
            if (groupPropMap != null && groupPropMap.containsKey("secretGroupType")) {
                secretGroupType = groupPropMap.get("secretGroupType");
            }
            result.put("secretGroupType", secretGroupType);
            
        } catch (GroupNotFoundException e) {
            Log.error("getGroupIcon error.group is not found.groupId:{},e:{}", groupId,e.getMessage());
        }
    }
}
