/*
 * Builds a server status report in the caller's result map. It covers OS and physical memory,
 * application server, Openfire and security versions, Java runtime, home directory, JVM memory and
 * a cluster flag, then Redis and database details. The Redis and database sections each run in
 * their own try block. A failure there is logged and only that section's key is left out, while
 * the rest of the report is still returned.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import com.sun.management.OperatingSystemMXBean;
import com.zalmevel.cache.redis.RedisFileConfig;
import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.util.SecurityVersionUtil;
import com.zalmevel.util.ServerInfo;
import com.zalmevel.util.cluster.ClusterPropBeanUtil;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.Version;
import org.logicalcobwebs.proxool.ConnectionPoolDefinitionIF;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.admin.SnapshotIF;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务端运行情况
 *
 *
 */
public class ProcessGetServerInfo  implements ServletStrategy {

	private final static  Logger Log = LoggerFactory.getLogger(ProcessGetServerInfo.class);
	@Override
	public Map process(Map result, HttpServletRequest request, String requestIp, ExecutorService fixedThreadPool) {

		// The cast to the com.sun OperatingSystemMXBean exposes physical memory sizes, which the
		// standard interface does not offer.
		OperatingSystemMXBean osmxb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		//系统
		String os = System.getProperty("os.name") + " / " + System.getProperty("os.arch");
		// Byte counts are divided by 1,048,576 and truncated to whole megabytes. For example,
		// 8,589,934,592 bytes is reported as "8192M".
		final int byteToMb = 1024 * 1024;
		//空闲内存
		long physicalFree = osmxb.getFreePhysicalMemorySize() / byteToMb;
		//总内存
		long physicalTotal = osmxb.getTotalPhysicalMemorySize() / byteToMb;
		//使用内存
		long physicalUse = (physicalTotal - physicalFree);
		result.put("systemVersion",os);
		result.put("physicalTotal", physicalTotal+"M");
		result.put("physicalFree", physicalFree+"M");

		result.put("applicationServer", ServerInfo.JETTY_VERSION);

		Version version = XMPPServer.getInstance().getServerInfo().getVersion();
		String serverVersion =  version.getMajor()+"."+version.getMinor()+"."+version.getMicro();
		result.put("serverVersion",serverVersion);
		String securityVersion = SecurityVersionUtil.getSecurityVersion();
		result.put("securityVersion",securityVersion);

		String vmName = System.getProperty("java.vm.name");
		// With no VM name the suffix is empty. Otherwise it is appended after " -- ", giving
		// version/vendor -- vm name.
		if (vmName == null) {
			vmName = "";
		}
		else {
			vmName = " -- " + vmName;
		}
		String javaVersion = System.getProperty("java.version") + "/" +
				System.getProperty("java.vendor") + vmName;
		result.put("javaVersion",javaVersion);
		result.put("homeDirectory",JiveGlobals.getHomeDirectory());

		//jvm占用情况
		Runtime runtime = Runtime.getRuntime();
		final int mb = 1024 * 1024;
		int freeMemory = (int) (runtime.freeMemory() / mb);
		// Used JVM memory is total minus free, both truncated to MB; for example, 512 total and
		// 200 free gives "312M". Max memory is kept as a double and truncated only when reported.
		double maxMemory = (double) runtime.maxMemory() / mb;
		int totalMemory = (int) (runtime.totalMemory() / mb);
		int usedMemory = totalMemory - freeMemory;
		result.put("jvmMaxMemory",(int)maxMemory+"M");
		result.put("jvmUsedMemory",usedMemory+"M");


		//是否属于集群
		String clusterInfo = "0";
		ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();
		if(clusterPropBeanUtil.isUseCluster()){
			clusterInfo = "1";
		}
		result.put("clusterInfo",clusterInfo);

		/**
		 * 获取Redis信息
		 */
		try{
			Map<String,String> redisInfo = new HashMap<String,String>();
			RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
			// Each INFO line is split on ":" and its value loses its last character, which removes
			// the carriage return ending every line of a Redis INFO reply.
			String redisVersion =  redisPoolMgr.info("Server");
			String [] versionStr = redisVersion.split("\n");
			for(int i=0;i<versionStr.length;i++){
				String s = versionStr[i];
				String [] detail = s.split(":");
				if(detail[0].equals("redis_version")){
					redisInfo.put("version",detail[1].substring(0,detail[1].length()-1));
				}
			}
			String redisHost = RedisFileConfig.getRedisCacheHost()+":"+ RedisFileConfig.getRedisCachePort();
			redisInfo.put("host",redisHost);
			String used_memory =  redisPoolMgr.info("memory");
			String [] strs = used_memory.split("\n");
			for(int i=0;i<strs.length;i++){
				String s = strs[i];
				String [] detail = s.split(":");
				if(detail[0].equals("used_memory_human")){
					redisInfo.put("used_memory",detail[1].substring(0,detail[1].length()-1));
				}
				if(detail[0].equals("total_system_memory_human")){
					redisInfo.put("total_system_memory_human",detail[1].substring(0,detail[1].length()-1));
				}
				if(detail[0].equals("maxmemory_human")){
					String maxmemory_human = detail[1].substring(0,detail[1].length()-1);
					// Redis shows 0B when no memory limit is set, and that is reported as "-1".
					if("0B".equals(maxmemory_human)){
						maxmemory_human = "-1";
					}
					redisInfo.put("maxmemory_human",maxmemory_human);
				}
			}
			result.put("redisInfo",redisInfo);
		} catch (Exception e){
			Log.error("ProcessGetSeverInfo,getRedisInfo error :{} ",e.getMessage());
		}


		/**
		 * 获取DB信息
		 */
		Connection con = null;
		try {
			con = DbConnectionManager.getConnection();
			DatabaseMetaData metaData = con.getMetaData();
			Map<String,String> dbInfo = new HashMap<String, String>();
			String dBversion = metaData.getDatabaseProductName() + " " +
					metaData.getDatabaseProductVersion();
			dbInfo.put("version",dBversion);
			dbInfo.put("dbUrl",metaData.getURL());
			// Pool figures come from the Proxool pool named "openfire". Any exception from here on
			// is caught below, and then dbInfo is left out of the result.
			ConnectionPoolDefinitionIF poolDef = ProxoolFacade.getConnectionPoolDefinition("openfire");
			dbInfo.put("minCon",String.valueOf(poolDef.getMinimumConnectionCount()));
			dbInfo.put("maxCon",String.valueOf(poolDef.getMaximumConnectionCount()));
			SnapshotIF poolStats = ProxoolFacade.getSnapshot("openfire", true);
			// activeCon holds a percentage, not a count: 100 times active over maximum, using
			// integer division. For example, 5 active of 20 maximum gives 25.
			int percentUsed = 100 * poolStats.getActiveConnectionCount() /poolStats.getMaximumConnectionCount();
			dbInfo.put("activeCon",String.valueOf(percentUsed));
			result.put("dbInfo",dbInfo);
		}
		catch (Exception e) {
			Log.error("ProcessGetSeverInfo,getDbInfo error :{} ",e.getMessage());
		}
		finally {
			// Runs on success and on failure, so the connection taken above is handed back even
			// when a later metadata or pool call throws.
			DbConnectionManager.closeConnection(con);
		}
		return result;
	}
}
