/*
 * JAXB binding of the Customer XML type, read and written through its fields directly, with
 * fileName first and dataHandler second as propOrder fixes.
 */
package cn.com.zaldavan.ws.filemanager;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

/**
 * A file sent down by the transfer service: its name and its content (MTOM).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Customer", propOrder = {
    "fileName",
    "dataHandler"
})
public class Customer {

    protected String fileName;
    @XmlMimeType("*/*")
    protected DataHandler dataHandler;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }

    public DataHandler getDataHandler() {
        return dataHandler;
    }

    public void setDataHandler(DataHandler value) {
        this.dataHandler = value;
    }

}
