/* Stand-in for Openfire's UserAlreadyExistsException. */
package org.jivesoftware.openfire.user;

public class UserAlreadyExistsException extends Exception {

    public UserAlreadyExistsException(String message) {
        super(message);
    }
}
