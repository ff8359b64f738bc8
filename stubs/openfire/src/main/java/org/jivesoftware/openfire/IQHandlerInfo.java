/* Stand-in for Openfire's IQHandlerInfo: the element name and namespace that a handler answers. */
package org.jivesoftware.openfire;

public class IQHandlerInfo {

    private final String name;
    private final String namespace;

    public IQHandlerInfo(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }
}
