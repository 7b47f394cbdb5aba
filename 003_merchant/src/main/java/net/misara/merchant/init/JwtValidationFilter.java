/*
 * Servlet filter that authenticates each request from its headers before the rest of the chain
 * runs. OPTIONS requests pass straight through. Other requests take a unit-test path when both a
 * TestKey header and the unitTestKey init parameter are present, and otherwise a token lookup in
 * the user data module. On success, a LoginContext is stored in the request attribute
 * attr.login.context, which LoginInterceptor reads later. On failure, the chain is skipped and a
 * 401 JSON body carrying TOKEN_ERROR is written.
 */
package net.misara.merchant.init;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.misara.common.domain.LoginContext;
import net.misara.common.domain.ResCode;
import net.misara.merchant.controller.ResponseBody;
import net.misara.merchant.service.IUserDataModule;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class JwtValidationFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(JwtValidationFilter.class);

    private IUserDataModule userDataModule;

    private String unitTestSecret;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        logger.info("JwtValidationFilter init ...");
        final ServletContext context = filterConfig.getServletContext();
        ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(context);
        userDataModule = (IUserDataModule) applicationContext.getBean("userDataModule");
        // Null when the init parameter is absent; this switches the unit-test path off and sends
        // every request to the token check.
        unitTestSecret = filterConfig.getInitParameter("unitTestKey");
    }

    @Override
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain)
            throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // These requests pass without any token check and without a login context attribute.
        if (request.getMethod().equalsIgnoreCase("OPTIONS")) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        if (!validateToken(request)) {
            // ResponseBody leaves these two methods to subclasses; here setMD5Data ignores its
            // argument and SignKeyName returns null.
            ResponseBody responseBody = new ResponseBody() {
                @Override
                public void setMD5Data(String md5) {
                }

                @Override
                public String SignKeyName() {
                    return null;
                }
            };
            responseBody.setCode(ResCode.TOKEN_ERROR);

            response.setContentType("application/json");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            PrintWriter out = response.getWriter();
            out.print(JSON.toJSONString(responseBody));
            // Closing the writer commits the 401 response, and the return skips the chain, so no
            // controller runs.
            out.close();
            return;
        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    @Override
    public void destroy() {
        logger.info("JwtValidationFilter destroy ...");
    }

    private boolean validateToken(HttpServletRequest request) {
        final String userId = request.getHeader("X-USER-ID");
        final String token = request.getHeader("Authorization");

        String unitTestKey = request.getHeader("TestKey");

        // unit-test login: accepted when TestKey matches the configured key and TestSign equals upper-case MD5 of userId + TestKey
        if (StringUtils.isNotBlank(unitTestKey) && StringUtils.isNotBlank(unitTestSecret)) {
            // When both keys are present but differ, the request fails here and never falls back
            // to the token check.
            if (!unitTestSecret.equals(unitTestKey)) {
                return false;
            }
            String uniTestSign = request.getHeader("TestSign");
            String uniTestEmail = request.getHeader("Email");
            int orgID;
            try {
                // A missing OrgID header also lands here, because Integer.valueOf(null) throws
                // NumberFormatException.
                orgID = Integer.valueOf(request.getHeader("OrgID"));
            } catch (NumberFormatException e) {
                return false;
            }
            
            StringBuilder builder = new StringBuilder();
            // For user u1 and key k, the expected TestSign is the upper-case hex MD5 of "u1k"; a
            // missing X-USER-ID header is appended as the text "null".
            builder.append(userId).append(unitTestKey);
            String md5Sign = DigestUtils.md5Hex(builder.toString()).toUpperCase();
            if (md5Sign.equals(uniTestSign)) {
                LoginContext loginContext = new LoginContext();
                loginContext.setUserId(userId);
                loginContext.setEmail(uniTestEmail);
                loginContext.setOrganisationId(orgID);
                request.setAttribute("attr.login.context", loginContext);
                return true;
            }else{
                return false;
            }
        }

        // Either header may be null at this point. A non-null context counts as a valid token, and
        // only in that case is updateLoginToken called with the same user and token.
        LoginContext loginContext = userDataModule.getLoginContextByToken(userId, token);
        if (loginContext != null) {
            request.setAttribute("attr.login.context", loginContext);
            userDataModule.updateLoginToken(userId, token);
            return true;
        } else {
            return false;
        }
    }
}
