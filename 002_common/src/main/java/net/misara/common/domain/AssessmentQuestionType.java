/*
 * Assessment question formats: select or free text.
 */
package net.misara.common.domain;

public enum AssessmentQuestionType {

    SELECT,

    TEXT
}
