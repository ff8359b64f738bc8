package cn.com.zaldavan.ws.filemanager;

import javax.xml.ws.WebFault;

/**
 * Client-side exception for the FileNotFoundException SOAP fault. Its detail bean is the
 * FileNotFoundException class in this package, not java.io.FileNotFoundException, and getFaultInfo
 * returns that bean.
 */
@WebFault(name = "FileNotFoundException", targetNamespace = "http://filemanager.ws.zaldavan.com.cn/")
public class FileNotFoundException_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private FileNotFoundException faultInfo;

    /**
     * 
     * @param message
     * @param faultInfo
     */
    public FileNotFoundException_Exception(String message, FileNotFoundException faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param message
     * @param faultInfo
     * @param cause
     */
    public FileNotFoundException_Exception(String message, FileNotFoundException faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: cn.com.zaldavan.ws.filemanager.FileNotFoundException
     */
    public FileNotFoundException getFaultInfo() {
        return faultInfo;
    }

}
