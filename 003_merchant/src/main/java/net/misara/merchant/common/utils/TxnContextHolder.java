/*
 * Keeps one TxnContext per thread; getContext creates a fresh one on first use and again after
 * clearContext.
 */
package net.misara.merchant.common.utils;

import net.misara.merchant.model.TxnContext;

public class TxnContextHolder {
	

	private final static ThreadLocal<TxnContext> currentContext = new ThreadLocal<TxnContext>() {
		@Override
		protected TxnContext initialValue() {
			return new TxnContext();
		}
	};

	/** 获取 threadlocal */
	public final static TxnContext getContext() {
		return currentContext.get();
	}

	/** Set the context of the current thread */
	public static void setContext(TxnContext context) {
		currentContext.set(context);
	}

	/** Clear ThreadLocalContext */
	public static void clearContext() {
		// Pooled threads keep their value until it is removed, so a later task on the same thread
		// would otherwise see this context.
		currentContext.remove();
	}

}
