/*
 * Builds Spring Session's cookie serializer from the servlet session cookie properties in
 * ServerProperties, so session cookies follow the configured name, domain, path, age and flags.
 * Each property left null keeps the serializer's own default.
 */
package com.zalmevel.emobile.module.sys.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.web.servlet.server.Session;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.session.web.http.CookieSerializer;
import org.springframework.session.web.http.DefaultCookieSerializer;

@Configuration
public class CookieConfig {

    @Autowired
    private ServerProperties serverProperties;

    @Bean
    public CookieSerializer cookieSerializer() {
        DefaultCookieSerializer cookieSerializer = new DefaultCookieSerializer();

        Session.Cookie cookie = serverProperties.getServlet().getSession().getCookie();

        if(cookie.getName() != null){
            cookieSerializer.setCookieName(cookie.getName());
        }

        if(cookie.getDomain() != null){
            cookieSerializer.setDomainName(cookie.getDomain());
        }

        if(cookie.getPath() != null){
            cookieSerializer.setCookiePath(cookie.getPath());
        }

        // A max age of -1 is skipped, so the serializer keeps its default. Otherwise the seconds
        // are cast to int, so a 30-minute Duration becomes 1800.
        if(cookie.getMaxAge() != null && cookie.getMaxAge().getSeconds() != -1){
            cookieSerializer.setCookieMaxAge((int)cookie.getMaxAge().getSeconds());
        }

        // Clears the serializer's default SameSite value, so no SameSite attribute is written
        // unless the property applied below is set.
        cookieSerializer.setSameSite(null);
        // Only true forces secure cookies; false or null leaves the serializer's own default in
        // place.
        if(cookie.getSecure() != null && cookie.getSecure()){
            cookieSerializer.setUseSecureCookie(true);
        }

        if(cookie.getHttpOnly() != null){
            cookieSerializer.setUseHttpOnlyCookie(cookie.getHttpOnly());
        }

        if(cookie.getSameSite() != null){
            cookieSerializer.setSameSite(cookie.getSameSite().attributeValue());
        }

        return cookieSerializer;
    }

}
