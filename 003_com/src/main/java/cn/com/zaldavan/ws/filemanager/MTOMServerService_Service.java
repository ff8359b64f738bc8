/*
 * JAX-WS client for the MTOMServerService endpoint: a static block works out the WSDL location
 * once per class load, the no-argument constructor binds it to the MTOMServerService service name,
 * and getMTOMServer returns a proxy implementing MTOMServerService.
 */
package cn.com.zaldavan.ws.filemanager;

import com.zalmevel.emobile.module.csdev.tjyh3110757.util.FileTjUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

@WebServiceClient(name = "MTOMServerService", targetNamespace = "http://filemanager.ws.zaldavan.com.cn/")
public class MTOMServerService_Service
    extends Service
{

    private final static URL MTOMSERVERSERVICE_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger(MTOMServerService_Service.class.getName());

    static {
        URL url = null;
        try {
            URL baseUrl;
            baseUrl = MTOMServerService_Service.class.getResource(".");
            url = new URL(baseUrl, FileTjUtil.getMTOMServerUrl());
        } catch (MalformedURLException e) {
            // On a malformed value only warnings are logged, and the location stays null but is
            // still passed to Service by the no-argument constructor.
            logger.warning("Failed to create URL for the wsdl Location: \'"+FileTjUtil.getMTOMServerUrl()+ "\', retrying as a local file");
            logger.warning(e.getMessage());
        }
        MTOMSERVERSERVICE_WSDL_LOCATION = url;
    }

    public MTOMServerService_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public MTOMServerService_Service() {
        super(MTOMSERVERSERVICE_WSDL_LOCATION, new QName("http://filemanager.ws.zaldavan.com.cn/", "MTOMServerService"));
    }

    /**
     * 
     * @return
     *     returns MTOMServerService
     */
    @WebEndpoint(name = "MTOMServer")
    public MTOMServerService getMTOMServer() {
        // The MTOMServer port name must match a port of this service in the WSDL.
        return super.getPort(new QName("http://filemanager.ws.zaldavan.com.cn/", "MTOMServer"), MTOMServerService.class);
    }

}
