package cn.com.zaldavan.ws.filemanager;

import com.zalmevel.emobile.module.csdev.tjyh3110757.util.FileTjUtil;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServiceClient(name = "WboComUnitService", targetNamespace = "http://filemanager.ws.zaldavan.com.cn/")
public class WboComUnitService_Service
    extends Service
{

    private final static URL WBOCOMUNITSERVICE_WSDL_LOCATION;
    /**
     * The logger is named after MTOMServerService_Service, so this class's messages appear under
     * that name.
     */
    protected static Logger logger = LoggerFactory.getLogger(MTOMServerService_Service.class);

    static {
        URL url = null;
        try {
            URL baseUrl;
            // MTOMServerService_Service is in the same package, so this base is the same package
            // directory as this class's own.
            baseUrl = MTOMServerService_Service.class.getResource(".");
            url = new URL(baseUrl, FileTjUtil.getWboComUnitUrl());
        } catch (MalformedURLException e) {
            // The error and stack trace are logged, and the location stays null.
            logger.error(e.getMessage(), e);
        }
        WBOCOMUNITSERVICE_WSDL_LOCATION = url;
    }

    public WboComUnitService_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public WboComUnitService_Service() {
        super(WBOCOMUNITSERVICE_WSDL_LOCATION, new QName("http://ws.zaldavan.com.cn/", "WboComUnitService"));
    }

    /**
     * 
     * @return
     *     returns WboComUnitDelegate
     */
    @WebEndpoint(name = "WboComUnitPort")
    public WboComUnitDelegate getWboComUnitPort() {
        return super.getPort(new QName("http://ws.zaldavan.com.cn/", "WboComUnitPort"), WboComUnitDelegate.class);
    }

}
