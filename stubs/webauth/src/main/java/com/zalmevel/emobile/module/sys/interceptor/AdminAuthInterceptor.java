/*
 * Stand-in for the web application's sign-in check of the admin routes, whose sign-in service is not in the tree.
 * It checks nothing and lets every request through (HandlerInterceptor's defaults).
 */
package com.zalmevel.emobile.module.sys.interceptor;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class AdminAuthInterceptor implements HandlerInterceptor {
}
