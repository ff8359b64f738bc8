/* Stand-in for Openfire's UserNotFoundException. */
package org.jivesoftware.openfire.user;

public class UserNotFoundException extends Exception {

    public UserNotFoundException(String message) {
        super(message);
    }
}
