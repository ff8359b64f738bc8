/*
 * JAXB bean of the FileNotFoundException fault type, carrying one message element; it extends no
 * Throwable, so it is data carried by a fault, not thrown itself.
 */
package cn.com.zaldavan.ws.filemanager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail bean of FileNotFoundException_Exception, not java.io.FileNotFoundException.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileNotFoundException", propOrder = {
    "message"
})
public class FileNotFoundException {

    protected String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

}
