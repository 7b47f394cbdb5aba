package net.misara.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Pre-defined questions for user to select when setting the safety questions
 * also works to enable/disable the questions
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class AppSafetyDefaultQuestionDO implements Serializable {
    private int id;
    private String question;
    private String questionCn;
    /**
     * enabled is a primitive boolean, so a question built without setting it starts out disabled.
     */
    private boolean enabled;
    private String created;
}
