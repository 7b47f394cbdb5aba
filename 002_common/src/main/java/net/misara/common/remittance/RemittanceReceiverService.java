package net.misara.common.remittance;

import java.util.List;

import net.misara.common.domain.dto.RemittanceReceiverDto;
import net.misara.common.model.RemittanceReceiverDO;

public interface RemittanceReceiverService {

    /**
     * 添加remittance receiver到列表
     */
    boolean addRemittanceReceiver(String accountName,
                                  String accountNumber,
                                  String branchCode,
                                  String currency,
                                  Integer utilityUserId);

    /**
     * 根据id取得receiver信息
     */
    RemittanceReceiverDto getRemittanceReceiver(Integer id);

    /**
     * 根据id取得receiver信息
     */
    RemittanceReceiverDO getRemittanceReceiverDO(Integer id);

    /**
     * Receivers are listed by walletId, while addRemittanceReceiver takes an Integer utilityUserId
     * instead.
     */
    List<RemittanceReceiverDO> getEnabledRemittanceReceiverList(String walletId);

    List<RemittanceReceiverDO> getAllRemittanceReceiverList(String walletId);
}
