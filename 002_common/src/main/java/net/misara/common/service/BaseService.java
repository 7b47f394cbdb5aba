/*
 * Generic base for entity services: each call builds a fresh map holding the entity class and a
 * table type, then hands it, or the entity, to the subclass's mapper. The entity class is read
 * from the direct superclass's type argument, so a subclass must extend BaseService with a
 * concrete entity type or construction fails. findOne throws BadRequestException on a null id and
 * NotFoundException when the mapper returns nothing.
 */
package net.misara.common.service;

import java.lang.reflect.ParameterizedType;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import net.misara.common.exception.BadRequestException;
import net.misara.common.exception.NotFoundException;
import net.misara.common.model.EntityBase;
import net.misara.common.repository.BaseMapper;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@Getter
@EqualsAndHashCode
@ToString
public abstract class BaseService<E extends EntityBase> {
    static Logger logger = Logger.getLogger(BaseService.class.getName());
    // Entity class taken from the concrete subclass's generic type argument
    private final Class<E> type = (Class<E>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

    protected abstract <T extends BaseMapper<E>> T getMapper();

    private Map<String, Object> initMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("ENTITY", type);
        map.put("TABLE_TYPE", getTableType());

        return map;
    }

    /**
     * Stored under TABLE_TYPE in every query map; subclasses override it to give the mapper
     * another value.
     */
    protected String getTableType() {
        return "d";
    }

    public List<E> findAll(Integer page, Integer size) {
        Map<String, Object> queryMap = initMap();

        // Paging applies only when both values are given, and MyBatis reads the first RowBounds
        // argument as a row offset, so page 20 with size 10 skips 20 rows and returns at most 10.
        if (page != null && size != null) {
            queryMap.put("RB", new RowBounds(page, size));
        }

        return getMapper().findAll(queryMap);
    }

    public List<E> findAll() {
        return findAll(null, null);
    }

    public E findOne(Integer id) throws BadRequestException, NotFoundException {
        if (id == null) {
            throw new BadRequestException(new Exception("id is missing"));
        }

        // The id is passed as a string under the key id, so 42 becomes "42".
        Map<String, String> whereMap = new HashMap<>();
        whereMap.put("id", id.toString());

        Map<String, Object> queryMap = initMap();
        queryMap.put("WHERE", whereMap);

        E result = getMapper().findOne(queryMap);

        if (result == null) {
            throw new NotFoundException("id: " + id + " not found");
        }

        return result;
    }

    public E save(E entity) throws BadRequestException, NotFoundException {
        if (entity == null) {
            throw new BadRequestException(new Exception("entity cannot be null"));
        }

        // A null id marks a new entity, which gets a created date and is inserted; any other id
        // gets an updated date and an update.
        if (entity.getId() == null) {
            entity.setCreated(new Date());
            getMapper().insert(entity);
        } else {
            entity.setUpdated(new Date());
            getMapper().update(entity);
        }

        return entity;
    }

    public void partialUpdate(Integer id, Map<String, Object> updates) throws BadRequestException, NotFoundException {
        if (id == null || updates == null) {
            throw new BadRequestException(new Exception("organisationId & status cannot be null"));
        }

        Map<String, Object> queryMap = initMap();
        queryMap.put("id", id);
        queryMap.put("PARTIAL_UPDATES", updates);

        getMapper().updatePartial(queryMap);
    }
}
