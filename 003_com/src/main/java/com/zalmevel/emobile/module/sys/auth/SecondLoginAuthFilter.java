/*
 * Filter variant that skips Shiro login: a request passes as soon as its token matches a stored
 * SysBaseUserTokenEntity record. A blank token and an unknown token each get a JSON 42001 error
 * and stop the chain. OPTIONS requests still pass through the inherited isAccessAllowed.
 */
package com.zalmevel.emobile.module.sys.auth;

import com.zalmevel.emobile.common.util.R;
import com.zalmevel.emobile.common.util.WebUtils;
import com.zalmevel.emobile.core.context.SpringApplicationContext;
import com.zalmevel.emobile.core.util.ErrcodeUtil;
import com.zalmevel.emobile.module.sys.entity.SysBaseUserTokenEntity;
import com.zalmevel.emobile.module.sys.service.SysBaseUserTokenService;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class SecondLoginAuthFilter extends AbstractAuthFilter {

    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {

        //获取请求token，如果token不存在，直接返回42001错误
        String token = getRequestToken((HttpServletRequest) request);

        if (StringUtils.isBlank(token)) {
            String uri = (((HttpServletRequest) request).getRequestURI());
            logger.info("method-" + uri + "，" + "返回42001，" + "因为token：" + token + ",数据没传:");
            // The numeric code is 42001, while the message text is taken from the entry for 40001.
            WebUtils.doJsonResponseDirectly(((HttpServletRequest) request), (HttpServletResponse) response, R.error(42001, ErrcodeUtil.getR(40001).getErrorMsg()));

            return false;
        }
        //校验只是根据token查询对应记录是否存在
        SysBaseUserTokenService baseUserTokenService = (SysBaseUserTokenService)SpringApplicationContext.getBean(SysBaseUserTokenService.class);

        SysBaseUserTokenEntity baseUserToken  = baseUserTokenService.queryByToken(token);

        // Returning true continues the chain without logging in a subject, so this filter never
        // reaches executeLogin or onLoginFailure.
        if(baseUserToken != null) {
            return true;
        }

        String uri = (((HttpServletRequest) request).getRequestURI());
        logger.info("method-" + uri + "，" + "返回42001，" + "因为token：" + token + ",数据对应数据不存在");
        // Here the whole stored 42001 response is sent, message included.
        WebUtils.doJsonResponseDirectly(((HttpServletRequest) request), (HttpServletResponse) response, ErrcodeUtil.getR(42001));

        return false;
    }


    @Override
    protected String getUserType() {
        // Only used by the inherited createToken, which this class's onAccessDenied never triggers
        // itself.
        return "unverify";
    }
}
