/*
 * Traces each HTTP request once the rest of the filter chain has handled it, unless its servlet
 * path matches one of the excluded Ant patterns. The request is wrapped in a
 * ContentCachingRequestWrapper before the chain runs, so a JSON POST body that was read downstream
 * can still be recovered afterwards. A log code built from the path, the X-USER-ID header, the
 * parameters as JSON and the body are then passed to UserBehaviourUtil, which stores the record.
 */
package net.misara.merchant.monitor;

import com.google.gson.Gson;

import io.vavr.control.Option;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.util.ContentCachingRequestWrapper;

@Component
public class RequestTraceFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(RequestTraceFilter.class);
    private final UserBehaviourUtil userBehaviourUtil;

    private final String[] excludedEndpoints = new String[]{"/", "/css/**", "/js/**",
            "/healthcheck.html", "/health",
            "/trace",
            "/orders/batch/release",
            "/payment/query/**",
            "/trigger-dd",
            "/queryorder",
            "/notify/**",
            "/v2/transaction/**",
            "/v2/queryorder"
    };

    public RequestTraceFilter(UserBehaviourUtil userBehaviourUtil) {
        this.userBehaviourUtil = userBehaviourUtil;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        final ContentCachingRequestWrapper wrapper = new ContentCachingRequestWrapper(
                httpServletRequest);
        // The chain runs first and outside the try block, so an exception thrown downstream
        // propagates and the request is never traced.
        chain.doFilter(wrapper, response);
        final String path = httpServletRequest.getServletPath();
        // Once control comes back, log what happened
        try {
            // Don't log excluded paths
            if (Arrays.stream(excludedEndpoints).noneMatch(
                    excludedEndpoint -> new AntPathMatcher()
                            .match(excludedEndpoint, httpServletRequest.getServletPath()))) {
                //do logging
                // Only the body of JSON posts is read
                String requestBody = "{}";
                // The content type must equal "application/json" apart from case, so
                // "application/json;charset=UTF-8" fails this test and the body is logged as "{}".
                if (httpServletRequest.getMethod().equalsIgnoreCase("POST") && "application/json"
                        .equalsIgnoreCase(request.getContentType())) {

                    log.debug("requestBody length is" + httpServletRequest.getContentLength());
                    // The servlet content length is -1 when it is unknown, so a chunked body gives
                    // false here and the logged body stays "{}".
                    boolean hasBody = Option.of(wrapper).map(it -> wrapper.getContentLength() > 0).getOrElse(false);
                    if (hasBody) {
                        // The cached body is used, or the stream when nothing was cached, and a
                        // body that is still blank becomes "{}", so the logged content is never empty.
                        final byte[] cached = wrapper.getContentAsByteArray();
                        requestBody = cached.length > 0
                                ? new String(cached, wrapper.getCharacterEncoding())
                                : IOUtils.toString(wrapper.getInputStream(), wrapper.getCharacterEncoding());
                        requestBody = Option.of(requestBody).filter(StringUtils::isNotBlank).getOrElse("{}");
                    }
                }
                // For the path "/orders/list" the code is "MERCHANT" + "_ORDERS_LIST" =
                // "MERCHANT_ORDERS_LIST". A missing user header is sent as "", and the parameter
                // map becomes an object of string arrays such as {"page":["1"]}.
                userBehaviourUtil.logUserBehaviour("MERCHANT" + path.replace("/", "_").trim().toUpperCase(),
                        Option.of(httpServletRequest.getHeader("X-USER-ID")).getOrElse(""),
                        new Gson().toJson(request.getParameterMap()), requestBody);
            }
        } catch (Exception e) {
            // Tracing failures are ignored
        }
    }

    @Override
    public void destroy() {
    }
}
