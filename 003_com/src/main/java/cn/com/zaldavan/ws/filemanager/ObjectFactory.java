package cn.com.zaldavan.ws.filemanager;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * All nine names share one namespace and are case-sensitive, so uploadResponse and
     * UploadResponse would be different elements. The wrapper names must match the localName
     * values in the endpoint interfaces.
     */
    private final static QName _IOException_QNAME = new QName("http://filemanager.ws.zaldavan.com.cn/", "IOException");
    private final static QName _FileNotFoundException_QNAME = new QName("http://filemanager.ws.zaldavan.com.cn/", "FileNotFoundException");
    private final static QName _UploadResponse_QNAME = new QName("http://filemanager.ws.zaldavan.com.cn/", "uploadResponse");
    private final static QName _DownloadOverResponse_QNAME = new QName("http://filemanager.ws.zaldavan.com.cn/", "downloadOverResponse");
    private final static QName _DownloadResponse_QNAME = new QName("http://filemanager.ws.zaldavan.com.cn/", "downloadResponse");
    private final static QName _DownloadOver_QNAME = new QName("http://filemanager.ws.zaldavan.com.cn/", "downloadOver");
    private final static QName _Customer_QNAME = new QName("http://filemanager.ws.zaldavan.com.cn/", "Customer");
    private final static QName _Upload_QNAME = new QName("http://filemanager.ws.zaldavan.com.cn/", "upload");
    private final static QName _Download_QNAME = new QName("http://filemanager.ws.zaldavan.com.cn/", "download");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: cn.com.zaldavan.ws.filemanager
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link FileNotFoundException }
     * 
     */
    public FileNotFoundException createFileNotFoundException() {
        // Builds this package's fault detail bean, not java.io.FileNotFoundException. Same-package
        // lookup picks this class because java.io is not imported.
        return new FileNotFoundException();
    }

    /**
     * Create an instance of {@link DownloadOver }
     * 
     */
    public DownloadOver createDownloadOver() {
        return new DownloadOver();
    }

    /**
     * Create an instance of {@link Upload }
     * 
     */
    public Upload createUpload() {
        return new Upload();
    }

    /**
     * Create an instance of {@link DownloadResponse }
     * 
     */
    public DownloadResponse createDownloadResponse() {
        return new DownloadResponse();
    }

    /**
     * Create an instance of {@link UploadResponse }
     * 
     */
    public UploadResponse createUploadResponse() {
        return new UploadResponse();
    }

    /**
     * Create an instance of {@link Customer }
     * 
     */
    public Customer createCustomer() {
        return new Customer();
    }

    /**
     * Create an instance of {@link cn.com.zaldavan.ws.filemanager.IOException }
     * 
     */
    public IOException createIOException() {
        // Returns this package's IOException bean. The overload below that takes a value wraps it
        // as an element instead.
        return new IOException();
    }

    /**
     * Create an instance of {@link Download }
     * 
     */
    public Download createDownload() {
        return new Download();
    }

    /**
     * Create an instance of {@link DownloadOverResponse }
     * 
     */
    public DownloadOverResponse createDownloadOverResponse() {
        return new DownloadOverResponse();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link cn.com.zaldavan.ws.filemanager.IOException }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://filemanager.ws.zaldavan.com.cn/", name = "IOException")
    public JAXBElement<cn.com.zaldavan.ws.filemanager.IOException> createIOException(cn.com.zaldavan.ws.filemanager.IOException value) {
        // A null scope makes JAXBElement treat the element as global. The declared type is the
        // same class as the value, so no xsi:type is written.
        return new JAXBElement<cn.com.zaldavan.ws.filemanager.IOException>(_IOException_QNAME, cn.com.zaldavan.ws.filemanager.IOException.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link FileNotFoundException }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://filemanager.ws.zaldavan.com.cn/", name = "FileNotFoundException")
    public JAXBElement<FileNotFoundException> createFileNotFoundException(FileNotFoundException value) {
        // This element name must stay equal to the @WebFault name on
        // FileNotFoundException_Exception so the fault detail maps back to this bean.
        return new JAXBElement<FileNotFoundException>(_FileNotFoundException_QNAME, FileNotFoundException.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UploadResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://filemanager.ws.zaldavan.com.cn/", name = "uploadResponse")
    public JAXBElement<UploadResponse> createUploadResponse(UploadResponse value) {
        return new JAXBElement<UploadResponse>(_UploadResponse_QNAME, UploadResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DownloadOverResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://filemanager.ws.zaldavan.com.cn/", name = "downloadOverResponse")
    public JAXBElement<DownloadOverResponse> createDownloadOverResponse(DownloadOverResponse value) {
        return new JAXBElement<DownloadOverResponse>(_DownloadOverResponse_QNAME, DownloadOverResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DownloadResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://filemanager.ws.zaldavan.com.cn/", name = "downloadResponse")
    public JAXBElement<DownloadResponse> createDownloadResponse(DownloadResponse value) {
        return new JAXBElement<DownloadResponse>(_DownloadResponse_QNAME, DownloadResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DownloadOver }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://filemanager.ws.zaldavan.com.cn/", name = "downloadOver")
    public JAXBElement<DownloadOver> createDownloadOver(DownloadOver value) {
        return new JAXBElement<DownloadOver>(_DownloadOver_QNAME, DownloadOver.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Customer }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://filemanager.ws.zaldavan.com.cn/", name = "Customer")
    public JAXBElement<Customer> createCustomer(Customer value) {
        // Customer is both a global element and the return type of download. The same class serves
        // both.
        return new JAXBElement<Customer>(_Customer_QNAME, Customer.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Upload }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://filemanager.ws.zaldavan.com.cn/", name = "upload")
    public JAXBElement<Upload> createUpload(Upload value) {
        return new JAXBElement<Upload>(_Upload_QNAME, Upload.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Download }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://filemanager.ws.zaldavan.com.cn/", name = "download")
    public JAXBElement<Download> createDownload(Download value) {
        return new JAXBElement<Download>(_Download_QNAME, Download.class, null, value);
    }

}
