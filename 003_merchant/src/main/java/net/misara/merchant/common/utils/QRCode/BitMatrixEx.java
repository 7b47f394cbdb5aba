package net.misara.merchant.common.utils.QRCode;

import com.google.zxing.qrcode.encoder.ByteMatrix;

import lombok.Data;

/**
 *  QR code matrix together with its size, padding and scale
 */
@Data
public class BitMatrixEx {

    private int width;
    private int height;
    private int leftPadding;
    private int topPadding;
    private int multiple;
    private ByteMatrix byteMatrix;


}
