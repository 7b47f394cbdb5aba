package net.misara.common.domain;

import lombok.Data;

/**
 * The answer of an app endpoint: the result code and its messages, with the data of a success.
 */
@Data
public class ResultBean {
    private int code;
    private String message;
    private String messageCN;
    private Object data;

    public ResultBean() {
    }

    /**
     * A successful answer carrying data.
     */
    public ResultBean(Object data) {
        this(data, ResCode.SUCCESS);
    }

    public ResultBean(Object data, ResCode resCode) {
        this.data = data;
        this.code = resCode.getCode();
        this.message = resCode.getFlag();
        this.messageCN = resCode.getFlagCN();
    }
}
