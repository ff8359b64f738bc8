/*
 * JAX-WS client for the WboComUnit service: a static block resolves FileTjUtil.getWboComUnitUrl()
 * against this class's package directory once per class load, the no-argument constructor binds it
 * to the WboComUnitService name, and getWboComUnitPort returns a WboComUnitDelegate proxy.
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

@WebServiceClient(name = "WboComUnitService",
		targetNamespace="http://ws.zaldavan.com.cn/")
public class WboComUnitService extends Service {
	private final static URL WBOCOMUNITSERVICE_WSDL_LOCATION;
	private final static Logger logger = Logger.getLogger(WboComUnitService.class.getName());

	static {
		URL url = null;
		try {
			URL baseUrl;
			baseUrl = WboComUnitService.class.getResource(".");
			url = new URL(baseUrl,FileTjUtil.getWboComUnitUrl());
		} catch (MalformedURLException e) {
			// A malformed value is only logged as two warnings; the location then stays null, and
			// the no-argument constructor passes null to Service.
			logger.warning("Failed to create URL for the wsdl Location: '" + FileTjUtil.getWboComUnitUrl() + "', retrying as a local file");
			logger.warning(e.getMessage());
		}
		WBOCOMUNITSERVICE_WSDL_LOCATION = url;
	}

	public WboComUnitService(URL wsdlLocation, QName serviceName) {
		super(wsdlLocation, serviceName);
	}

	public WboComUnitService() {
		super(WBOCOMUNITSERVICE_WSDL_LOCATION, new QName("http://ws.zaldavan.com.cn/", "WboComUnitService"));
	}

	/**
	 *
	 * @return returns WboComUnitDelegate
	 */
	@WebEndpoint(name = "WboComUnitPort")
	public WboComUnitDelegate getWboComUnitPort() {
		// The port and service QNames share the namespace of the @WebServiceClient annotation and
		// must match the names in the WSDL.
		return super.getPort(new QName("http://ws.zaldavan.com.cn/", "WboComUnitPort"),
			WboComUnitDelegate.class);
	}
}
