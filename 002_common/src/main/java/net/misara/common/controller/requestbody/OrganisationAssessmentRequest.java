/*
 * Request payload naming an organisation and an assessment, with a list of answers that each pair
 * a question id with an option id and text.
 */
package net.misara.common.controller.requestbody;

import java.util.List;

import lombok.Data;

@Data
public class OrganisationAssessmentRequest {

    private Integer organisationId;

    private Integer assessmentId;

    private List<Answer> answers;

    @Data
    public static class Answer {

        private Integer questionId;

        private Integer answerOptionId;

        private String answerText;

    }

}
