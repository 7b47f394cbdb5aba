/*
 * Supplies the reply text returned to a payment gateway on success and for each kind of failure
 * while handling a notification.
 */
package net.misara.merchant.controller.payment.pay;

public interface IResponseBackData {

    // 成功给网关返回的内容
    String getSuccessBackData();

    // 解包失败时给网关返回的内容
    String getUnpackFailedData();

    // 验签失败时给网关返回的内容
    String getCheckSignFailedData();

    // 检查订单失败时给网关返回的内容
    String getCheckOrderFailedData();

    // 修改数据库失败时给网关返回的内容
    String getUpdateFailedData();

    // 缺省报错
    String getFailedData(String mess);

}
