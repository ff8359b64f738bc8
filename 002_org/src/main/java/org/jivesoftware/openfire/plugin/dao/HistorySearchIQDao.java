/*
 * Pages through one user's chat history for one conversation and returns each row as an opBody
 * JSON string. searchHistoryMsg first picks a base SELECT for the database type and derives the
 * conversation key from the target type. It then appends filters for sender, time range, keyword,
 * message classes and the login user, collecting bound values in a list whose order must match the
 * placeholders. The same filtered query is used three ways: wrapped in a COUNT for the total,
 * re-counted up to a given message id to find that message's page, and wrapped with paging for the
 * rows. Each row is then shaped with getMsgTypeValueByName, DingUtil and the two static class-name
 * lists before the result map is returned.
 */
package org.jivesoftware.openfire.plugin.dao;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.database.DbConnectionManager.DatabaseType;
import org.jivesoftware.openfire.plugin.util.DingUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistorySearchIQDao {

    private static final Logger logger = LoggerFactory.getLogger(HistorySearchIQDao.class);
    /**
     * Parses stored dateTime text of exactly 19 characters, such as 2020-01-02 03:04:05.
     * FastDateFormat instances are immutable and can be shared across threads, so one static
     * instance serves every call.
     */
    private static FastDateFormat SDF_SIMPLE = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * Used for any non-numeric dateTime whose length is not 19, that is, values that carry a .SSS
     * millisecond part.
     */
    private static FastDateFormat SDF_ALL = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Rows whose class name is in this list get extra opBody keys merged in from the fullAmount
     * column. The static block below fills the list, and searchHistoryMsg reads it.
     */
    public static final List<String> GRAY_BAR_TYPE = new ArrayList<>();

    static{
        GRAY_BAR_TYPE.add("RC:DizNtf");
        GRAY_BAR_TYPE.add("RC:InfoNtf");
        GRAY_BAR_TYPE.add("FW:InfoNtf");
        GRAY_BAR_TYPE.add("RC:InfoNtfVote");
    }

    /**
     * 查询全部字段并处理消息类型
     */
    public static final List<String> FULL_AMOUNT_TYPE = new ArrayList<>();

    static{
        // Rows of these two classes also get the fullAmount merge, alongside the classes in
        // GRAY_BAR_TYPE.
        FULL_AMOUNT_TYPE.add("RC:VcMsg");
        FULL_AMOUNT_TYPE.add("RC:LBSMsg");
    }


    /**
     *
     * @param loginUserId 当前登录的用户id
     * @param fromUserId 发送人
     * @param targetId 单聊: 目标用户的id  群聊: 群id
     * @param targetType 会话类型
     * @param pageNumber 页数
     * @param msgType 消息类型集合
     */
    public Map<String, Object> searchHistoryMsg(String loginUserId,
                                                String fromUserId,
                                                String targetId,
                                                Integer targetType,
                                                Integer pageNumber,
                                                Integer pageSize,
                                                String startTime,
                                                String endTime,
                                                String keyword,
                                                String msgType,
                                                String dataId,
                                                String orderType,
                                                String senderId,
                                                Long totalCount){

            // Declared outside the try so the finally block can close whichever of them were
            // opened, even when an exception stops the work part way.
            Connection connection = null;
            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;
            Map<String, Object> result = new HashMap<>();
            // Collects one map per returned row. On an exception the rows gathered so far are
            // kept, because the catch only logs and the result map is still built and returned.
            List<Map<String, String>> msgObj = new ArrayList<>();
            try {

                connection = DbConnectionManager.getConnection();
                String sql = "";
                //根据排序方式查询
                if(StringUtils.isNotBlank(orderType) && orderType.equals("1")) {
                    // An orderType of "1" means ascending by id; any other value, including null
                    // or blank, gives descending. This ROW_NUMBER form provides the rn column that
                    // the SQL Server paging below filters on, and it survives only for database
                    // types not listed in the next branch.
                    sql = "SELECT ROW_NUMBER() OVER(ORDER BY HistoryMsg.id ASC) AS rn,HistoryMsg.id,fromUserId,targetId,targetType,GroupId,classname,msgContent,extra,type,imageUri,HistoryMsg.dateTime,HistoryMsg.msgid,fullAmount FROM HistoryMsg inner JOIN Social_historyMsgRight b ON HistoryMsg.msgid = b.msgId AND (b.isdel != 1 OR b.isdel IS NULL) WHERE groupid = ?";
                }else{
                    sql = "SELECT ROW_NUMBER() OVER(ORDER BY HistoryMsg.id DESC) AS rn,HistoryMsg.id,fromUserId,targetId,targetType,GroupId,classname,msgContent,extra,type,imageUri,HistoryMsg.dateTime,HistoryMsg.msgid,fullAmount FROM HistoryMsg inner JOIN Social_historyMsgRight b ON HistoryMsg.msgid = b.msgId AND (b.isdel != 1 OR b.isdel IS NULL) WHERE groupid = ?";
                }
                // For these types the rn column is dropped. Paging is done later with rownum
                // (Oracle-style types) or LIMIT (MySQL, PostgreSQL), and the ORDER BY is appended
                // separately instead of sitting inside an OVER clause.
                if (DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) ||
                    DbConnectionManager.getDatabaseType().equals(DatabaseType.dm) ||
                    DbConnectionManager.getDatabaseType().equals(DatabaseType.st)
                        || DbConnectionManager.getDatabaseType().equals(DatabaseType.jc)
                        || DbConnectionManager.getDatabaseType().equals(DatabaseType.ob)
                        || DbConnectionManager.getDatabaseType().equals(DatabaseType.gs)) {
                    sql = "SELECT HistoryMsg.id,fromUserId,targetId,targetType,GroupId,classname,msgContent,extra,type,imageUri,HistoryMsg.dateTime,HistoryMsg.msgid,fullAmount FROM HistoryMsg inner JOIN Social_historyMsgRight b ON HistoryMsg.msgid = b.msgId AND (b.isdel != 1 OR b.isdel IS NULL) WHERE groupid = ?";
                } else if (DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType()) ||
                        DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
                    sql = "SELECT HistoryMsg.id,fromUserId,targetId,targetType,GroupId,classname,msgContent,extra,type,imageUri,HistoryMsg.dateTime,HistoryMsg.msgid,fullAmount FROM HistoryMsg inner JOIN Social_historyMsgRight b ON HistoryMsg.msgid = b.msgId AND (b.isdel != 1 OR b.isdel IS NULL) WHERE groupid = ?";
                }

                //根据会话类型,来确定groupId
                String groupid = "";
                // These target types form a one-to-one conversation. Its key joins both user ids
                // with the smaller one first (case-insensitive), so both participants map to the
                // same key; fromUserId bob and targetId alice give alice-bob. Type 2 uses targetId
                // directly, and any other type leaves groupid empty.
                if(targetType == 1 ||
                        targetType == 9 ||
                        targetType == 102 ||
                        targetType == 103 ||
                        targetType == 104 ||
                        targetType == 112){
                    //单聊
                    if(fromUserId.compareToIgnoreCase(targetId) >= 0){
                        groupid = targetId + "-" + fromUserId;
                    }else{
                        groupid = fromUserId + "-" + targetId;
                    }
                }else if(targetType == 2){
                    groupid = targetId;
                }
                // 查询参数, 按占位符顺序
                List<String> sqlParams = new ArrayList<>();
                // The groupid value is always the first bound parameter, because the base query
                // ends with groupid = ?. Each later filter appends its placeholder and its value
                // together, which keeps sql and sqlParams in step.
                sqlParams.add(groupid);
                if (senderId != null && !senderId.isEmpty()) {
                    sql += " AND fromUserId = ?";
                    sqlParams.add(senderId);
                }
                if(StringUtils.isNotBlank(startTime)){
                    sql += " AND HistoryMsg.dateTime >= ?";
                    sqlParams.add(startTime);
                }
                if(StringUtils.isNotBlank(endTime)){
                    sql += " AND HistoryMsg.dateTime <= ?";
                    sqlParams.add(endTime);
                }
                // On the Oracle-like types the match ignores case by applying upper() to both
                // sides. On dm, msgContent first goes through dbms_lob.substr so the LOB column
                // can be compared as text. Elsewhere plain LIKE follows the database's own
                // collation, and the % wrapping lets the keyword match anywhere in the content.
                if (null != keyword && !keyword.isEmpty()) {
                    if (DbConnectionManager.getDatabaseType().equals(DatabaseType.dm)) {
                        sql += " AND upper(dbms_lob.substr(msgContent)) LIKE upper(?)";
                    } else if (DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) ||
                            DbConnectionManager.getDatabaseType().equals(DatabaseType.st)
                            || DbConnectionManager.getDatabaseType().equals(DatabaseType.jc)
                            || DbConnectionManager.getDatabaseType().equals(DatabaseType.ob)
                            || DbConnectionManager.getDatabaseType().equals(DatabaseType.gs)) {
                        sql += " AND upper(msgContent) LIKE upper(?)";
                    } else {
                        sql += " AND msgContent LIKE ?";
                    }
                    sqlParams.add("%" + keyword + "%");
                }else{
                    // Turning null into an empty string lets the later equals and isEmpty checks
                    // run without null tests.
                    keyword = "";
                }

                // With no msgType, a fixed class list is used: the full set of listed classes when
                // there is no keyword, and only the three classes searched by content when a
                // keyword is given.
                if(StringUtils.isBlank(msgType)){
                    if (keyword.equals("")) {
                        sql += " AND classname IN ('RC:TxtMsg','RC:ImgMsg','RC:VcMsg','RC:LBSMsg','FW:attachmentMsg','FW:PersonCardMsg','FW:CMDMsg','FW:richTextMsg','FW:LinkMsg','FW:NewsMsg','FW:CustomShareMsg','FW:VoIPMsg','FW:Extension_Msg','RC:PublicNoticeMsg','FW:UniteMsg','RC:ExpMsg')";
                    } else {
                        sql += " AND classname IN ('RC:TxtMsg','FW:attachmentMsg','FW:CustomShareMsg')";
                    }
                }else{
                    // A comma list such as RC:TxtMsg,RC:ImgMsg becomes IN (?,?), with each name
                    // added as a bound value. split keeps surrounding spaces, so the names must
                    // arrive without them.
                    String[] arrayMsgType = msgType.split(",");
                    for(int i=0;i<arrayMsgType.length;i++){
                        sqlParams.add(arrayMsgType[i]);
                        arrayMsgType[i] = "?";
                    }
                    sql += " AND classname IN ("+ StringUtils.join(arrayMsgType,",")+")";
                }
                //历史消息权限表 关联
                sql += " AND b.userId = ?";
                // Restricts rows to those the rights table grants to the login user; this is the
                // last placeholder in the filter part.
                sqlParams.add(loginUserId);
               //处理总条数
                String sqlCount = "SELECT COUNT(1) AS totalCount FROM ("+sql+") AS historyMsgFilterTable";
                if(DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
                        || DbConnectionManager.getDatabaseType().equals(DatabaseType.jc)
                        || DbConnectionManager.getDatabaseType().equals(DatabaseType.ob)
                        || DbConnectionManager.getDatabaseType().equals(DatabaseType.gs)){
                    // Oracle and these types take the derived-table alias without AS, and Oracle
                    // does not accept AS before a table alias.
                    sqlCount = "SELECT COUNT(1) AS totalCount FROM ("+sql+")historyMsgFilterTable";
                }
                // 如果传递totalCount参数，值不小于0， 下一页时，无需从数据库中获取总记录数
                if (totalCount == null || totalCount < 0L) {
                    preparedStatement = connection.prepareStatement(sqlCount);
                    for (int i = 0; i < sqlParams.size(); i++) {
                        preparedStatement.setString(i + 1, sqlParams.get(i));
                    }
                    resultSet = preparedStatement.executeQuery();
                    while (resultSet.next()){
                        totalCount = resultSet.getLong("totalCount");
                    }
                    // Closed here because the same variables are reused for the next statement;
                    // the finally block only closes the last ones assigned.
                    resultSet.close();
                    preparedStatement.close();
                }
                //按id排序
                if(DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
                        || DbConnectionManager.getDatabaseType().equals(DatabaseType.dm)
                        || DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())
                        || DbConnectionManager.getDatabaseType().equals(DatabaseType.st)
                        || DbConnectionManager.getDatabaseType().equals(DatabaseType.jc)
                        || DbConnectionManager.getDatabaseType().equals(DatabaseType.gs)
                        || DbConnectionManager.getDatabaseType().equals(DatabaseType.ob)
                        || DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())){
                    // Appended after the count query is built, so the COUNT wrapper never contains
                    // an ORDER BY. SQL Server and any unlisted type rely on the ROW_NUMBER
                    // ordering instead.
                    if(StringUtils.isNotBlank(orderType) && orderType.equals("1")) {
                        sql += " ORDER BY HistoryMsg.id ASC";
                    }else{
                        sql += " ORDER BY HistoryMsg.id DESC";
                    }
                }
                //如果有dataID先获取dataID所在的页数,进而当做pageNumber
                if(StringUtils.isNotBlank(dataId)){
                    List<String> msgIdParams = new ArrayList<>();
                    msgIdParams.add(groupid);
                    // The filters that follow repeat those of sql over alias a, in the same order,
                    // so this count covers the same rows as the listing.
                    String msgIdSql = "SELECT COUNT(a.id) AS pageNumberCount FROM HistoryMsg a,Social_historyMsgRight b WHERE groupid = ? AND a.msgid = b.msgId AND (b.isdel != 1 OR b.isdel IS NULL) AND a.id "+((StringUtils.isNotBlank(orderType) && orderType.equals("1")) ? "<= " : ">= ")+Integer.parseInt(dataId);
                    if (senderId != null && !senderId.isEmpty()) {
                        msgIdSql += " AND a.fromUserId = ?";
                        msgIdParams.add(senderId);
                    }
                    if(StringUtils.isNotBlank(startTime)){
                        msgIdSql += " AND a.dateTime >= ?";
                        msgIdParams.add(startTime);
                    }
                    if(StringUtils.isNotBlank(endTime)){
                        msgIdSql += " AND a.dateTime <= ?";
                        msgIdParams.add(endTime);
                    }
                    if (!keyword.isEmpty()) {
                        if (DbConnectionManager.getDatabaseType().equals(DatabaseType.dm)) {
                            msgIdSql += " AND upper(dbms_lob.substr(a.msgContent)) LIKE upper(?)";
                        } else if (DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) ||
                                DbConnectionManager.getDatabaseType().equals(DatabaseType.st)
                                || DbConnectionManager.getDatabaseType().equals(DatabaseType.jc)
                                || DbConnectionManager.getDatabaseType().equals(DatabaseType.ob)
                                || DbConnectionManager.getDatabaseType().equals(DatabaseType.gs)) {
                            msgIdSql += " AND upper(a.msgContent) LIKE upper(?)";
                        } else {
                            msgIdSql += " AND a.msgContent LIKE ?";
                        }
                        msgIdParams.add("%" + keyword + "%");
                    }
                    if(StringUtils.isBlank(msgType)){
                        if (keyword.equals("")) {
                            msgIdSql += " AND classname IN ('RC:TxtMsg','RC:ImgMsg','RC:VcMsg','RC:LBSMsg','FW:attachmentMsg','FW:PersonCardMsg','FW:CMDMsg','FW:richTextMsg','FW:LinkMsg','FW:NewsMsg','FW:CustomShareMsg','FW:VoIPMsg','FW:Extension_Msg','RC:PublicNoticeMsg','FW:UniteMsg','RC:ExpMsg')";
                        } else {
                            msgIdSql += " AND a.classname IN ('RC:TxtMsg','FW:attachmentMsg','FW:CustomShareMsg')";
                        }
                    }else{
                        // msgIdParams follows the placeholder order of msgIdSql, just as sqlParams
                        // does for sql. The keyword value was already added above, before the
                        // type values.
                        String[] arrayMsgType = msgType.split(",");
                        for(int i=0;i<arrayMsgType.length;i++){
                            msgIdParams.add(arrayMsgType[i]);
                            arrayMsgType[i] = "?";
                        }
                        msgIdSql += " AND a.classname IN ("+ StringUtils.join(arrayMsgType,",")+")";
                    }
                    //历史消息权限表 关联
                    msgIdSql += " AND b.userId = ?";
                    msgIdParams.add(loginUserId);
                    if(DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
                            || DbConnectionManager.getDatabaseType().equals(DatabaseType.dm)
                            || DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())
                            || DbConnectionManager.getDatabaseType().equals(DatabaseType.st)
                            || DbConnectionManager.getDatabaseType().equals(DatabaseType.jc)
                            || DbConnectionManager.getDatabaseType().equals(DatabaseType.gs)
                            || DbConnectionManager.getDatabaseType().equals(DatabaseType.ob)
                            || DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())){
                        if(StringUtils.isNotBlank(orderType) && orderType.equals("1")) {
                            msgIdSql += " ORDER BY COUNT(a.id) ASC";
                        }else {
                            msgIdSql += " ORDER BY COUNT(a.id) DESC";
                        }
                    }
                    // Stays 0 when no row comes back, which leaves pageNumber as the caller passed
                    // it.
                    Integer pageNumberCount = 0;
                    preparedStatement = connection.prepareStatement(msgIdSql);
                    for (int i = 0; i < msgIdParams.size(); i++) {
                        preparedStatement.setString(i + 1, msgIdParams.get(i));
                    }
                    resultSet = preparedStatement.executeQuery();
                    while (resultSet.next()){
                        pageNumberCount = resultSet.getInt("pageNumberCount");
                    }
                    resultSet.close();
                    preparedStatement.close();
                    if((pageNumberCount) > 0){
                        // Ceiling division of the position by the page size. Position 25 with
                        // pageSize 10 gives 2 + 1 = 3, while position 20 gives exactly 2.
                        pageNumber = (pageNumberCount)/pageSize + ((pageNumberCount)%pageSize>0?1:0);
                    }
                }
                // Paging applies only when both values are present; otherwise the whole filtered
                // list is returned. For pageNumber 3 and pageSize 10, SQL Server and the rownum
                // form keep rows 21 to 30, MySQL appends LIMIT 20,10 and PostgreSQL appends LIMIT
                // 10 offset 20. Any other database type gets no paging clause.
                if(pageNumber != null && pageSize != null){
                    if (DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                        sql = "SELECT * FROM ("+sql+") AS pageTable WHERE rn BETWEEN "+((pageNumber - 1)*pageSize+1)+ " AND "+(pageNumber*pageSize);
                    } else if (DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
                            || DbConnectionManager.getDatabaseType().equals(DatabaseType.dm)
                            || DbConnectionManager.getDatabaseType().equals(DatabaseType.st)
                            || DbConnectionManager.getDatabaseType().equals(DatabaseType.jc)
                            || DbConnectionManager.getDatabaseType().equals(DatabaseType.gs)
                            || DbConnectionManager.getDatabaseType().equals(DatabaseType.ob)) {
                        // rownum is assigned as the ordered inner query's rows are read, so it
                        // numbers them in id order. The outer select is needed because a lower
                        // bound on rownum cannot be applied in the same query that assigns it.
                        sql = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM ("+sql+")pageTable) WHERE rn BETWEEN "+((pageNumber - 1)*pageSize+1)+ " AND "+(pageNumber*pageSize);
                    } else if (DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                        sql = sql +" LIMIT "+((pageNumber - 1)*pageSize)+","+pageSize;
                    }else if (DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
                        sql = sql +" LIMIT "+pageSize +" offset "+((pageNumber - 1)*pageSize);
                    }
                }
                // The paging text adds only literal numbers, so the placeholders, and therefore
                // sqlParams, are the same as for the count query.
                preparedStatement = connection.prepareStatement(sql);
                for (int i = 0; i < sqlParams.size(); i++) {
                    preparedStatement.setString(i + 1, sqlParams.get(i));
                }
                resultSet = preparedStatement.executeQuery();
                while (resultSet.next()){
                    Map<String, String> map = new HashMap<>();
                    map.put("fromUserId", resultSet.getString("fromUserId"));
                    map.put("targetId", resultSet.getString("targetId"));
                    //拼接opBody属性格式
                    String objectName = resultSet.getString("classname");
                    JSONObject opBody = new JSONObject();
                    opBody.put("objectName",objectName);
                    // msgType is computed from the stored class name, so it keeps that value even
                    // if objectName is rewritten below.
                    opBody.put("msgType",getMsgTypeValueByName(resultSet.getString("classname")));
                    opBody.put("targetid",resultSet.getString("targetId"));
                    // The stored targetType is shifted down by one in the output, so a stored 2 is
                    // sent as "1".
                    opBody.put("targetType",String.valueOf(resultSet.getInt("targetType")-1));
                    opBody.put("toUserid",resultSet.getString("fromUserId"));
                    opBody.put("chatdivid",resultSet.getString("targetId"));
                    // The msgid column is what goes out as timestamp.
                    opBody.put("timestamp",resultSet.getString("msgid"));
                    String msgContent = resultSet.getString("msgContent");
                    opBody.put("content",msgContent);
                    opBody.put("imgUrl",resultSet.getString("imageUri"));
                    opBody.put("dataId",String.valueOf(resultSet.getInt("id")));
                    opBody.put("extra",resultSet.getString("extra"));

                    // For FW:CMDMsg rows, DingUtil takes an id from the content and checks it
                    // against the request's fromUserId. When that check returns false, the message
                    // is shown as RC:TxtMsg with the content DingUtil derives.
                    if("FW:CMDMsg".equals(objectName)){
                        DingUtil dingUtil = new DingUtil();
                        int ding_id = dingUtil.getDingIdByMessageContent(msgContent);
                        boolean isReadFlag = dingUtil.chechUserDing(fromUserId,ding_id);
                        if(!isReadFlag){
                            String newContent = dingUtil.getDingContent(msgContent);
                            opBody.put("content",newContent);
                            opBody.put("objectName", "RC:TxtMsg");
                        }
                    }

                    // Membership is tested on the original class name held in objectName, not the
                    // value that may have been rewritten in opBody. Keys from the fullAmount JSON
                    // are added only when opBody lacks them, so the columns set above always win,
                    // and each merged value is stored as a string.
                    if (GRAY_BAR_TYPE.contains(objectName) || FULL_AMOUNT_TYPE.contains(objectName)) {
                        String fullAmount = resultSet.getString("fullAmount");
                        if (fullAmount != null && !fullAmount.isEmpty()) {
                            JSONObject fullAmountObj = JSONObject.parseObject(fullAmount);
                            for (String key : fullAmountObj.keySet()) {
                                if (!opBody.containsKey(key)) {
                                    opBody.put(key, fullAmountObj.getString(key));
                                }
                            }
                        }
                    }
                    map.put("opBody",opBody.toString());
                    String dateTime = resultSet.getString("dateTime");
                    // dateTime may hold epoch milliseconds or formatted text. A digits-only value
                    // is taken as the number itself, 19 characters use yyyy-MM-dd HH:mm:ss, and
                    // anything else uses the millisecond pattern, read in the JVM default time
                    // zone. The output is always epoch milliseconds as a string.
                    Long tempTime = StringUtils.isNumeric(dateTime) ? Long.parseLong(dateTime): (dateTime.length() == 19 ? SDF_SIMPLE.parse(dateTime).getTime() : SDF_ALL.parse(dateTime).getTime());
                    map.put("sendTime",String.valueOf(tempTime));
                    msgObj.add(map);
                }
            } catch (Exception e) {
                // Only the message is logged, without the stack trace. The method still returns
                // whatever it holds, with pageNumber and totalCount as far as they were set.
                logger.error("查询聊天记录发生异常:"+e.getMessage());
            }finally {
                // Closes the last result set and statement and releases the connection; the
                // earlier ones were closed right after use.
                DbConnectionManager.closeConnection(resultSet,preparedStatement,connection);
            }
            result.put("searchedHistory", msgObj);
            // When the dataId lookup found a position, this is the page derived from it, so the
            // caller learns which page it received.
            result.put("pageNumber", pageNumber);
            result.put("pageSize", pageSize);
            result.put("totalCount", totalCount);
            return result;
        }
    /**
     * Maps a class name to the numeric msgType put into opBody: RC:TxtMsg gives 1, RC:ImgMsg 2,
     * RC:VcMsg 3 and RC:LBSMsg 8, while any other name, null included, gives 6.
     */
    public static int getMsgTypeValueByName(String name) {
        int result = 6;
        if ("RC:TxtMsg".equals(name)) {
            result = 1;
        } else if("RC:ImgMsg".equals(name)) {
            result = 2;
        } else if("RC:VcMsg".equals(name)) {
            result = 3;
        }else if("RC:LBSMsg".equals(name)) {
            result = 8;
        }
        return result;
    }

    private Integer getDataPageNumber(String dataId) {
        Integer result = null;
        if (StringUtils.isNotBlank(dataId)) {
            String countSql = "SELECT COUNT(a.id) FROM HistoryMsg a,Social_historyMsgRight b WHERE a.msgid = b.msgId AND (b.isdel != 1 OR b.isdel IS NULL) AND a.id >= " + Integer.parseInt(
                    dataId);
        }
            return result;
    }
}
