package net.misara.common.domain;

import java.io.Serializable;

/**
 *
 * 判断规则接口，所有的规则都需要实现
 *
 */

public interface Rule extends Serializable {

    /**
     *  每个Rule的权重值
     **/
    int getWeight();
}
