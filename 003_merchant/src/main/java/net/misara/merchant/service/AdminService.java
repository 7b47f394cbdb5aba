/*
 * Hands BaseService<Admin> the injected AdminMapper through the overridden getMapper hook, and
 * supplies a fixed table type.
 */
package net.misara.merchant.service;

import lombok.Data;

import net.misara.common.model.Admin;
import net.misara.common.service.BaseService;
import net.misara.merchant.repository.AdminMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Data
@Service
public class AdminService extends BaseService<Admin> {

    @Autowired
    private AdminMapper adminMapper;

    @Override
    protected AdminMapper getMapper() {
        return adminMapper;
    }

    /**
     * Returns the constant "d" on every call, whatever the admin or query.
     */
    protected String getTableType() {
        return "d";
    }
}
