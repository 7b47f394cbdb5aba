/*
 * Two site constants, ANYSITE and MANDIRLL, with no fields or methods.
 */
package net.misara.common.domain;

public enum RestApiSite {
    ANYSITE, MANDIRLL;
}
