package net.misara.common.domain;

/**
 * status of d_bank_account. Usable accounts are those in status 0 or 1.
 */
public enum BankAccountStatusEnum {
    PENDING(0),
    APPROVED(1);

    private Integer id;

    BankAccountStatusEnum(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
