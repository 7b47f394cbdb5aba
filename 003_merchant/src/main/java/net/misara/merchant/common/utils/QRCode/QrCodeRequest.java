package net.misara.merchant.common.utils.QRCode;

import lombok.Data;

/**
 * What to draw as a QR code: content is the text (usually a URL) to encode.
 */
@Data
public class QrCodeRequest {

    private String content;

}
