/*
 * Shiro authentication filter base that lets only OPTIONS requests through at once and makes every
 * other request authenticate with a token. The token is read from the request by
 * SysBaseUserTokenService. onAccessDenied answers a blank token with a JSON error and otherwise
 * calls Shiro's executeLogin. executeLogin gets its token from createToken, which pairs the token
 * string with the subclass's user type, and it routes failures to onLoginFailure. Subclasses
 * supply getUserType and may replace onAccessDenied.
 */
package com.zalmevel.emobile.module.sys.auth;

import com.zalmevel.emobile.common.util.R;
import com.zalmevel.emobile.common.util.WebUtils;
import com.zalmevel.emobile.core.context.SpringApplicationContext;
import com.zalmevel.emobile.core.util.ErrcodeUtil;
import com.zalmevel.emobile.module.sys.entity.SysErrcodeEntity;
import com.zalmevel.emobile.module.sys.service.SysBaseUserTokenService;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.web.filter.authc.AuthenticatingFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAuthFilter extends AuthenticatingFilter {

	protected Logger logger = LoggerFactory.getLogger(AbstractAuthFilter.class);
	
	@Override
	protected AuthenticationToken createToken(ServletRequest request, ServletResponse response) throws Exception {
		//获取请求token
		String token = getRequestToken((HttpServletRequest) request);

		// A null token here means no OAuth2Token is built; onAccessDenied checks for a blank token
		// before executeLogin, so that path never reaches this case.
		if(StringUtils.isBlank(token)){
			return null;
		}

		return new OAuth2Token(token, getUserType());
	}

	/**
	 * This ignores any existing subject state: every non-OPTIONS request goes on to
	 * onAccessDenied.
	 */
	@Override
	protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) {
		//option请求不拦截
		return "OPTIONS".equalsIgnoreCase(((HttpServletRequest)request).getMethod());

	}

	@Override
	protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {

		//获取请求token，如果token不存在，直接返回42001错误
		String token = getRequestToken((HttpServletRequest) request);

		if(StringUtils.isBlank(token)){

			R r = null;

			// If the message lookup throws, the response falls back to the generic R.error()
			// instead of the coded error.
			try {

				SysErrcodeEntity errorCode = ErrcodeUtil.getErrcode(40001);

				String uri = (((HttpServletRequest) request).getRequestURI());

				logger.info("method-" + uri + "，" + "返回42001，" + "因为token：" + token + ",数据没传:");

				r = R.error(42001, errorCode.getErrmsg());
			}catch (Exception e){
				r = R.error();
			}
			WebUtils.doJsonResponseDirectly((HttpServletRequest) request, (HttpServletResponse) response,r);

			// Returning false stops the filter chain; the JSON body has already been written.
			return false;
		}

		return executeLogin(request, response);
	}

	@Override
	protected boolean onLoginFailure(AuthenticationToken token, AuthenticationException e, ServletRequest request, ServletResponse response) {

		// The service's boolean result becomes the filter's answer, so it decides whether the
		// request continues after a failed login.
		SysBaseUserTokenService baseUserTokenService = (SysBaseUserTokenService)SpringApplicationContext.getBean(SysBaseUserTokenService.class);
		return baseUserTokenService.dealIncorrectCredentialsException(e,request,response);
	}
	
	/**
	 * 获取请求的token
	 */
	protected String getRequestToken(HttpServletRequest httpRequest){
		// Token extraction lives in the service, so every subclass reads the token the same way.
		SysBaseUserTokenService baseUserTokenService = (SysBaseUserTokenService)SpringApplicationContext.getBean(SysBaseUserTokenService.class);
		return baseUserTokenService.getAccessToken(httpRequest);
	}

	/**
	 * Stored in every OAuth2Token that createToken builds.
	 */
	protected abstract String getUserType();

}
