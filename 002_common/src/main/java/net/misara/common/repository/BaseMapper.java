/*
 * Generic MyBatis mapper for any EntityBase subtype whose find, insert, history-insert and update
 * statements are all built at run time by CRUDProvider methods of matching names. Lookups and
 * partial updates take a parameter map, while full inserts and updates take the entity itself.
 */
package net.misara.common.repository;

import java.util.List;
import java.util.Map;

import net.misara.common.model.EntityBase;
import net.misara.common.repository.provider.CRUDProvider;

import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.UpdateProvider;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface BaseMapper<E extends EntityBase> {
    
    @SelectProvider(type = CRUDProvider.class, method = "findOne")
    E findOne(Map<String, Object> params);

    @SelectProvider(type = CRUDProvider.class, method = "findAll")
    List<E> findAll(Map<String, Object> params);

    @SelectProvider(type = CRUDProvider.class, method = "findAllIds")
    List<Integer> findAllIds(Map<String, Object> params);

    /**
     * After the insert, the generated key from the id column is written back into the entity's id
     * property, so callers can read it from the same object.
     */
    @InsertProvider(type = CRUDProvider.class, method = "insert")
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    void insert(E entity);

    @InsertProvider(type = CRUDProvider.class, method = "insertHistory")
    void insertHistory(E entity);

    @UpdateProvider(type = CRUDProvider.class, method = "update")
    void update(E entity);

    @UpdateProvider(type = CRUDProvider.class, method = "updatePartial")
    void updatePartial(Map<String, Object> params);

}
