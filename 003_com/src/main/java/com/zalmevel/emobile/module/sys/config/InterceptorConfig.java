package com.zalmevel.emobile.module.sys.config;

import com.zalmevel.emobile.module.sys.interceptor.AccessControlInterceptor;
import com.zalmevel.emobile.module.sys.interceptor.AdminAuthInterceptor;
import com.zalmevel.emobile.module.sys.interceptor.ClientAuthInterceptor;
import com.zalmevel.emobile.module.sys.interceptor.VersionChangeInterceptor;
import com.zalmevel.emobile.module.sys.resolver.LoginBaseUserHandlerMethodArgumentResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class InterceptorConfig {

    /**
     * 描述 adminapi的拦截器
     */
    @Configuration
    static class AdminAuthInterceptorConfig implements WebMvcConfigurer {
        @Autowired
        private AdminAuthInterceptor adminAuthInterceptor;

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
           registry.addInterceptor(adminAuthInterceptor).addPathPatterns("/emp/api/**")
                    .addPathPatterns("/emp/admin/**")
                     .addPathPatterns("/emp/msgapi/**")
                     .addPathPatterns("/emp/adminapi/**")
                     .addPathPatterns("/")
                     .addPathPatterns("/manage")
                     .addPathPatterns("/emp/passport/admin/login")
                    .excludePathPatterns("/**/client/**");

        }
    }


    /**
     * 描述 clientapi的拦截器
     */
    @Configuration
    static class ClientAuthInterceptorConfig implements WebMvcConfigurer {
        @Autowired
        private ClientAuthInterceptor clientAuthInterceptor;
        @Autowired
        private LoginBaseUserHandlerMethodArgumentResolver loginBaseUserHandlerMethodArgumentResolver;

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            registry.addInterceptor(clientAuthInterceptor).addPathPatterns("/clientapi/**");
        }

        @Override
        public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
            // Spring consults custom resolvers after its built-in ones, so this resolver only
            // handles parameters the built-ins don't. It applies to every controller, not only
            // /clientapi paths.
            argumentResolvers.add(loginBaseUserHandlerMethodArgumentResolver);
        }

    }

    /**
     * 描述 版本变更的拦截器
     */
    @Configuration
    static class VersionChangeInterceptorConfig implements WebMvcConfigurer {
        @Autowired
        private VersionChangeInterceptor versionChangeInterceptor;

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            //只增加部分接口
            registry.addInterceptor(versionChangeInterceptor).addPathPatterns("/emp/api/department/**")
                    .addPathPatterns("/emp/api/user/**")
                    .addPathPatterns("/emp/api/agent/**")
                    .addPathPatterns("/emp/api/theme/**")
                    .addPathPatterns("/emp/api/lang/**");
        }

    }

    /**
     * 描述 访问控制的拦截器
     */
    @Configuration
    static class AccessControlInterceptorConfig implements WebMvcConfigurer {
        @Autowired
        private AccessControlInterceptor accessControlInterceptor;

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            //只增加部分接口
            registry.addInterceptor(accessControlInterceptor).addPathPatterns("/emp/api/lang/**")
                    .addPathPatterns("/emp/passport/**");
        }

    }
}
