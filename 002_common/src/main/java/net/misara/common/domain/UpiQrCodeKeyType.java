/*
 * Names the two key types, acquirer and uais, each with a number and a lowercase name, and finds a
 * type by either.
 */
package net.misara.common.domain;

public enum UpiQrCodeKeyType {
    ACQUIRER(1, "acquirer"),
    UAIS(2, "uais"),;

    private int code;
    private String name;

    UpiQrCodeKeyType(int code, String name) {
        setCode(code);
        setName(name);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * This is an instance method, so it is called through any constant; the result does not depend
     * on which one. An unmatched number gives null.
     */
    public UpiQrCodeKeyType getUpiQrCodeKeyType(int code) {
        UpiQrCodeKeyType[] types = UpiQrCodeKeyType.values();

        for (UpiQrCodeKeyType type : types) {
            if (type.getCode() == code) {
                return type;
            }
        }

        return null;
    }

    /**
     * The name match ignores case, so "UAIS" finds UAIS. The name must be non-null, since
     * equalsIgnoreCase is called on it.
     */
    public UpiQrCodeKeyType getUpiQrCodeKeyType(String name) {
        UpiQrCodeKeyType[] types = UpiQrCodeKeyType.values();

        for (UpiQrCodeKeyType type : types) {
            if (name.equalsIgnoreCase(type.getName())) {
                return type;
            }
        }

        return null;
    }
}
