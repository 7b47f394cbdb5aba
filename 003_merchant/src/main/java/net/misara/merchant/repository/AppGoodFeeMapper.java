/*
 * MyBatis mapper that lists every fee row for a good, identified by good type and good id.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.model.AppGoodFee;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface AppGoodFeeMapper {

    /**
     * Returns an empty list when the good has no fees.
     */
    @Select("select * from d_app_good_fees where good_type = #{goodType} and good_id = #{goodId}")
    List<AppGoodFee> getGoodFeesByGoodTypeAndGoodId(@Param("goodType") int goodType, @Param("goodId") int goodId);

}
