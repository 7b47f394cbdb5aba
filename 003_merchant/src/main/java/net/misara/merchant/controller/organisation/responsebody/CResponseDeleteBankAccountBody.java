/*
 * Response with no payload for deleting a bank account, with no MD5 data and a null SignKeyName.
 * It defines value equality over no fields.
 */
package net.misara.merchant.controller.organisation.responsebody;

import net.misara.merchant.controller.ResponseBody;

import org.springframework.stereotype.Component;

@Component
public class CResponseDeleteBankAccountBody extends ResponseBody {
    @Override
    public void setMD5Data(String md5) {

    }

    @Override
    public String SignKeyName() {
        return null;
    }

    /**
     * No fields are compared, so any two instances are equal unless a subclass's canEqual refuses.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CResponseDeleteBankAccountBody)) return false;
        CResponseDeleteBankAccountBody other = (CResponseDeleteBankAccountBody) o;
        if (!other.canEqual(this)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof CResponseDeleteBankAccountBody;
    }

    /**
     * Returns the constant 1, which stays consistent with equals treating all instances as equal.
     */
    @Override
    public int hashCode() {
        int result = 1;
        return result;
    }

    public String toString() {
        return "CResponseDeleteBankAccountBody()";
    }
}
