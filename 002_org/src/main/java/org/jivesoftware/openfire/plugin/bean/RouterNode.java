/*
 * Three string constants for node names: pc, mobile and sys.
 */
package org.jivesoftware.openfire.plugin.bean;

public class RouterNode {

	public static final String NODE_PC = "pc" ;
	public static final String NODE_MOBILE = "mobile" ;
	public static final String NODE_SYSMSG = "sys" ;
	
}
