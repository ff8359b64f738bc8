/* Stand-in for Openfire's UnauthorizedException. */
package org.jivesoftware.openfire.auth;

public class UnauthorizedException extends Exception {

    public UnauthorizedException() {
    }

    public UnauthorizedException(String message) {
        super(message);
    }
}
