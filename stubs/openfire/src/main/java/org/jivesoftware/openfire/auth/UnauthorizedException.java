/* Stand-in for Openfire's UnauthorizedException. */
package org.jivesoftware.openfire.auth;

public class UnauthorizedException extends Exception {

    public UnauthorizedException(String message) {
        super(message);
    }
}
