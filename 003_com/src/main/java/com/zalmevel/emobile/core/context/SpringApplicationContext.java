/*
 * Spring calls setApplicationContext when it creates this component, storing the context in a
 * static field that the static getBean then reads.
 */
package com.zalmevel.emobile.core.context;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives code outside the beans access to them.
 */
@Component
public class SpringApplicationContext implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * Throws NullPointerException if called before Spring has set the context, and the context's
     * own exception when no single bean of the type exists.
     */
    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }
}
