package com.brirorio.pdfatelier;

import static com.brirorio.pdfatelier.AppLauncher.click;
import static com.brirorio.pdfatelier.AppLauncher.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void mergeAddsUpPages() throws Exception {
        assertSaved(run(activity, "Merge PDFs", uris(pdf("a.pdf", "one", "two"), pdf("b.pdf", "three"))));
        assertEquals(3, pageCount(activity.lastExport));
    }

    @Test
    public void splitZipsOnePagePdfEach() throws Exception {
        assertSaved(run(activity, "Split PDF", uris(pdf("report.pdf", "one", "two"))));
        try (ZipFile zip = new ZipFile(activity.lastExport)) {
            List<String> names = new ArrayList<>();
            for (ZipEntry entry : Collections.list(zip.entries())) {
                names.add(entry.getName());
                try (PDDocument page = PDDocument.load(zip.getInputStream(entry))) {
                    assertEquals(1, page.getNumberOfPages());
                }
            }
            assertEquals(Arrays.asList("report-page-001.pdf", "report-page-002.pdf"), names);
        }
    }

    @Test
    public void imagesGetAPageEachLandscapeWhenWide() throws Exception {
        File wide = image("wide.png", 300, 200, Bitmap.CompressFormat.PNG);
        File tall = image("tall.jpg", 200, 300, Bitmap.CompressFormat.JPEG);
        assertSaved(run(activity, "Images to PDF", uris(wide, tall)));
        try (PDDocument document = PDDocument.load(activity.lastExport)) {
            PDRectangle first = document.getPage(0).getMediaBox();
            PDRectangle second = document.getPage(1).getMediaBox();
            assertEquals(2, document.getNumberOfPages());
            assertTrue(first.getWidth() > first.getHeight());
            assertTrue(second.getWidth() < second.getHeight());
        }
    }

    @Test
    public void pdfToImagesGivesOnePngPerPage() throws Exception {
        assertSaved(run(activity, "PDF to images", uris(pdf("scan.pdf", "one", "two"))));
        try (ZipFile zip = new ZipFile(activity.lastExport)) {
            assertEquals(2, zip.size());
            for (String name : new String[]{"scan-page-001.png", "scan-page-002.png"}) {
                byte[] png = zip.getInputStream(zip.getEntry(name)).readAllBytes();
                Bitmap page = BitmapFactory.decodeByteArray(png, 0, png.length);
                // 180 DPI: an A4 page of 595 points is 1488 pixels wide.
                assertEquals(1488, page.getWidth());
            }
        }
    }

    @Test
    public void compressKeepsPageCountAndSizes() throws Exception {
        File input = pdf("big.pdf", "one", "two");
        assertSaved(run(activity, "Compress PDF", uris(input)));
        try (PDDocument before = PDDocument.load(input); PDDocument after = PDDocument.load(activity.lastExport)) {
            assertEquals(2, after.getNumberOfPages());
            for (int i = 0; i < 2; i++) {
                // The renderer gives page sizes in whole points.
                assertEquals(before.getPage(i).getMediaBox().getWidth(), after.getPage(i).getMediaBox().getWidth(), 1f);
                assertEquals(before.getPage(i).getMediaBox().getHeight(), after.getPage(i).getMediaBox().getHeight(), 1f);
            }
        }
    }

    @Test
    public void protectedPdfOpensWithItsPasswordOnly() throws Exception {
        assertSaved(run(activity, "Protect PDF", uris(pdf("a.pdf", "one")), "secret"));
        assertThrows(InvalidPasswordException.class, () -> PDDocument.load(activity.lastExport));
        try (PDDocument document = PDDocument.load(activity.lastExport, "secret")) {
            assertEquals(1, document.getNumberOfPages());
        }
    }

    @Test
    public void longTextRunsOntoASecondPage() throws Exception {
        String body = String.join("\n", Collections.nCopies(30, "A line of the body."));
        assertSaved(run(activity, "Text to PDF", new ArrayList<>(), "Notes", body));
        assertEquals(2, pageCount(activity.lastExport));
    }

    @Test
    public void pdfToTxtHoldsEachPagesText() throws Exception {
        assertSaved(run(activity, "PDF to TXT", uris(pdf("a.pdf", "first page", "second page"))));
        String text = new String(Files.readAllBytes(activity.lastExport.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("first page") && text.contains("second page"));
    }

    @Test
    public void pdfToWordHoldsThePagesText() throws Exception {
        assertSaved(run(activity, "PDF to Word", uris(pdf("R&D.pdf", "first page", "x < y"))));
        try (ZipFile zip = new ZipFile(activity.lastExport)) {
            String xml = new String(zip.getInputStream(zip.getEntry("word/document.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("first page") && xml.contains("x &lt; y") && xml.contains("from R&amp;D.pdf"));
        }
    }

    @Test
    public void documentToPdfReadsDocxAndTxt() throws Exception {
        File docx = new File(activity.getCacheDir(), "letter.docx");
        DocxUtils.writeDocx(docx, "Letter", String.join("\n", Collections.nCopies(30, "Dear reader,")));
        assertSaved(run(activity, "Document to PDF", uris(docx)));
        assertEquals(2, pageCount(activity.lastExport));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSaved(run(activity, "Document to PDF", uris(text("note.txt", "Buy milk."))));
        assertEquals(1, pageCount(activity.lastExport));
    }

    @Test
    public void viewerPagesAndZooms() throws Exception {
        assertEquals("a.pdf", run(activity, "View PDF", uris(pdf("a.pdf", "one", "two"))));
        assertEquals("Page 1 of 2", activity.pageLabel.getText().toString());
        Bitmap first = ((BitmapDrawable) activity.pageView.getDrawable()).getBitmap();
        click(activity, "Next");
        for (long end = SystemClock.uptimeMillis() + 60_000; activity.pageLabel.getText().toString().startsWith("Page 1")
                && SystemClock.uptimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Page 2 of 2", activity.pageLabel.getText().toString());
        assertNotEquals(first, ((BitmapDrawable) activity.pageView.getDrawable()).getBitmap());

        float fitScale = matrixValue(Matrix.MSCALE_X);
        doubleTap();
        assertEquals(fitScale * 2.5f, matrixValue(Matrix.MSCALE_X), 0.01f);
        // Two fingers move 40 px together, the second lifts, and the first moves 3 px more: the
        // page follows those 3 px alone.
        float x = activity.pageView.getWidth() / 2f;
        float y = activity.pageView.getHeight() / 2f;
        float panned = matrixValue(Matrix.MTRANS_X);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x + 80, y);
        touch(MotionEvent.ACTION_MOVE, x + 40, y, x + 120, y);
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x + 40, y, x + 120, y);
        touch(MotionEvent.ACTION_MOVE, x + 43, y);
        touch(MotionEvent.ACTION_UP, x + 43, y);
        assertEquals(panned + 3, matrixValue(Matrix.MTRANS_X), 0.01f);
        doubleTap();
        assertEquals(fitScale, matrixValue(Matrix.MSCALE_X), 0.01f);
    }

    @Test
    public void shareStreamsTheLastExport() throws Exception {
        assertSaved(run(activity, "Text to PDF", new ArrayList<>(), "Title", "Body"));
        click(activity, "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        ContentResolver resolver = activity.getContentResolver();
        assertEquals("application/pdf", send.getType());
        assertEquals("application/pdf", resolver.getType(stream));
        try (Cursor cursor = resolver.query(stream, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(activity.lastExport.getName(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(activity.lastExport.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(activity.lastExport.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void rejectedInputsShowTheMessageAndExportNothing() throws Exception {
        assertEquals("Pick at least two PDFs to merge.", run(activity, "Merge PDFs", uris(pdf("a.pdf", "one"))));
        assertEquals("Password must contain at least 4 characters.",
                run(activity, "Protect PDF", uris(pdf("b.pdf", "one")), "abc"));
        assertEquals("The selected document does not contain readable text.",
                run(activity, "Document to PDF", uris(text("blank.txt", " \n "))));
        File[] exports = new File(activity.getExternalFilesDir(null), "exports").listFiles();
        assertTrue(exports == null || exports.length == 0);
    }

    @Test
    public void providerRefusesWritesAndEscapes() throws Exception {
        Uri inside = PurePdfFileProvider.getUriForFile(activity, pdf("a.pdf", "one"));
        ContentResolver resolver = activity.getContentResolver();
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(inside));
        Uri escape = inside.buildUpon().path("cache/../files/a.pdf").build();
        assertThrows(SecurityException.class, () -> resolver.openInputStream(escape));
    }

    @Test
    public void exportNamesStayApartAndClean() throws Exception {
        File first = FileUtils.createExportFile(activity, "x", ".pdf");
        File second = FileUtils.createExportFile(activity, "x", ".pdf");
        assertNotEquals(first, second);
        assertTrue(second.getName(), second.getName().matches("x-\\d{8}-\\d{6}(-2)?\\.pdf"));
        assertEquals(".hidden", FileUtils.stripExtension(".hidden"));
        assertEquals("a.tar", FileUtils.stripExtension("a.tar.gz"));
        assertEquals("my_report_.v2", FileUtils.sanitizeBaseName("my report?!.v2"));
        assertEquals("document", FileUtils.sanitizeBaseName(""));
    }

    private void assertSaved(String status) {
        assertNotNull(activity.lastExport);
        assertEquals("Saved " + activity.lastExport.getName(), status);
    }

    private List<Uri> uris(File... files) {
        List<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(PurePdfFileProvider.getUriForFile(activity, file));
        }
        return uris;
    }

    /**
     * An A4 PDF with a line of text on each page.
     */
    private File pdf(String name, String... pageTexts) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        try (PDDocument document = new PDDocument()) {
            for (String text : pageTexts) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.beginText();
                    stream.setFont(PDType1Font.HELVETICA, 14);
                    stream.newLineAtOffset(72, 720);
                    stream.showText(text);
                    stream.endText();
                }
            }
            document.save(file);
        }
        return file;
    }

    private File image(String name, int width, int height, Bitmap.CompressFormat format) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(format, 90, stream);
        }
        return file;
    }

    private File text(String name, String content) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static int pageCount(File pdf) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            return document.getNumberOfPages();
        }
    }

    private float matrixValue(int index) {
        float[] values = new float[9];
        activity.pageView.getImageMatrix().getValues(values);
        return values[index];
    }

    /**
     * One touch event on the page with a pointer at each x, y pair; pointer ids count from 0.
     */
    private void touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long time = SystemClock.uptimeMillis();
        activity.pageView.onTouchEvent(MotionEvent.obtain(time, time, action, properties.length, properties, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * Two taps 100 ms apart in the middle of the page, as GestureDetector counts a double tap.
     */
    private void doubleTap() {
        float x = activity.pageView.getWidth() / 2f;
        float y = activity.pageView.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        long[] offsets = {0, 10, 100, 110};
        for (int i = 0; i < actions.length; i++) {
            activity.pageView.onTouchEvent(MotionEvent.obtain(time, time + offsets[i], actions[i], x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
