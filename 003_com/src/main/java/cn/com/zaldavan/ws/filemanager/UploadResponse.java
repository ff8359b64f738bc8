/*
 * JAXB binding of uploadResponseType, with one string element read by field access.
 */
package cn.com.zaldavan.ws.filemanager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Answer of upload: the path of the file on the service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "uploadResponseType", propOrder = {
    "_return"
})
public class UploadResponse {

    // "return" is a Java keyword, so the field is named _return and mapped back to the XML name.
    @XmlElement(name = "return")
    protected String _return;

    public String getReturn() {
        return _return;
    }

    public void setReturn(String value) {
        this._return = value;
    }

}
