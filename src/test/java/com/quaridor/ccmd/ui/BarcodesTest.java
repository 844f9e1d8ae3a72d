/*
 * Checks that the card page draws its barcode and QR code, and that a camera scan fills in the
 * card number. read decodes the bitmap of an ImageView with ZXing. The scan test starts the scan
 * command and feeds BarcodeCaptureActivity synthetic preview frames. It then hands the scanner's
 * result to the paused CcmdActivity before resuming it.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.quaridor.ccmd.core.tools.barcode.BarcodeCaptureActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;

import app.action2.ContentCache;
import app.action2.JsonData;
import start.AppHarness;
import start.CapturingJobScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class BarcodesTest {
    private static final File CONTENT = new File("src/test/resources/content/barcodes.json");

    /** Reads the code drawn in an image view, its transparent background taken as white. */
    private static Result read(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // getPixels fills ARGB ints row by row, with the stride equal to the bitmap width.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // A pixel whose alpha is 0 becomes opaque white. Without this, its zero colour bits
            // would count as dark.
            pixels[i] = (pixels[i] >>> 24) == 0 ? 0xFFFFFFFF : pixels[i];
        }
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer thresholds the luminance locally. decode throws when it finds no code,
        // which fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
    }

    @Test
    public void cardsShowTheirBarcodeAndQrCode() throws Exception {
        CcmdActivity a = AppHarness.open(CONTENT).activity();
        Result code = read((ImageView) a.findViewByTag("CardBarcode"));
        assertEquals(BarcodeFormat.CODE_128, code.getBarcodeFormat());
        assertEquals("RR-000123", code.getText());
        Result qr = read((ImageView) a.findViewByTag("CardQr"));
        assertEquals(BarcodeFormat.QR_CODE, qr.getBarcodeFormat());
        assertEquals("4711-0815", qr.getText());
    }

    private static String cardNumber(CcmdActivity a) {
        // Reads the field from the Card page held in ContentCache instead of searching the view
        // tree.
        return ((TextFieldComponent) ContentCache.getInstance().getPage("Card", null, a).findComponent("CardNumberInput", null)).getTextValue();
    }

    @Test
    public void aScannedBarcodeFillsTheCardNumber() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        CcmdActivity a = h.activity();
        new ActionDispatcher(null, new JsonData("{\"cmd\":\"SCANLOYALTYCARD\"}"), a, null).execute(null);
        h.settle();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2002, started.requestCode);
        // Pausing CcmdActivity matches it going behind the scanner.
        h.controller.pause();

        // The camera shows a card's barcode: the preview frame's luminance plane (NV21) holds it.
        ActivityController<BarcodeCaptureActivity> scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, started.intent).setup();
        // The scanner's camera is a private field, so reflection fetches it in order to set the
        // preview size.
        Camera camera = ReflectionHelpers.getField(scanner.get(), "camera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        // An NV21 frame holds width times height luminance bytes followed by half as many chroma
        // bytes: 320 * 240 * 3 / 2 = 115200. Left all zero, the frame is uniformly dark and holds
        // no code.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        // A frame without a code keeps the scanner open.
        shadowOf(camera).invokePreviewCallback(frame);
        assertFalse(scanner.get().isFinishing());
        // Writes the bars into the luminance plane as 0 for a bar and 255 for a space. The chroma
        // bytes stay 0.
        BitMatrix bars = new MultiFormatWriter().encode("RR-000456", BarcodeFormat.CODE_128, 320, 240);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                frame[y * 320 + x] = (byte) (bars.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The scanner finishing shows that it accepted the code.
        assertTrue(scanner.get().isFinishing());

        // The result reaches CcmdActivity as the system returns it: before it resumes, which restores
        // the form fields it kept when it paused.
        shadowOf(a).receiveResult(started.intent, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        h.controller.resume();
        // The card number comes from the scan, not from the fields kept when the activity paused.
        assertEquals("RR-000456", cardNumber(a));
    }
}
