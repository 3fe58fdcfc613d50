package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Stand-in for the device's native PDF writer behind android.graphics.pdf.PdfDocument, which
 * Robolectric lacks. Each page's canvas draws into a bitmap of twice the page size; a finished
 * page becomes a pdfbox-android page of the page's size in points showing that bitmap. The bitmap
 * is embedded as JPEG: Robolectric keeps raw bitmap bytes in BGRA order where a device keeps RGBA,
 * so pdfbox-android reads lossless images back with red and blue swapped, but JPEGs correctly.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final int PIXELS_PER_POINT = 2;
    private final PDDocument pdf = new PDDocument();
    private Bitmap pageBitmap;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        pageBitmap = Bitmap.createBitmap(info.getPageWidth() * PIXELS_PER_POINT,
                info.getPageHeight() * PIXELS_PER_POINT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pageBitmap);
        canvas.scale(PIXELS_PER_POINT, PIXELS_PER_POINT);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        PDRectangle size = new PDRectangle(page.getInfo().getPageWidth(), page.getInfo().getPageHeight());
        PDPage pdfPage = new PDPage(size);
        pdf.addPage(pdfPage);
        try (PDPageContentStream stream = new PDPageContentStream(pdf, pdfPage)) {
            PDImageXObject image = JPEGFactory.createFromImage(pdf, pageBitmap, 0.9f);
            stream.drawImage(image, 0, 0, size.getWidth(), size.getHeight());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        pageBitmap.recycle();
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        pdf.save(out);
    }

    @Implementation
    protected void close() {
        try {
            pdf.close();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
