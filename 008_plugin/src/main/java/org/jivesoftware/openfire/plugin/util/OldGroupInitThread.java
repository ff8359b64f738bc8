/*
 * Re-registers the groups stored in social_allgroupinfos with GroupService, on a thread of its
 * own. The constructor reads or creates a tenant suffix (UDID) in mobileProperty, and run() then
 * picks a path by group count and database type. With 500 or fewer groups it makes one unpaged
 * query. With more it reads pages of 500: by row number on Oracle-like types, by LIMIT offset on
 * MySQL, and by ascending id for any other type. Each fetcher turns rows into RongGroup objects
 * whose creator and member ids get "|UDID" appended, and its init method passes each group to
 * gs.recreateGroup.
 */
package org.jivesoftware.openfire.plugin.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.plugin.action.GroupService;
import org.jivesoftware.openfire.plugin.bean.RongGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 初始化处理历史群组
 *
 */
public class OldGroupInitThread extends Thread
{
    private static final Logger log = LoggerFactory.getLogger(OldGroupInitThread.class);
    /**
     * Suffix appended to every user id. It is empty when getUDID failed, and then the three paged
     * fetchers return null and recreate nothing.
     */
    private String UDID;
    /**
     * Supplied by the caller. It only chooses the path and the number of pages; it does not limit
     * how many rows a query returns.
     */
    private Integer oldGroupCount;
    private GroupService gs;
    
    
    /**
     * 初始化处理
     * @param oldGroupCount
     */
    public OldGroupInitThread(Integer oldGroupCount) {
            this.oldGroupCount = oldGroupCount;     
            // Runs on the constructing thread, queries the database and may insert a row, so the
            // constructor can block.
            this.UDID = getUDID();          
            this.gs = new GroupService();
    }

