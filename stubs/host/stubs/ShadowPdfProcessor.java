package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for the device's pdfium behind android.graphics.pdf.PdfRenderer (which calls
 * PdfProcessor on SDK 35), which Robolectric lacks. pdfbox-android opens and renders the PDF.
 */
@Implements(value = PdfProcessor.class, isInAndroidSdk = false)
public class ShadowPdfProcessor {
    private PDDocument pdf;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        // The stream is left open: PdfRenderer closes the descriptor itself.
        pdf = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
    }

    @Implementation
    protected int getNumPages() {
        return pdf.getNumberOfPages();
    }

    @Implementation
    protected int getPageWidth(int index) {
        return (int) mediaBox(index).getWidth();
    }

    @Implementation
    protected int getPageHeight(int index) {
        return (int) mediaBox(index).getHeight();
    }

    /**
     * Renders the page at the matrix's scale, then draws it through the matrix with the scale taken
     * out again, so the matrix maps page points to bitmap pixels as on the device.
     */
    @Implementation
    protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix matrix, RenderParams params, boolean hideText) {
        float scale = Math.max(1f, matrix.mapRadius(1f));
        try {
            Bitmap page = new PDFRenderer(pdf).renderImage(index, scale);
            Matrix transform = new Matrix();
            transform.setScale(1f / scale, 1f / scale);
            transform.postConcat(matrix);
            new Canvas(bitmap).drawBitmap(page, transform, new Paint(Paint.FILTER_BITMAP_FLAG));
            page.recycle();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Implementation
    protected void retainPage(int index) {
    }

    @Implementation
    protected void releasePage(int index) {
    }

    @Implementation
    protected void ensurePdfDestroyed() {
        try {
            if (pdf != null) {
                pdf.close();
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private PDRectangle mediaBox(int index) {
        return pdf.getPage(index).getMediaBox();
    }
}
