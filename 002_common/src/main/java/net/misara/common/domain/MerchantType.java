/*
 * Lists three merchant kinds, INDIVIDUAL, COMPANY and EWALLET, without attached data.
 */
package net.misara.common.domain;

public enum MerchantType {

  INDIVIDUAL, COMPANY, EWALLET;

}
