package net.misara.merchant.model;

import lombok.Data;

/**
 * A row of d_tasks: a queued back-office task whose parameter is a JSON string.
 */
@Data
public class Tasks {

    private String created;
    private String updated;
    private Integer assignedAdminId;
    private Integer version;
    private Integer taskType;
    private String status;
    private String description;
    private String source;
    private String parameter;

}
