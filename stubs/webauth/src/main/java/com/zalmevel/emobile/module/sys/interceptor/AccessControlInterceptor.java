/*
 * Stand-in for the web application's access control of the language and passport routes, whose sign-in service is not in the tree.
 * It checks nothing and lets every request through (HandlerInterceptor's defaults).
 */
package com.zalmevel.emobile.module.sys.interceptor;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class AccessControlInterceptor implements HandlerInterceptor {
}
