package net.misara.common.domain;

/**
 * is_real_name and is_bind_card of d_organisation. 0, the column default, means not applied for.
 */
public enum RealNameType {
    PASSED(1),
    PENDING(2);

    private int id;

    RealNameType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
