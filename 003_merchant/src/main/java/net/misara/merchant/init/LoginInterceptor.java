/*
 * Spring MVC interceptor that builds per-request context before each handler runs. It publishes
 * the LoginContext left by JwtValidationFilter, plus a transaction context holding the app type, a
 * clock, optimistic-lock data from the X-DBLOCK-* headers and a permission code derived from the
 * URL and HTTP method. Both contexts are set in their holders in preHandle and cleared in
 * afterCompletion. preHandle never blocks a request.
 */
package net.misara.merchant.init;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.misara.common.domain.AppType;
import net.misara.common.domain.LockEntityName;
import net.misara.common.domain.LoginContext;
import net.misara.common.domain.PermissionCode;
import net.misara.common.init.AppConfig;
import net.misara.common.model.DbLock;
import net.misara.common.util.LoginContextHolder;
import net.misara.merchant.common.domain.TxnClockType;
import net.misara.merchant.common.utils.TxnContextHolder;
import net.misara.merchant.model.TxnClock;
import net.misara.merchant.model.TxnContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component("loginInterceptor")
public class LoginInterceptor implements HandlerInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(LoginInterceptor.class);

    String getUserId(HttpServletRequest request) {
        return request.getHeader("X-USER-ID");
    }

    // maps request URL plus an HTTP-method suffix to a permission code
    private PermissionCode getPermissionCode(HttpServletRequest request) {
        // Uses the full request URL without the query string. A GET to a URL ending in /invoices
        // with ?page=1 becomes ...invoices_LIST, and the same URL with no parameters ends in _GET.
        // Methods other than GET, PUT and POST, such as DELETE, add no suffix.
        String url = request.getRequestURL().toString();
        if (request.getMethod().toUpperCase().equals("GET")) {
            if (request.getParameterMap().isEmpty()) {
                url = url + "_GET";
            } else {
                url = url + "_LIST";
            }
        } else if (request.getMethod().toUpperCase().equals("PUT")) {
            url = url + "_UPDATE";
        } else if (request.getMethod().toUpperCase().equals("POST")) {
            url = url + "_CREATE";
        }

        // An unmatched URL falls back to UNKNOW instead of null, so the service code set later is
        // never null.
        PermissionCode permissionCode = PermissionCode.getEnum(url);
        if (permissionCode != null) {
            return permissionCode;
        } else {
            return PermissionCode.UNKNOW;
        }
    }

    private LockEntityName getLockEntityName(HttpServletRequest request) {
        String entityType = request.getHeader("X-DBLOCK-ENTITY-TYPE");
        if (entityType == null) {
            return null;
        } else {
            // valueOf needs the exact constant name; any other text throws
            // IllegalArgumentException out of preHandle, whereas bad numeric lock headers just
            // become null.
            return LockEntityName.valueOf(entityType);
        }
    }

    /**
     * An absent or non-numeric header gives null; the version header below follows the same rule.
     */
    private Integer getLockEntityId(HttpServletRequest request) {
        String entityId = request.getHeader("X-DBLOCK-ENTITY-ID");
        if (entityId == null) {
            return null;
        } else {
            try {
                return Integer.valueOf(entityId);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    private Integer getOptimisticLockVersion(HttpServletRequest request) {
        String entityVersion = request.getHeader("X-DBLOCK-ENTITY-VERSION");
        if (entityVersion == null) {
            return null;
        } else {
            try {
                return Integer.valueOf(entityVersion);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // May be null, for example on an OPTIONS request, which JwtValidationFilter passes on
        // without setting this attribute.
        LoginContext loginContext = (LoginContext) request.getAttribute("attr.login.context");
        LoginContextHolder.setContext(loginContext);

        TxnContext txnCtx = new TxnContext(AppConfig.getAppType(), null, loginContext, null, null);

        // JOB applications get a BATCH clock and all others get ONLINE; the clock records the time
        // at which preHandle runs.
        TxnClockType clockType = AppConfig.getAppType().equals(AppType.JOB) ? TxnClockType.BATCH : TxnClockType.ONLINE;
        TxnClock txnClock = new TxnClock(clockType, new Date());

        LockEntityName lockEntityName = getLockEntityName(request);
        Integer lockEntityId = getLockEntityId(request);
        Integer optimisticLockVersion = getOptimisticLockVersion(request);
        // Built even when no lock headers are sent, in which case the id, name and version are all
        // null.
        DbLock dbLock = new DbLock(lockEntityId, lockEntityName, optimisticLockVersion, null);

        PermissionCode permissionCode = getPermissionCode(request);

        txnCtx.setServiceCode(permissionCode);
        txnCtx.setAppType(AppConfig.getAppType());
        txnCtx.setClock(txnClock);
        txnCtx.setDbLock(dbLock);
        TxnContextHolder.setContext(txnCtx);

        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView)
            throws Exception {
    }

    /**
     * Spring calls this after every request whose preHandle returned true, which here means every
     * request, whether the handler finished normally or threw. Clearing both holders keeps this
     * request's contexts out of later work.
     */
    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
            throws Exception {
        LoginContextHolder.clearContext();
        TxnContextHolder.clearContext();
    }

}
