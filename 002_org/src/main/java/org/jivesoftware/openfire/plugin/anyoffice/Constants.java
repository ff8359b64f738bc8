/*
 * Fixed MQTT connection values: broker URI scheme prefixes, plus the keep-alive interval and
 * connect timeout in seconds.
 */
package org.jivesoftware.openfire.plugin.anyoffice;

public class Constants {
    public static final String TCP_ID = "tcp://"; //TCP链接的前缀
    public static final String SSL_ID = "ssl://"; //SSL链接的前缀
    public static final String LOCAL_ID = "local://"; //本地服务链接的前缀
    public static final int KEEP_ALIVE = 30; //会话心跳间隔，单位 s
    public static final int TIME_OUT = 10; //客户端连接超时，单位s
}
