/*
 * Three report kinds with Integer codes 1 to 3.
 */
package net.misara.common.domain;

public enum  ReportType {
    BANK_FILE(1), AUTO_WITHDRAW_DAILY(2), AUTO_REPORT_MONTHLY(3);

    private Integer code;

    ReportType(Integer code){
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    public boolean equalWith(ReportType reportType){
        // Codes are compared by value with equals; a null argument throws NullPointerException.
        return this.code.equals(reportType.getCode());
    }
}
