/*
 * Spring AOP aspect that times every method run in the controller package or its subpackages,
 * using wall-clock time. Slow calls are logged whether they return or throw, and results and
 * exceptions pass through unchanged.
 */
package net.misara.merchant.init;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class LogAspect {

    private static final Logger logger = LoggerFactory.getLogger(LogAspect.class);

    @Pointcut("execution(* net.misara.merchant.controller..*.*(..))")
    public void logPointcut() {
    }

    // logs controller calls that take longer than 200 ms
    @Around(value = "logPointcut()")
    public Object doAround(ProceedingJoinPoint joinPoint) throws Throwable {

        long start = System.currentTimeMillis();

        try {
            Object result = joinPoint.proceed();
            long end = System.currentTimeMillis();
            long time = end - start;
            // The test is strictly greater than 200, so a call taking exactly 200 ms is not
            // logged.
            if (time > 200) {
                logger.info("+++++around " + joinPoint + "\tUse time : " + time + " ms!");
            }
            return result;
        } catch (Throwable e) {
            long end = System.currentTimeMillis();
            long time = end - start;

            if (time > 200) {
                logger.info("+++++around " + joinPoint + "\tUse time : " + time + " ms with exception : " + e.getMessage());
            }

            // Rethrowing the same Throwable leaves exception handling to the callers, just as if
            // the aspect were not there.
            throw e;
        }

    }

}
