/*
 * Stores and reads remittance receivers, which are the bank accounts a user can send money to.
 * Every method catches any exception, logs it and reports failure as false or null, so callers
 * cannot tell a database error from a missing row. getRemittanceReceiver adds bank code, name,
 * province and city to the stored record, looked up in the FX bank table by the receiver's bank
 * ID.
 */
package net.misara.merchant.service.impl;

import java.util.List;

import net.misara.common.domain.dto.RemittanceReceiverDto;
import net.misara.common.model.RemittanceReceiverDO;
import net.misara.common.remittance.RemittanceReceiverService;
import net.misara.merchant.model.FxBankFull;
import net.misara.merchant.repository.FxBankMapper;
import net.misara.merchant.repository.RemittanceReceiverMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class RemittanceReceiverServiceImpl implements RemittanceReceiverService {

    private static final Logger log = LoggerFactory.getLogger(RemittanceReceiverServiceImpl.class);

    private final RemittanceReceiverMapper remittanceReceiverMapper;
    private final FxBankMapper fxBankMapper;

    public RemittanceReceiverServiceImpl(RemittanceReceiverMapper remittanceReceiverMapper, FxBankMapper fxBankMapper) {
        this.remittanceReceiverMapper = remittanceReceiverMapper;
        this.fxBankMapper = fxBankMapper;
    }

    /**
     * Returns true only when the mapper reports exactly one saved row; any other count, or an
     * exception, gives false. The bank ID is not checked against the FX bank table here.
     */
    public boolean addRemittanceReceiver(String userId, String receiverName, String receiverAccountName,
            String receiverAccountNumber, Integer receiverBankId) {
        try {
            RemittanceReceiverDO rr = new RemittanceReceiverDO();
            rr.setUserId(userId);
            rr.setName(receiverName);
            rr.setAccountName(receiverAccountName);
            rr.setAccountNumber(receiverAccountNumber);
            rr.setBankId(receiverBankId);
            return remittanceReceiverMapper.save(rr) == 1;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return false;
        }
    }

    @Override
    public RemittanceReceiverDto getRemittanceReceiver(Integer remittanceReceiverId) {
        try {
            RemittanceReceiverDO remittanceReceiverDO = remittanceReceiverMapper.findById(remittanceReceiverId);
            if (remittanceReceiverDO == null) {
                log.error("no remittance receiver exist, id: {}", remittanceReceiverId);
                return null;
            }
            Integer bankId = remittanceReceiverDO.getBankId();
            FxBankFull fxBankFull = fxBankMapper.getFxBankFullByBankId(bankId);
            if (fxBankFull == null) {
                log.error("no fx bank exist, id: {}", bankId);
                return null;
            }
            RemittanceReceiverDto remittanceReceiverDto = new RemittanceReceiverDto();
            // copyProperties copies the properties whose names match from the stored record to the
            // DTO. The bank fields are set afterwards, so they override any values with the same
            // names that were copied.
            BeanUtils.copyProperties(remittanceReceiverDO, remittanceReceiverDto);
            remittanceReceiverDto.setBankCode(fxBankFull.getBankCode());
            remittanceReceiverDto.setBankName(fxBankFull.getBankName());
            remittanceReceiverDto.setProvince(fxBankFull.getProvince());
            remittanceReceiverDto.setCity(fxBankFull.getCity());
            return remittanceReceiverDto;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public RemittanceReceiverDO getRemittanceReceiverDO(Integer remittanceReceiverId) {
        try {
            return remittanceReceiverMapper.findById(remittanceReceiverId);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * The filtering of enabled receivers happens in the mapper query; a null result means the
     * query threw, not that the list is empty.
     */
    public List<RemittanceReceiverDO> getEnabledRemittanceReceiverList(String userId) {
        try {
            return remittanceReceiverMapper.findEnabledByUserId(userId);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public List<RemittanceReceiverDO> getAllRemittanceReceiverList(String userId) {
        try {
            return remittanceReceiverMapper.findAllByUserId(userId);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }
}
