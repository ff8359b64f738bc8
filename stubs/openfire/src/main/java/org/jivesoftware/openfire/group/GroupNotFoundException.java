/* Stand-in for Openfire's GroupNotFoundException. */
package org.jivesoftware.openfire.group;

public class GroupNotFoundException extends Exception {

    public GroupNotFoundException(String message) {
        super(message);
    }
}
