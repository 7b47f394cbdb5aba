/*
 * One page of list results with the paging numbers, a result code and an English and a Chinese
 * message.
 */
package net.misara.common.domain;

import java.util.List;

import lombok.Data;

/**
 * One page of a list with the result code and its messages.
 */
@Data
public class PagingResultBean {
    private int code;
    private String message;
    private String messageCN;
    private List<?> result;
    private int currentPageNo;
    private int pageSize;
    private int totalNum;

    public PagingResultBean() {
    }

    /**
     * Sets the paging fields first, then copies the code, flag and flagCN of resCode into code,
     * message and messageCN. A null resCode throws NullPointerException at getCode().
     */
    public PagingResultBean(List<?> result, int currentPageNo, int pageSize, int totalNum, ResCode resCode) {
        this.result = result;
        this.currentPageNo = currentPageNo;
        this.pageSize = pageSize;
        this.totalNum = totalNum;
        this.code = resCode.getCode();
        this.message = resCode.getFlag();
        this.messageCN = resCode.getFlagCN();
    }
}
