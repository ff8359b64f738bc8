/*
 * Answers an IQ get in the statusall namespace with the total online user count. The count comes
 * from StatusUtils and is written as decimal text into a query child of the result IQ. getInfo
 * exposes the element name and namespace the handler is registered under. handleIQ checks the
 * sender and the type first, and returns null instead of a reply when either check fails.
 */
package org.jivesoftware.openfire.plugin.IQ;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.util.StatusUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;

/**
 * 查询在线人数。这个int的包装在一个xml
 * 如下所示的：
 * 	<query></query>
 * 如下所示的：
 * Result:
 * 	<query>int</query>
 *
 */
public class AllUserStatusIQHandler extends IQHandler {
    /**
     * 日志.
     */
    private static final Logger Log = LoggerFactory.getLogger(AllUserStatusIQHandler.class);

    /**
     * 消息 handler 信息.
     */
    private IQHandlerInfo info = new IQHandlerInfo(COMMAND, STATUS_XMLNS);

    /**
     * 命令标识.
     */
    private static final String COMMAND = "query";

    /**
     * 状态命名空间.
     */
    private static final String STATUS_XMLNS = "http://zalmevel.com.cn/statusall";


    /**
     * 构造函数.
     */
    public AllUserStatusIQHandler() {
        super("AllUserStatusIQHandler");
        Log.info("init AllUserStatusIQHandler iq handler");
    }

    /**
     * 返回全部在线人数.
     * Result packets ,for example:
     *  <iq type='result' to='' from=''>
     * 	  <query>1000000</query>
     *  </iq>
     *
     * @param packet
     * @return {@link IQ}
     * @throws UnauthorizedException
     */
    @Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
        // 校验数据，packet合法性判断.
        if (packet.getFrom() == null) {
            // A packet without a sender is dropped with null rather than answered with an error
            // IQ.
            Log.error("invalid packet, no handle, packet id:{}", packet.getID());
            return null;
        }
        // Only get requests are answered; set, result and error packets are likewise dropped with
        // null.
        if(!(IQ.Type.get.equals(packet.getType()))){
        	Log.error("AllUserStatusIQHandler,error.packet method is error :{}",packet.toString());
        	return null;
        }
        
    	//查询全部在线人数。
        int onlineUserCount = StatusUtils.getOnlineUserCount();
        //生产回复包以及节点
        IQ reply = IQ.createResultIQ(packet);
        // The count goes as plain text into a new query element, so a count of 1000000 yields
        // <query>1000000</query> in the result.
        Element elementReply = reply.getElement();
        Element ele = elementReply.addElement("query");
        //节点中加入文字数据。
        ele.addText(String.valueOf(onlineUserCount));
        
        return reply;
    }

    /**
     * get iq handler info
     *
     * @return IQHandlerInfo
     */
    @Override
	public IQHandlerInfo getInfo() {
        return info;
    }
}
