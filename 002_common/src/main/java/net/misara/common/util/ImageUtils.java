/*
 * Downloads an image over HTTP, crops it to a centred square and re-encodes it as JPEG. It then
 * repeatedly scales it by 0.8 until the byte size is under a limit and returns the result as
 * Base64. getBase64ImageData drives shrinkImage, which calls cropImage and then scaleImage in a
 * loop; scaleImage crops again on its own. Fetch and shrink failures end in null, while a failed
 * crop falls back to the bytes it was given.
 */
package net.misara.common.util;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUtils {

    private static final Logger log = LoggerFactory.getLogger(ImageUtils.class);

    /**
     * Returns null for a blank URL, a non-2xx response, an empty body or any exception. Otherwise
     * the result is Base64 text of an image under 32000 bytes.
     */
    public static String getBase64ImageData(String imageUrl) {
        if (StringUtils.isNotBlank(imageUrl)) {
            log.info("Getting Image Data: image url = " + imageUrl);
            try {
                OkHttpClient client = new OkHttpClient();
                Request imageRequest = new Request.Builder()
                        .url(imageUrl)
                        .get()
                        .build();
                // try-with-resources closes the response, and its body, even when reading the
                // bytes throws.
                try (Response imageResponse = client.newCall(imageRequest).execute()) {
                    if (imageResponse != null && imageResponse.isSuccessful()) {
                        byte[] imageByteArray = imageResponse.body().bytes();
                        if (imageByteArray != null && imageByteArray.length > 0) {
                            return shrinkImage(imageByteArray, 32000);
                        }
                    }
                }
            } catch (Exception ex) {
                log.error("Getting Image Data: failed to get image data from url = " + imageUrl + ", " + Arrays.toString(ex.getStackTrace()));
            }
        }
        return null;
    }

    public static String shrinkImage(byte[] data, int limitSize) {
        try {
            // crop image to make it square
            data = cropImage(data);

            if (data != null && data.length > 0) {
                // Data already under the limit is encoded as is, but it is the cropped JPEG rather
                // than the downloaded original.
                if (data.length < limitSize) {
                    return Base64.getEncoder().encodeToString(data);
                }

                byte[] shrankData = data;
                double part = 0.8;

                // Each pass scales the previous output by 0.8, so a 1000x1000 image goes to 800,
                // then 640, then 512 pixels a side until the JPEG drops below the limit. The loop
                // also stops if scaling returns null.
                do {
                    log.debug("Scaling image... Original: " + shrankData.length);
                    shrankData = scaleImage(shrankData, part);
                    log.debug("Scaling image... Shrank: " + (shrankData != null ? shrankData.length : "null"));
                } while (shrankData != null && shrankData.length >= limitSize);

                // If scaling returned null, encodeToString throws, and the catch below turns that
                // into a null return.
                return Base64.getEncoder().encodeToString(shrankData);
            }
        } catch (Exception ex) {
            return null;
        }

        return null;
    }

    /**
     * Cuts the centred square from the longer side: a 300x200 image gives offset x = (300-200)/2 =
     * 50 and a 200x200 result. Unreadable input makes ImageIO.read return null, so getWidth throws
     * and the catch returns the original bytes.
     */
    public static byte[] cropImage(byte[] data) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            BufferedImage bufferedImage = ImageIO.read(in);

            if (bufferedImage.getWidth() != bufferedImage.getHeight()) {
                if (bufferedImage.getWidth() > bufferedImage.getHeight()) {
                    // crop the centre square horizontally
                    bufferedImage = bufferedImage.getSubimage((bufferedImage.getWidth() - bufferedImage.getHeight()) / 2, 0,
                            bufferedImage.getHeight(), bufferedImage.getHeight());
                } else if (bufferedImage.getHeight() > bufferedImage.getWidth()) {
                    // crop the centre square vertically
                    bufferedImage = bufferedImage.getSubimage(0, (bufferedImage.getHeight() - bufferedImage.getWidth()) / 2,
                            bufferedImage.getWidth(), bufferedImage.getWidth());
                }
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // write returns false when no JPEG writer accepts this image, so the uncropped input
            // is returned instead.
            if (!ImageIO.write(bufferedImage, "jpg", baos)) {
                return data;
            }
            return baos.toByteArray();
        } catch (Exception e) {
            // if error occurred, return original in bytes
            return data;
        }
    }

    /**
     * Sides are truncated by the int cast: 500x500 at 0.8 becomes 400x400.
     */
    public static byte[] scaleImage(byte[] fileData, double ratio) {
        try {
            // crop image to make it square first if not already
            fileData = cropImage(fileData);

            ByteArrayInputStream in = new ByteArrayInputStream(fileData);
            BufferedImage img = ImageIO.read(in);
            int height = (int) (img.getHeight() * ratio);
            int width = (int) (img.getWidth() * ratio);
            // if one side rounds down to zero, derive it from the other side's aspect ratio
            if (height == 0)
                height = width * img.getHeight() / img.getWidth();
            if (width == 0)
                width = height * img.getWidth() / img.getHeight();

            Image scaledImage = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
            // TYPE_INT_RGB has no alpha channel, so transparent pixels are filled with the white
            // background passed to drawImage before JPEG encoding.
            BufferedImage imageBuff = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            imageBuff.getGraphics().drawImage(scaledImage, 0, 0, new Color(255, 255, 255), null);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            ImageIO.write(imageBuff, "jpg", buffer);

            return buffer.toByteArray();

        } catch (IOException e) {
            // Only IOException becomes null here. Runtime exceptions, such as a zero width or
            // height passed to BufferedImage, reach the caller.
            return null;
        }
    }
}