    @Override
    public void run()
    {
        long startTime = System.currentTimeMillis();
        
        // server plugin init old group
        if(this.oldGroupCount <=500){
            oldGroupInitLess500();
        }else{
            // Page count minus one: the loops below run num + 1 times. For example, 1200 groups
            // gives num = 2, so three pages are read.
            int num = this.oldGroupCount / 500;//一次处理500条
            if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || 
                    DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm) ||
                    DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) ||
                    DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) ||
                    DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) ||
                    DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){//oracle类数据库 
                // Pages are 1-based inclusive row-number ranges. With num = 2 they are 1–500,
                // 501–1000 and 1001–1500.
                for(int i =0; i <= num; i++){
                    oldGroupInitForOracle(i * 500 + 1, (i + 1 ) * 500);
                    try {
                        // A 200 ms pause after each page. An interrupt ends run() at once, and the
                        // completion log is then not written.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        log.error("oldGroupInitForOracle,sleep,error={}",e.getMessage());
                        return;
                    }
                }
            }else if(DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())){//是mysql
                // Offsets are 0, 500, 1000 and so on. The 200 ms sleep below runs once, after all
                // pages, and an interrupt there is only logged.
                for(int i = 0; i <= num; i++ ){
                    oldGroupInitForMySQL(i * 500, 500);
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    log.error("oldGroupInitForMySQL,sleep,error={}",e.getMessage());
                }

            }else{//sql server
                // A mutable holder for the last id read, shared across calls so that each page
                // starts after the previous one. It starts at 0, so the first page covers ids
                // above 0.
                Map<String,Integer> idTemp = new HashMap<String,Integer>();
                idTemp.put("id",0);
                for(int i = 0; i <= num; i++ ){
                    oldGroupInitForSqlServer(idTemp, 500);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                            log.error("oldGroupInitForSqlServer,sleep,error={}",e.getMessage());
                        return;
                    }
                }
            }
        }
  
        long endTime = System.currentTimeMillis();
        log.info("done server plugin init old group, cost time:{}ms, group count:{}", (endTime - startTime),this.oldGroupCount);
    } 
    
    private void oldGroupInitForMySQL(int index,int size){  
        List<RongGroup> groups = getOldGroupsForMySQL(index,size);
        // Null comes back only when UDID is empty; on an SQL error the rows read so far are still
        // returned.
        if(groups != null){
            for(RongGroup rg : groups){
               gs.recreateGroup(rg.groupid, rg.groupname, rg.members, rg.adminuserid);
            }
        }
    }

    private void oldGroupInitForSqlServer(Map<String,Integer> idTemp, int size){
        List<RongGroup> groups = getOldGroupsForSqlServer(idTemp,size);
        if(groups != null){
            for(RongGroup rg : groups) {
                gs.recreateGroup(rg.groupid, rg.groupname, rg.members, rg.adminuserid);
            }
        }
    }

    /**
     * 初始化处理，按rownum分段处理Oracle类数据库的历史群组
     */
    private void oldGroupInitForOracle(int index,int size){
        List<RongGroup> groups = getOldGroupsForOracle(index,size);
        if(groups != null){
            for(RongGroup rg : groups){
               gs.recreateGroup(rg.groupid, rg.groupname, rg.members, rg.adminuserid);
            }
        }
    }
    
    /**
     * Used when the count is 500 or less: all rows are loaded in one query and one list.
     */
    private void oldGroupInitLess500(){  
        List<RongGroup> groups = getOldGroups();
        if(groups != null){
            for(RongGroup rg : groups){
               gs.recreateGroup(rg.groupid, rg.groupname, rg.members, rg.adminuserid);
            }
        }
    }
    
    private List<RongGroup> getOldGroupsForMySQL(int index,int size){  
        if(this.UDID==null||"".equals(this.UDID)){
            log.error("getOldGroupsForMySQL error!udid is null ,do noting!index={},size={}",index,size);
            return null;
        }
        log.info("getOldGroupsForMySQL,index={},size={}",index,size);
        List<RongGroup> groups = new ArrayList<RongGroup>();
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try{
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(" select groupid,groupname,createuserid,members from social_allgroupinfos limit ?,?");
            pstmt.setInt(1, index);
            pstmt.setInt(2, size);
            rs = pstmt.executeQuery();
            // Per-row mapping, for example members "a,b" with UDID "xyz", becomes the members
            // ["a|xyz", "b|xyz"] and the admin "creator|xyz".
            while(rs.next()){
                RongGroup rg = new RongGroup();
                String groupid = rs.getString("groupid");
                String groupname = rs.getString("groupname");
                String createuserid = rs.getString("createuserid");
                String members = rs.getString("members");
                // Rows with null or empty members are skipped but still take a slot in the LIMIT
                // window, so a page can yield fewer than size groups.
                if(members==null||members.equals("")){
                    continue;
                }else{
                    String[] memberlist = members.split(",");
                    rg.groupid = groupid;
                    rg.groupname = groupname;
                    String adminuserid = createuserid + "|"+this.UDID;                  
                    rg.adminuserid = adminuserid;
                    for(String mem: memberlist){
                            String userid = mem + "|"+this.UDID;
                            rg.members.add(userid);
                    }
                    groups.add(rg);
                }                               
            }  
        }catch(SQLException e){
            // Returns whatever was collected before the failure, not null, so the caller still
            // recreates those groups.
            log.error("getOldGroupsForMySQL,index={},size={},error={}",index,size,e.getMessage());
            return groups;
        }finally{
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return groups;
    }
 
    private List<RongGroup> getOldGroupsForSqlServer(Map<String,Integer> idTemp,int size){
        if(this.UDID==null||"".equals(this.UDID)){
            log.error("getOldGroupsForSqlServer error! uuid is null, do nothing! index={},size={}", idTemp.get("id"), size);
            return null;
        }
        log.info("getOldGroupsForSqlServer,index={},size={}", idTemp.get("id"), size);
        List<RongGroup> groups = new ArrayList<RongGroup>();
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try{
            con = DbConnectionManager.getConnection();
            // Keyset query: the next top(size) rows after the last id seen, in ascending id order.
            pstmt = con.prepareStatement(" select top(?) id,groupid,groupname,createuserid,members from Social_AllGroupInfos  where id > ? order by id ");
            // Page size for TOP; the second parameter is the last id already processed.
            pstmt.setInt(1, size);//TOP 数量
            pstmt.setInt(2,idTemp.get("id"));//id大于
            rs = pstmt.executeQuery();
            while(rs.next()){
                RongGroup rg = new RongGroup();
                // The id is recorded before the members check, so skipped rows still move the key
                // forward and the next page does not read them again.
                idTemp.put("id",rs.getInt("id"));
                String groupid = rs.getString("groupid");
                String groupname = rs.getString("groupname");
                String createuserid = rs.getString("createuserid");
                String members = rs.getString("members");
                if(members==null||members.equals("")){
                    continue;
                }else{
                    String[] memberlist = members.split(",");
                    rg.groupid = groupid;
                    rg.groupname = groupname;
                    String adminuserid = createuserid + "|"+this.UDID;
                    rg.adminuserid = adminuserid;
                    for(String mem: memberlist){
                        String userid = mem + "|"+this.UDID;
                        rg.members.add(userid);
                    }
                    groups.add(rg);
                }
            }
        }catch(SQLException e){
            log.error("getOldGroupsForSqlServer,index={},error={}",idTemp.get("id"),e.getMessage());
            // Returns null on failure, but idTemp keeps the last id reached, so the next loop pass
            // resumes after it.
            return null;
        }finally{
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return groups;
    }

    /**
     * 按rownum区间获取Oracle类数据库的历史群组
     * @return
     */
    private List<RongGroup> getOldGroupsForOracle(int index,int size){
      
        if(this.UDID==null||"".equals(this.UDID)){
            log.error("getOldGroupsForOracle error! uuid is null, do nothing! index={},size={}",index,size);
            return null;
        }
        log.info("getOldGroupsForOracle,index={},size={}",index,size);
        List<RongGroup> groups = new ArrayList<RongGroup>();
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
      
        try{
            con = DbConnectionManager.getConnection();           
            // Rows are numbered in groupid order and filtered with an inclusive BETWEEN. The
            // second parameter is therefore an upper row number, such as 1000, not a count.
            pstmt = con.prepareStatement(" select t.* from " +
                    "(SELECT a.*,rownum rn FROM (SELECT groupid,groupname,createuserid,members FROM social_allgroupinfos order by groupid) a) t"
                    +" where rn between ? and ? ");
            pstmt.setInt(1, index);
            pstmt.setInt(2, size);
            rs = pstmt.executeQuery();
            
            while(rs.next()){
                RongGroup rg = new RongGroup();
                String groupid = rs.getString("groupid");
                String groupname = rs.getString("groupname");
                String createuserid = rs.getString("createuserid");
                String members = rs.getString("members");
                if(members==null||members.equals("")){
                    continue;
                }else{
                    String[] memberlist = members.split(",");
                    rg.groupid = groupid;
                    rg.groupname = groupname;
                    String adminuserid = createuserid + "|"+this.UDID;
                    rg.adminuserid = adminuserid;
                    for(String mem: memberlist){
                            String userid = mem + "|"+this.UDID;
                            rg.members.add(userid);
                    }
                    groups.add(rg);
                }
            }
        } catch (SQLException e) {
            log.error("getOldGroupsForOracle error,index={},error={}",index,e.getMessage());
            return null;
        } finally {
         DbConnectionManager.closeConnection(rs, pstmt, con);
        }     
        return groups;
    }
    /**
     * Unlike the paged fetchers it does not check UDID, so an empty UDID yields ids ending in a
     * bare "|". Any exception, not just SQLException, results in null.
     */
    private List<RongGroup> getOldGroups(){
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;   
        List<RongGroup> groups = new ArrayList<RongGroup>();
        try{
            con = DbConnectionManager.getConnection();           
            pstmt = con.prepareStatement("select groupid,groupname,createuserid,members from social_allgroupinfos");
            rs = pstmt.executeQuery();
            while(rs.next()){
                RongGroup rg = new RongGroup();
                String groupid = rs.getString("groupid");
                String groupname = rs.getString("groupname");
                String createuserid = rs.getString("createuserid");
                String members = rs.getString("members");
                if(members==null||members.equals("")){
                    continue;
                }else{
                    String[] memberlist = members.split(",");
                    rg.groupid = groupid;
                    rg.groupname = groupname;
                    String adminuserid = createuserid +"|"+this.UDID;
                    rg.adminuserid = adminuserid;
                    for(String mem: memberlist){
                            String userid = mem +"|"+this.UDID;
                            rg.members.add(userid);
                    }
                    groups.add(rg);
                }
            }
        }catch(Exception ce){
            log.error("getOldGroups error={}",ce.toString());
            return null;
        }finally{
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }    	
        return groups;
    }
    /**
     * Returns the lowercased value of the rongAppUDIDNew property, creating and storing one first
     * if no row exists.
     */
    private String getUDID()
    {
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            con = DbConnectionManager.getConnection();           
            pstmt = con.prepareStatement("select * from mobileProperty where name ='rongAppUDIDNew'");
            rs = pstmt.executeQuery();
            String UDID;
            if (rs.next())
            {
                String propvalue = rs.getString("propvalue");
                if (propvalue != null)
                    return propvalue.toLowerCase(); 
                return "";
            }
            
            // The select statement is closed here because the variable is reused for the insert,
            // and the finally block closes only the last statement.
            DbConnectionManager.closeStatement(pstmt);
            
            // A new 6-character value from WeaverStringUtil; it is inserted so later runs read the
            // same suffix.
            UDID = WeaverStringUtil.getRandomLowercase(6);
            
            pstmt = con.prepareStatement("insert into mobileProperty (name,propValue) values (?,?)");
            pstmt.setString(1, "rongAppUDIDNew");
            pstmt.setString(2, UDID);
            pstmt.execute();
            
          return UDID.toLowerCase();
        }catch(Exception e){
            log.error("getUDID error={}",e.getMessage());
            // Any failure, including the insert, gives "" rather than an exception.
            return "";
        }finally{
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
    }
}
