/*
 * Holds one LoginContext per thread. The first getContext on a thread creates an empty one, and
 * clearContext makes the next get create a fresh one.
 */
package net.misara.common.util;

import net.misara.common.domain.LoginContext;

public class LoginContextHolder {

    private static final ThreadLocal<LoginContext> currentContext = ThreadLocal.withInitial(LoginContext::new);

    public static LoginContext getContext() {
        return currentContext.get();
    }

    public static void setContext(LoginContext context) {
        currentContext.set(context);
    }

    public static void clearContext() {
        // Pooled threads keep their context until it is removed, so call this when the thread's
        // work ends.
        currentContext.remove();
    }
}
