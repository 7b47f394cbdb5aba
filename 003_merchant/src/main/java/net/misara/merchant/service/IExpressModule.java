package net.misara.merchant.service;

import net.misara.common.model.ExpressInfo;

/**
 * Two overloads: one takes the express number alone, the other also takes an ExpressType.
 */
public interface IExpressModule {

    /**
     * 查询快递信息
     * @param expressNo
     * @return
     */
    public ExpressInfo queryExpress(String expressNo);

    /**
     * 查询快递信息
     * @param expressNo
     * @return
     */
    public ExpressInfo queryExpress(String expressNo, ExpressInfo.ExpressType expressType);
} //end interface
