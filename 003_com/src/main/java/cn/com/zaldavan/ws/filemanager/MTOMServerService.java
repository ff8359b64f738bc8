/*
 * Declares the SOAP contract for the file-manager endpoint: an upload carrying a file name and a
 * DataHandler with the binary content, a download that takes a path and returns a Customer, and a
 * downloadOver call on a path. JAX-WS wraps each call in request and response elements named after
 * the operation. Server faults surface as IOException_Exception or
 * FileNotFoundException_Exception, whose getFaultInfo returns this package's IOException or
 * FileNotFoundException fault bean. Callers get a proxy for this interface from
 * MTOMServerService_Service.getMTOMServer.
 */
package cn.com.zaldavan.ws.filemanager;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * This namespace must equal the one in the QNames that MTOMServerService_Service passes to Service
 * and getPort. The empty parameter and result namespaces make those child elements unqualified, so
 * changing either breaks the match with the server's WSDL.
 */
@WebService(name = "MTOMServerService", targetNamespace = "http://filemanager.ws.zaldavan.com.cn/")
public interface MTOMServerService {


    /**
     * 
     * @param fileName
     * @param dataHandler
     * @return
     *     returns java.lang.String
     * @throws IOException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "upload", targetNamespace = "http://filemanager.ws.zaldavan.com.cn/", className = "upload.Upload")
    @ResponseWrapper(localName = "uploadResponse", targetNamespace = "http://filemanager.ws.zaldavan.com.cn/", className = "upload.UploadResponse")
    public String upload(
        @WebParam(name = "fileName", targetNamespace = "")
        String fileName,
        @WebParam(name = "dataHandler", targetNamespace = "")
        DataHandler dataHandler)
        throws IOException_Exception
    ;

    /**
     * 
     * @param path
     * @throws FileNotFoundException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "downloadOver", targetNamespace = "http://filemanager.ws.zaldavan.com.cn/", className = "upload.DownloadOver")
    @ResponseWrapper(localName = "downloadOverResponse", targetNamespace = "http://filemanager.ws.zaldavan.com.cn/", className = "upload.DownloadOverResponse")
    public void downloadOver(
        @WebParam(name = "path", targetNamespace = "")
        String path)
        throws FileNotFoundException_Exception
    ;

    /**
     * 
     * @param path
     * @return
     *     returns cn.com.zaldavan.ws.filemanager.Customer
     * @throws FileNotFoundException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "download", targetNamespace = "http://filemanager.ws.zaldavan.com.cn/", className = "upload.Download")
    @ResponseWrapper(localName = "downloadResponse", targetNamespace = "http://filemanager.ws.zaldavan.com.cn/", className = "upload.DownloadResponse")
    public Customer download(
        @WebParam(name = "path", targetNamespace = "")
        String path)
        throws FileNotFoundException_Exception
    ;

}
