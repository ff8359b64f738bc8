package cn.com.zaldavan.ws.filemanager;

import javax.xml.ws.WebFault;

/**
 * Thrown by upload when the service returns the IOException fault. The name and namespace must
 * match the IOException element declared in ObjectFactory, or the detail is not unmarshalled into
 * the bean.
 */
@WebFault(name = "IOException", targetNamespace = "http://filemanager.ws.zaldavan.com.cn/")
public class IOException_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private IOException faultInfo;

    /**
     * 
     * @param message
     * @param faultInfo
     */
    public IOException_Exception(String message, IOException faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param message
     * @param faultInfo
     * @param cause
     */
    public IOException_Exception(String message, IOException faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: cn.com.zaldavan.ws.filemanager.IOException
     */
    public IOException getFaultInfo() {
        return faultInfo;
    }

}
