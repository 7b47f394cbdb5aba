/*
 * Empty Spring component that carries only the fields it inherits from ResponseBody, with Lombok
 * @Data.
 */
package net.misara.merchant.controller.notification.responsebody;

import lombok.Data;

import net.misara.merchant.controller.ResponseBody;

import org.springframework.stereotype.Component;

@Component
@Data
public class CResponseAddNotifyBody extends ResponseBody {

}
