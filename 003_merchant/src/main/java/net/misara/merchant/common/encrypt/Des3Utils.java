/*
 * Supplies the inherited triple-DES routines with key material by looking up a key pair string by
 * integer id through the injected KeyPairMapper and returning it unchanged.
 */
package net.misara.merchant.common.encrypt;

import net.misara.common.encrypt.Des3UtilBase;
import net.misara.merchant.repository.KeyPairMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * Extended from DES3UtilBase, supplying the des3 keys from KeyPairMapper
 *
 */
@Component
public class Des3Utils extends Des3UtilBase {

    @Autowired
    KeyPairMapper keyPairMapper;

    public String getEnkeyById(Integer id) {
        return keyPairMapper.getKeyPairById(id);
    }

}
