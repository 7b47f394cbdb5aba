/*
 * Encodes the request's text with ZXing into a square bit matrix, paints each set bit black and
 * each clear bit white into an RGB image, and keeps that image in the instance. The private
 * constructor leaves build as the only way to get an instance, so asString always works on a
 * finished image, written as PNG and then Base64-encoded.
 */
package net.misara.merchant.common.utils.QRCode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * Renders a QR code as a PNG image: build(request).asString() gives the PNG in Base64, ready for
 * a "data:image/png;base64," URI.
 */
public class QrCodeGenHelper {

    /**
     * Requested side in pixels; ZXing scales the code to fit and may return a larger matrix, whose
     * size the image then takes.
     */
    private static final int SIZE = 300;
    /**
     * Quiet zone around the code, in modules, passed to ZXing as the MARGIN hint.
     */
    private static final int MARGIN = 1;
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    private final BufferedImage image;

    private QrCodeGenHelper(BufferedImage image) {
        this.image = image;
    }

    public static QrCodeGenHelper build(QrCodeRequest request) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, MARGIN);
        BitMatrix matrix = new QRCodeWriter().encode(request.getContent(), BarcodeFormat.QR_CODE, SIZE, SIZE, hints);

        // Sized from the matrix rather than SIZE, so every matrix bit maps to exactly one pixel.
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? BLACK : WHITE);
            }
        }
        return new QrCodeGenHelper(image);
    }

    private byte[] toPng() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public String asString() throws IOException {
        return Base64.getEncoder().encodeToString(toPng());
    }
}
