/*
 * MyBatis mapper that lists every coupon category with its id, name and title, unfiltered and
 * unordered.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.model.CouponCategory;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface CouponCategoryMapper {
    @Select("SELECT id, name, title FROM s_coupon_category")
    List<CouponCategory> getAll();
}
