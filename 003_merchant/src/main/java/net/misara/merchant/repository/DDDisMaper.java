/*
 * Adds one row to d_dd_dis per call, storing an order id, a description and a time, all passed as
 * plain strings with no parsing or defaults.
 */
package net.misara.merchant.repository;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface DDDisMaper {
    @Insert("INSERT INTO d_dd_dis(order_id, dis_desc, dis_time) VALUES(#{order_id}, #{dis_desc}, #{dis_time})")
    int saveDisOrder(@Param("order_id") String order_id, @Param("dis_desc") String dis_desc ,
                     @Param("dis_time") String dis_time);
}
