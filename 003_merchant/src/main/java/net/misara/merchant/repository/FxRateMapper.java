/*
 * Reads and deletes exchange rates in d_fx_rate, keyed by rate name, source type and sub type,
 * alongside the generic operations inherited from BaseMapper.
 */
package net.misara.merchant.repository;

import java.util.List;

import net.misara.common.repository.BaseMapper;
import net.misara.merchant.model.FxRate;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface FxRateMapper extends BaseMapper<FxRate> {

    /**
     * All three filters are equality tests, so a null subType gives sub_type = NULL, which matches
     * no row; MyBatis raises an error if several rows match.
     */
    @Select("SELECT id, rate, create_date AS createDate, fx_rate_name AS fxRateName,"
            + " source_type AS sourceType FROM d_fx_rate WHERE fx_rate_name=#{fx_rate_name} AND "
            + "source_type=#{source_type} AND sub_type = #{subType}")
    FxRate getFxRate(@Param("fx_rate_name") String fxRateName, @Param("source_type") String sourceType,
                     @Param("subType") String subType);

    /**
     * The name is always required, while source_types adds an IN list and sub_type an equality
     * test only when non-null. For example, sourceTypes [A, B] with no sub type gives WHERE
     * fx_rate_name=? AND source_type in (?,?).
     */
    @Select("<script>SELECT "
            + " id, rate, create_date AS createDate, fx_rate_name AS fxRateName, source_type AS sourceType"
            + " FROM d_fx_rate WHERE fx_rate_name=#{fx_rate_name} "
            + "<if test=\"source_types != null\">" + "   AND "
            + "source_type in" + "    "
            + "<foreach item=\"item\" index=\"index\" collection=\"source_types\" open=\"(\" separator=\",\" close=\")\">"
            + "       #{item}" + "   </foreach>" + "</if>"
            + "<if test=\"sub_type!=null\">" + "   AND "
            + "sub_type=#{sub_type}" + "</if>" + "</script>")
    @Results({
            // Maps the aliased columns onto FxRate properties; sub_type is not selected, so it
            // stays unset on the results.
            @Result(property = "id", column = "id"),
            @Result(property = "createDate", column = "createDate"),
            @Result(property = "fxRateName", column = "fxRateName"),
            @Result(property = "sourceType", column = "sourceType"),
            @Result(property = "rate", column = "rate")
    })
    List<FxRate> getFxRateByCondition(@Param("fx_rate_name") String fxRateName,
            @Param("source_types") List<String> sourceTypes, @Param("sub_type") String subType);

    /**
     * There is no sub_type filter, so rates of every sub type under that name and source are
     * removed together.
     */
    @Delete("delete from d_fx_rate WHERE fx_rate_name=#{fx_rate_name} AND "
            + "source_type=#{source_type}")
    int deleteFxRate(@Param("fx_rate_name") String fxRateName, @Param("source_type") String sourceType);
}
