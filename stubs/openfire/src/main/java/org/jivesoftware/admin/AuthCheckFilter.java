/*
 * Stand-in for Openfire's admin-console AuthCheckFilter. The stand-in host has no admin console
 * sign-in, so it only keeps the paths that plugins exclude from it.
 */
package org.jivesoftware.admin;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AuthCheckFilter {

    private static final Set<String> excludes = new CopyOnWriteArraySet<>();

    public static void addExclude(String exclude) {
        excludes.add(exclude);
    }
}
