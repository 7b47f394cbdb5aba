/*
 * Returns the enkey column of the s_keypair row with the given integer id, or null when none
 * exists.
 */
package net.misara.merchant.repository;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface KeyPairMapper {

    @Select(
            "SELECT enkey FROM s_keypair WHERE id = #{id}")
    String getKeyPairById(int id);
}
