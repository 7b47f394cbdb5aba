package net.misara.merchant.controller.payment.app.response;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the app shares from the payment success page.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AppShareDataResponse implements Serializable {

    private String title;

    private String message;

    private String link;

    private String type;

    private String id;

    private boolean shareToSession;

    private boolean shareToTimeLine;

    // Base64 image data
    private String image;
}
