/* Stand-in for Openfire's XMPPServerInfo. */
package org.jivesoftware.openfire;

import org.jivesoftware.util.Version;

public interface XMPPServerInfo {

    String getXMPPDomain();

    Version getVersion();
}
