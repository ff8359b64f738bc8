/*
 * Public-field record of one group to be rebuilt; members starts as an empty list so it can be
 * appended to directly.
 */
package org.jivesoftware.openfire.plugin.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 旧系统的群信息(social_allgroupinfos)
 */
public class RongGroup {
	public String groupid;
	public String groupname;
	public String adminuserid;
	public List<String> members = new ArrayList<String>();
}
