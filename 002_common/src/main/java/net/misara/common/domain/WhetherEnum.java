package net.misara.common.domain;

/**
 * A yes/no flag stored as 0 or 1, such as is_del and default_enable of d_bank_account.
 */
public enum WhetherEnum {
    NO(0),
    YES(1);

    private Integer id;

    WhetherEnum(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
