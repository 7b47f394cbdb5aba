/*
 * Response that carries a list of BankAccount records and has no signing behaviour. setMD5Data
 * ignores its argument and SignKeyName returns null. Equality, hash and text form follow the list.
 */
package net.misara.merchant.controller.organisation.responsebody;

import java.util.List;

import net.misara.common.model.BankAccount;
import net.misara.merchant.controller.ResponseBody;

import org.springframework.stereotype.Component;

@Component
public class CResponseBankAccountBody extends ResponseBody {

    /**
     * Public, so callers can read or replace the list directly as well as through the accessors.
     */
    public List<BankAccount> bankAccountList;

    /**
     * Discards the value, so no MD5 data is kept on this response.
     */
    @Override
    public void setMD5Data(String md5) {

    }

    /**
     * Returns null, whereas several other responses here return an empty string.
     */
    @Override
    public String SignKeyName() {
        return null;
    }

    public List<BankAccount> getBankAccountList() {
        return bankAccountList;
    }

    public void setBankAccountList(List<BankAccount> bankAccountList) {
        this.bankAccountList = bankAccountList;
    }

    /**
     * Delegates to the list's own equals, which under the List contract compares elements in
     * order. Two null lists count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CResponseBankAccountBody)) return false;
        CResponseBankAccountBody other = (CResponseBankAccountBody) o;
        if (!other.canEqual(this)) return false;
        Object this$bankAccountList = this.getBankAccountList();
        Object other$bankAccountList = other.getBankAccountList();
        if (this$bankAccountList == null ? other$bankAccountList != null : !this$bankAccountList.equals(other$bankAccountList))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof CResponseBankAccountBody;
    }

    /**
     * A null list gives 1*59+43 = 102. Otherwise the result is 59 plus the list's hash.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $bankAccountList = this.getBankAccountList();
        result = result * PRIME + ($bankAccountList == null ? 43 : $bankAccountList.hashCode());
        return result;
    }

    public String toString() {
        return "CResponseBankAccountBody(bankAccountList=" + this.getBankAccountList() + ")";
    }
}
