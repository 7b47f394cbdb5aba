/*
 * Spring service that receives a permission module, a lock mapper and a transaction clock mapper
 * by field injection. It also holds its own logger. It exposes begin, which takes a transaction
 * context and is declared to throw LatiException.
 */
package net.misara.merchant.service;

import net.misara.merchant.common.exception.LatiException;
import net.misara.merchant.model.TxnContext;
import net.misara.merchant.repository.LockMapper;
import net.misara.merchant.repository.TransactionClockMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TransactionControlService {

	@Autowired
	IPermissionModule permissionModule;

	@Autowired
	LockMapper lockMapper;

	@Autowired
	TransactionClockMapper transactionClockMapper;

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	public void begin(TxnContext txnCtx) throws LatiException {
	}
}
