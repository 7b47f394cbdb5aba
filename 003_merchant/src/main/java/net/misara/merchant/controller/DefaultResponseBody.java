package net.misara.merchant.controller;

import lombok.Data;

/**
 * Response carrying only the result code, plus the id of a record the call created.
 */
@Data
public class DefaultResponseBody extends ResponseBody {

    private String id;
}
