/*
 * Response with no payload for changing role permissions, with no MD5 data and an empty
 * SignKeyName. Every instance equals every other.
 */
package net.misara.merchant.controller.organisation.responsebody;

import net.misara.merchant.controller.ResponseBody;

import org.springframework.stereotype.Component;

@Component
public class CResponseModifyRolePermsBody extends ResponseBody{
    @Override
    public void setMD5Data(String md5) {

    }

    @Override
    public String SignKeyName() {
        return "";
    }

    public String toString() {
        return "CResponseModifyRolePermsBody()";
    }

    /**
     * No fields are compared, so equality depends only on the type check and on the other object's
     * canEqual.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof CResponseModifyRolePermsBody)) {
            return false;
        } else {
            CResponseModifyRolePermsBody other = (CResponseModifyRolePermsBody)o;
            if (!other.canEqual(this)) {
                return false;
            } else {
                return true;
            }
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof CResponseModifyRolePermsBody;
    }

    /**
     * Returns the constant 1 for every instance, which matches equals treating all instances
     * alike.
     */
    @Override
    public int hashCode() {
        int result = 1;
        return result;
    }
}
