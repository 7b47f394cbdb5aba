/*
 * Lists two message types as plain constants with no attached data.
 */
package net.misara.common.domain;

public enum MisaraJmsType {

  TYPE_MERCHANT_CALLBACK,

  TYPE_WECHAT_NOTIFY;
}
