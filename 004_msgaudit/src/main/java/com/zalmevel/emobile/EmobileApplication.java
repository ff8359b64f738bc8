/*
 * Boots Spring with auto-configuration and a component scan. The scan drops classes whose full
 * names match either of two regexes. The first drops any class whose simple name is one of the
 * four listed. The second drops any CpMsgAudit…ServiceImpl under msgaudit.service.impl whose name
 * does not continue with Key: a CpMsgAuditRoomServiceImpl would be left out, while
 * CpMsgAuditKeyServiceImpl is still scanned.
 */
package com.zalmevel.emobile;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScan.Filter;
import org.springframework.context.annotation.FilterType;

/**
 * Starts the web application. Services that no route reaches stay out of the scan.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@ComponentScan(excludeFilters = @Filter(type = FilterType.REGEX, pattern = {
        ".*\\.(E10PassportServiceImpl|SettingAdminServiceImpl|TjyhBaseFileServiceImpl|AuthenticationInterceptor)",
        ".*\\.msgaudit\\.service\\.impl\\.CpMsgAudit(?!Key).*ServiceImpl" }))
public class EmobileApplication {

    public static void main(String[] args) {
        SpringApplication.run(EmobileApplication.class, args);
    }
}
