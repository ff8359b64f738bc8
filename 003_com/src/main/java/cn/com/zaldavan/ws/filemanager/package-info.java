/**
 * Sets the default XML namespace for this package's JAXB types and elements.
 */
@XmlSchema(namespace = "http://filemanager.ws.zaldavan.com.cn/")
package cn.com.zaldavan.ws.filemanager;

import javax.xml.bind.annotation.XmlSchema;
