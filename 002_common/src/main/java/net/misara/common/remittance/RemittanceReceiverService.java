package net.misara.common.remittance;

import java.util.List;

import net.misara.common.domain.dto.RemittanceReceiverDto;
import net.misara.common.model.RemittanceReceiverDO;

public interface RemittanceReceiverService {

    /**
     * 添加remittance receiver到列表
     */
    boolean addRemittanceReceiver(String userId,
                                  String receiverName,
                                  String receiverAccountName,
                                  String receiverAccountNumber,
                                  Integer receiverBankId);

    /**
     * 根据id取得receiver信息
     */
    RemittanceReceiverDto getRemittanceReceiver(Integer id);

    /**
     * 根据id取得receiver信息
     */
    RemittanceReceiverDO getRemittanceReceiverDO(Integer id);

    /**
     * Receivers are listed by userId, the same String id that addRemittanceReceiver takes first;
     * its Integer is the receiver's bank id.
     */
    List<RemittanceReceiverDO> getEnabledRemittanceReceiverList(String userId);

    List<RemittanceReceiverDO> getAllRemittanceReceiverList(String userId);
}
