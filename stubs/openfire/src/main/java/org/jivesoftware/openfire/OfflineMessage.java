/* Stand-in for Openfire's OfflineMessage: a message kept for a user who was offline. */
package org.jivesoftware.openfire;

import java.util.Date;

import org.dom4j.Element;
import org.xmpp.packet.Message;

public class OfflineMessage extends Message {

    /**
     * The creation date is dropped here; Openfire keeps it for getCreationDate.
     */
    public OfflineMessage(Date creationDate, Element element) {
        super(element, true);
    }
}
