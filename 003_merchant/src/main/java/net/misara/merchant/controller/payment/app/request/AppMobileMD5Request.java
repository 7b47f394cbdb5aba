/*
 * Lombok @Data holder for a single mobile_md5 value sent by the app.
 */
package net.misara.merchant.controller.payment.app.request;

import lombok.Data;

@Data
public class AppMobileMD5Request {

    String mobile_md5;
}
