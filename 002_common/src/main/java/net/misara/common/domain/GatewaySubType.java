package net.misara.common.domain;

/**
 * sub_type of s_paycompany_info; the flag ends the key a gateway is cached under.
 */
public enum GatewaySubType {
    ONLINE("ONLINE"),
    OFFLINE("OFFLINE");

    private String flag;

    GatewaySubType(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }
}
