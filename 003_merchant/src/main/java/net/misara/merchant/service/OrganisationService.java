/*
 * Spring service that gives the shared BaseService machinery its Organisation mapper. It also
 * counts organisations for a query and queues follow-up tasks after updates.
 */
package net.misara.merchant.service;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import net.misara.common.exception.NotFoundException;
import net.misara.common.service.BaseService;
import net.misara.merchant.common.domain.OrganisationQueryCondition;
import net.misara.merchant.common.domain.TaskParamName;
import net.misara.merchant.common.domain.TaskTypeCode;
import net.misara.merchant.model.Organisation;
import net.misara.merchant.model.TxnContext;
import net.misara.merchant.repository.OrganisationMapper;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Data
@Service
public class OrganisationService extends BaseService<Organisation> {

    static Logger logger =Logger.getLogger(OrganisationService.class.getName()) ;

    @Autowired
    private OrganisationMapper organisationMapper;

    @Autowired
    private TaskService taskService;

    @Override
    protected OrganisationMapper getMapper() {
        return organisationMapper;
    }

    /**
     * Treats an empty result as an error: a count of zero throws NotFoundException instead of
     * returning 0.
     */
    public Integer countResultQuery(OrganisationQueryCondition query) throws NotFoundException {
        Integer count = organisationMapper.countOrganisation(query);
        if (count == 0) {
            throw new NotFoundException("No result");
        }
        return count;
    }

    /**
     * Receives the current entity, the new entity and the map of changed fields. Only an enabled
     * value of exactly TRUE queues an ACTIVATE_MERCHANT task; that task carries the current
     * organisation's id and is given txnCtx. Null updates, a missing key or false do nothing.
     */
    public void sideEffects(TxnContext txnCtx, Object curEntity, Object newEntity, Map<String, Object> updates) throws Exception {

        Organisation curOrg = (Organisation)curEntity;
        Organisation newOrg = (Organisation)newEntity;

        if(updates != null) {
            Boolean isEnabled = (Boolean)updates.get("enabled");
            if (Boolean.TRUE.equals(isEnabled)) {
                Map<TaskParamName,Object> params = new HashMap<>();
                params.put(TaskParamName.ORG_ID, ((Organisation) curEntity).getId());
                taskService.createByParams(txnCtx, TaskTypeCode.ACTIVATE_MERCHANT,params);
            }
        }
    }
}
