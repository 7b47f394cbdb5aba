/*
 * Lists the customer service entries with enabled = 1, ordered by their queue value from lowest to
 * highest.
 */
package net.misara.common.repository;

import java.util.List;

import net.misara.common.model.AppCustomerServiceDO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface AppCustomerServiceMapper {

    @Select("select * from d_app_customer_services where enabled = 1 order by queue asc")
    List<AppCustomerServiceDO> getEnabledCustomerServices();
}
