/* Stand-in for Openfire's GroupAlreadyExistsException. */
package org.jivesoftware.openfire.group;

public class GroupAlreadyExistsException extends Exception {

    public GroupAlreadyExistsException(String message) {
        super(message);
    }
}
