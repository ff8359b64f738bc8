/*
 * Stand-in for Openfire's admin-console AuthCheckFilter. The stand-in host has no admin console
 * sign-in, so there is nothing to exclude a path from.
 */
package org.jivesoftware.admin;

public class AuthCheckFilter {

    /**
     * Does nothing here, while Openfire's AuthCheckFilter exempts the given path from the admin
     * console sign-in.
     */
    public static void addExclude(String exclude) {
    }
}
