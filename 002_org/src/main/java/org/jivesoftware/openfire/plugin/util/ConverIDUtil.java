/*
 * Builds and converts conversation target ids. genaralTargetId turns two user ids into one
 * order-independent pair id. getTargetId picks a target from a username and a message content.
 * getTargetIdByConversation maps a pair id back to "otherUser|udid". getUDID supplies that udid
 * from the mobileProperty table, creating and storing one if the row is missing, and caches it in
 * a static field shared by the conversion methods.
 */
package org.jivesoftware.openfire.plugin.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConverIDUtil {

    private static final Logger Log = LoggerFactory.getLogger(ConverIDUtil.class);


    /**
     * Lazily filled by getUDID and then reused. It stays null while no value could be read or
     * created, so later calls query the database again.
     */
    private static String udid = null;



    /**
     * Orders the two ids so (A,B) and (B,A) give the same "smaller,larger" string. Both ids must
     * be non-null.
     */
    public static String genaralTargetId(String idA,String idB){
        String targetid = "";
        // Ids with an s_ or a_ prefix on either side are ordered as strings, not as numbers.
        if(idA.startsWith("s_") || idA.startsWith("a_")
            || idB.startsWith("s_") || idB.startsWith("a_")){
            int temp = idA.compareTo(idB);
            if (temp <= 0) {
                targetid = idA + "," + idB;
            } else {
                targetid = idB + "," + idA;
            }
        }else{
            // Plain ids are compared as numbers: "3" and "20" give "3,20", where string order
            // would give "20,3". Equal ids give "idB,idA", which is the same text.
            try{
                if (Long.parseLong(idA) < Long.parseLong(idB)) {
                    targetid = idA + "," + idB;
                } else {
                    targetid = idB + "," + idA;
                }
            }catch (Exception e){

                // Reached when either id is not a valid long; falls back to string order.
                if (idA.compareTo(idB) <= 0) {
                    targetid = idA + "," + idB;
                } else {
                    targetid = idB + "," + idA;
                }

            }
        }

        return targetid;
    }

    /**
     * The order of checks matters. Content holding "bing", "ding" or "bind" wins over
     * "group_notice" and "|". Null content skips every branch and returns null.
     */
    public static String getTargetId(String username,String content){
        String targetid = "";
        String userid = JIDUtil.conNodeToID(username);
        // These are plain substring tests, so any content containing the fragment matches, for
        // example "binding".
        if(content != null &&
            (content.contains("bing") || content.contains("ding") || content.contains("bind"))){
            return "bing_"+userid;
        }else if(content!=null && content.contains("group_notice")){
            return "group_notice:"+userid;
        }else if (content != null && content.contains("|")) {

            String contentUserid = JIDUtil.conNodeToID(content);
            targetid = genaralTargetId(userid,contentUserid);

        } else {
            targetid = content;
        }



        return targetid;
    }

    /**
     * Expects a comma-separated pair such as "3,7". With userid "7" this returns "3|" plus the
     * udid. Text without a comma is returned unchanged.
     */
    public static String getTargetIdByConversation(String userid,String conversationId){
        String targetId = "";
        String targetUserId = "";
        if (udid==null) {
            udid = getUDID();
        }
        // If several parts differ from userid, the last one wins. If every part equals userid, as
        // in "7,7", the result stays "".
        if (conversationId.contains(",")) {

            String[] s = conversationId.split(",");
            for (int i = 0; i < s.length; i++) {
                if (!userid.equals(s[i])) {
                    targetUserId = s[i];
                    targetId = targetUserId + "|" + udid;
                }
            }

        } else {

            targetId = conversationId;
        }
        return targetId;
    }

    /**
     * Looks up the mobileProperty row named rongAppUDIDNew. If the row is absent, it inserts a
     * value from UDIDUtil.getRandomLowercase(6). Either way the value is cached lowercased. Errors
     * are logged only, and the current cached value, possibly null, is returned.
     */
    public static String getUDID() {

        if (udid == null) {
            Connection con = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement("select * from mobileProperty where name ='rongAppUDIDNew'");
                rs = pstmt.executeQuery();
                // An existing row with a null propvalue leaves udid null and inserts nothing.
                if (rs.next()) {
                    String propvalue = rs.getString("propvalue");
                    if (propvalue != null) {
                        udid =  propvalue.toLowerCase();
                    }
                } else {
                    // The select statement is closed before pstmt is reused for the insert; the
                    // finally block then closes only the insert statement.
                    DbConnectionManager.closeStatement(pstmt);
                    String UDID = UDIDUtil.getRandomLowercase(6);
                    pstmt = con.prepareStatement("insert into mobileProperty (name,propValue) values (?,?)");
                    pstmt.setString(1, "rongAppUDIDNew");
                    pstmt.setString(2, UDID);
                    pstmt.execute();
                    udid = UDID.toLowerCase();
                }

            }catch (Exception e){
                // Only the message is logged; the caller gets whatever udid holds, possibly null.
                Log.error("getUDID,error={}",e.getMessage());
            }finally {
                DbConnectionManager.closeConnection(rs,pstmt,con);
            }
        }
        return udid;
    }

}
