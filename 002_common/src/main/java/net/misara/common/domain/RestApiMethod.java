/*
 * The three HTTP verbs GET, POST and PUT as plain constants.
 */
package net.misara.common.domain;

public enum RestApiMethod {

    GET, POST, PUT;

}
