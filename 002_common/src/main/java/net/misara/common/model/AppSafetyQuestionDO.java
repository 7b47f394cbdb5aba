/*
 * A user's safety question in question and questionCn, its answer, and created as text.
 */
package net.misara.common.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class AppSafetyQuestionDO implements Serializable {
    private Integer id;
    private String userId;
    private String question;
    private String questionCn;
    private String answer;
    private String created;
}
