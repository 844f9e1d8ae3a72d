/*
 * Encodes a value with ZXing's MultiFormatWriter and copies the bit matrix into an ARGB bitmap
 * pixel by pixel, set bits in the given colour and the rest transparent.
 */
package barcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws barcodes as bitmaps.
 */
public final class BarcodeGenerator {

    private BarcodeGenerator() {
    }

    public static Bitmap createBarcode(String value, BarcodeFormat format, int width, int height) throws WriterException {
        // The plain form draws black bars.
        return createColoredBarcode(value, format, width, height, Color.BLACK);
    }

    /**
     * Bars in color on a transparent background.
     */
    public static Bitmap createColoredBarcode(String value, BarcodeFormat format, int width, int height, int color) throws WriterException {
        // Throws WriterException when the value cannot be encoded in the format; the bitmap takes
        // the matrix's own size, not width and height.
        BitMatrix matrix = new MultiFormatWriter().encode(value, format, width, height);
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            for (int x = 0; x < matrixWidth; x++) {
                // Row-major: pixel (x, y) is at y * matrixWidth + x, which matches the stride
                // passed to setPixels.
                pixels[y * matrixWidth + x] = matrix.get(x, y) ? color : Color.TRANSPARENT;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }
}
