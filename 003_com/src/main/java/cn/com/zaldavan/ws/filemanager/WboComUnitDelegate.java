package cn.com.zaldavan.ws.filemanager;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Endpoint interface for the encryption service, in a different namespace from this package's
 * schema. Parameters are positional: the XML elements are arg0, arg1 and arg2, so reordering the
 * Java parameters changes what the service receives. EncryptFileEx and EncryptFile set an explicit
 * operationName because their wire names start with an upper-case letter, unlike decryptFile and
 * decryptFileEx. getFileType returns an int and is the only method here that declares
 * FileNotFoundException_Exception. Wrapper className values are resolved by name at runtime.
 */
@WebService(name = "WboComUnitDelegate", targetNamespace = "http://ws.zaldavan.com.cn/")
public interface WboComUnitDelegate {


    /**
     * 
     * @param arg0
     * @return
     *     returns int
     * @throws FileNotFoundException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getFileType", targetNamespace = "http://ws.zaldavan.com.cn/", className = "encrypt.GetFileType")
    @ResponseWrapper(localName = "getFileTypeResponse", targetNamespace = "http://ws.zaldavan.com.cn/", className = "encrypt.GetFileTypeResponse")
    public int getFileType(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0)
        throws FileNotFoundException_Exception
    ;

    /**
     * 
     * @param arg2
     * @param arg1
     * @param arg0
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "EncryptFileEx")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "EncryptFileEx", targetNamespace = "http://ws.zaldavan.com.cn/", className = "encrypt.EncryptFileEx")
    @ResponseWrapper(localName = "EncryptFileExResponse", targetNamespace = "http://ws.zaldavan.com.cn/", className = "encrypt.EncryptFileExResponse")
    public String encryptFileEx(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2);

    /**
     * 
     * @param arg1
     * @param arg0
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "EncryptFile")
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "EncryptFile", targetNamespace = "http://ws.zaldavan.com.cn/", className = "encrypt.EncryptFile")
    @ResponseWrapper(localName = "EncryptFileResponse", targetNamespace = "http://ws.zaldavan.com.cn/", className = "encrypt.EncryptFileResponse")
    public String encryptFile(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1);

    /**
     * 
     * @param arg2
     * @param arg1
     * @param arg0
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "decryptFileEx", targetNamespace = "http://ws.zaldavan.com.cn/", className = "encrypt.DecryptFileEx")
    @ResponseWrapper(localName = "decryptFileExResponse", targetNamespace = "http://ws.zaldavan.com.cn/", className = "encrypt.DecryptFileExResponse")
    public String decryptFileEx(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2);

    /**
     * 
     * @param arg1
     * @param arg0
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "decryptFile", targetNamespace = "http://ws.zaldavan.com.cn/", className = "encrypt.DecryptFile")
    @ResponseWrapper(localName = "decryptFileResponse", targetNamespace = "http://ws.zaldavan.com.cn/", className = "encrypt.DecryptFileResponse")
    public String decryptFile(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1);

}
