/*
 * Static helpers that turn PDFs, images and text into files the app can hand out. Each export
 * method gets a target from FileUtils.createExportFile, fills it with the PdfBox Android port or
 * with Android's own PdfRenderer and PdfDocument, and returns that file. All rasterising goes
 * through renderNativePage, which caps bitmap size. Text output goes through writeTextPdf, which
 * lays text out with wrapText and splitLongWord. The class holds no mutable state and cannot be
 * instantiated.
 */
package com.brirorio.pdfatelier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;
import com.tom_roush.pdfbox.multipdf.Splitter;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class PdfActions {
    /**
     * Longest side, in pixels, of any bitmap from renderNativePage; a 3200x3200 ARGB_8888 bitmap
     * already takes about 41 MB.
     */
    private static final int MAX_RENDER_SIDE = 3_200;
    /**
     * PDF units are points (1/72 inch), so 180 dpi means a scale of 2.5; a 612 pt wide page
     * renders 1530 px wide.
     */
    private static final int EXPORT_IMAGE_DPI = 180;
    /**
     * Gives a scale of 110/72, about 1.53, so an A4 page becomes roughly 909x1286 px before JPEG
     * encoding.
     */
    private static final int COMPRESS_IMAGE_DPI = 110;
    /**
     * A4 in points; A4_WIDTH - 96f elsewhere is this width minus PAGE_MARGIN on both sides,
     * leaving 499 pt for text.
     */
    private static final int A4_WIDTH = 595;
    private static final int A4_HEIGHT = 842;
    private static final int PAGE_MARGIN = 48;

    private PdfActions() {
    }

    /**
     * Rejects fewer than two inputs, then merges the sources in list order. The temp-file memory
     * setting keeps PdfBox's buffering on disk rather than on the heap.
     */
    static File mergePdfs(Context context, List<File> inputs) throws IOException {
        if (inputs.size() < 2) {
            throw new IOException("Pick at least two PDFs to merge.");
        }
        File output = FileUtils.createExportFile(context, "merged-pdf", ".pdf");
        PDFMergerUtility merger = new PDFMergerUtility();
        for (File input : inputs) {
            merger.addSource(input);
        }
        merger.setDestinationFileName(output.getAbsolutePath());
        merger.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());
        return output;
    }

    /**
     * Writes every page as a standalone PDF into one zip, named after the sanitised input name.
     */
    static File splitPdf(Context context, File input) throws IOException {
        File output = FileUtils.createExportFile(context, "split-pdf", ".zip");
        try (PDDocument document = PDDocument.load(input);
             ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output))) {
            Splitter splitter = new Splitter();
            List<PDDocument> pages = splitter.split(document);
            String base = FileUtils.sanitizeBaseName(FileUtils.stripExtension(input.getName()));
            int pageNumber = 0;
            for (PDDocument page : pages) {
                pageNumber++;
                try {
                    // Zero-padding makes entries sort in page order; page 12 becomes
                    // "-page-012.pdf", and page 1000 and beyond simply gets four digits.
                    zip.putNextEntry(new ZipEntry(base + "-page-" + String.format(Locale.US, "%03d", pageNumber) + ".pdf"));
                    // The single-page document is serialised into memory first, then copied into
                    // the open zip entry.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    page.save(bytes);
                    zip.write(bytes.toByteArray());
                    zip.closeEntry();
                } catch (IOException e) {
                    // The split documents after the failing page are closed as well.
                    for (PDDocument rest : pages.subList(pageNumber, pages.size())) {
                        rest.close();
                    }
                    throw e;
                } finally {
                    page.close();
                }
            }
        }
        return output;
    }

    /**
     * Builds one page per image, in list order, with the page orientation following the image's
     * shape.
     */
    static File imagesToPdf(Context context, List<File> images) throws IOException {
        if (images.isEmpty()) {
            throw new IOException("Pick at least one image.");
        }
        File output = FileUtils.createExportFile(context, "images-to-pdf", ".pdf");
        PdfDocument document = new PdfDocument();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        try {
            int pageNumber = 1;
            for (File image : images) {
                // Downsampled by powers of two until neither side exceeds 2200 px, which bounds
                // memory before drawing.
                Bitmap bitmap = decodeScaledBitmap(image, 2_200);
                // Width >= height picks landscape A4 (842x595), so square images also get
                // landscape pages.
                int pageWidth = bitmap.getWidth() >= bitmap.getHeight() ? A4_HEIGHT : A4_WIDTH;
                int pageHeight = bitmap.getWidth() >= bitmap.getHeight() ? A4_WIDTH : A4_HEIGHT;
                PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber++).create();
                PdfDocument.Page page = document.startPage(info);
                Canvas canvas = page.getCanvas();
                canvas.drawColor(Color.WHITE);
                // The bitmap is scaled and centred inside the page minus margins; the null source
                // rect means the whole bitmap.
                RectF target = fitInside(pageWidth, pageHeight, PAGE_MARGIN, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(bitmap, null, target, paint);
                document.finishPage(page);
                // Recycled only after finishPage, once its pixels have been drawn onto the page.
                bitmap.recycle();
            }
            // The PDF is written after all pages are finished; the finally block closes the
            // document even when writing fails.
            try (FileOutputStream stream = new FileOutputStream(output)) {
                document.writeTo(stream);
            }
        } finally {
            document.close();
        }
        return output;
    }

    /**
     * Renders each page at EXPORT_IMAGE_DPI and stores it as a PNG entry in a zip. PdfRenderer
     * allows one open page at a time, so each page is closed by its try block before the next is
     * opened.
     */
    static File pdfToImagesZip(Context context, File input) throws IOException {
        File output = FileUtils.createExportFile(context, "pdf-to-images", ".zip");
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor);
             ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output))) {
            String base = FileUtils.sanitizeBaseName(FileUtils.stripExtension(input.getName()));
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    Bitmap bitmap = renderNativePage(page, EXPORT_IMAGE_DPI / 72f, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    zip.putNextEntry(new ZipEntry(base + "-page-" + String.format(Locale.US, "%03d", i + 1) + ".png"));
                    // The PNG is encoded straight into the current zip entry, and quality 100 has
                    // no effect on lossless PNG. A false return becomes an IOException naming the
                    // 1-based page.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, zip)) {
                        throw new IOException("Could not export page " + (i + 1));
                    }
                    zip.closeEntry();
                    bitmap.recycle();
                }
            }
        }
        return output;
    }

    /**
     * Produces a lighter PDF by rasterising each page at COMPRESS_IMAGE_DPI and embedding it as a
     * JPEG at quality 0.72. Text and vectors become pixels, so the output has no selectable text.
     */
    static File compressPdf(Context context, File input) throws IOException {
        File output = FileUtils.createExportFile(context, "compressed-pdf", ".pdf");
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor);
             PDDocument outputDocument = new PDDocument()) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // PdfRenderer reports page size in points, so the new page keeps the original
                    // dimensions.
                    PDRectangle pageSize = new PDRectangle(page.getWidth(), page.getHeight());
                    PDPage targetPage = new PDPage(pageSize);
                    outputDocument.addPage(targetPage);
                    float scale = COMPRESS_IMAGE_DPI / 72f;
                    Bitmap bitmap = renderNativePage(page, scale, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    PDImageXObject image = JPEGFactory.createFromImage(outputDocument, bitmap, 0.72f);
                    try (PDPageContentStream stream = new PDPageContentStream(outputDocument, targetPage)) {
                        // The larger bitmap is drawn to cover the whole page, so its pixel density
                        // becomes about 110 dpi.
                        stream.drawImage(image, 0, 0, pageSize.getWidth(), pageSize.getHeight());
                    }
                    bitmap.recycle();
                }
            }
            // Saved only after every page has been added; the try block closes the output document
            // afterwards.
            outputDocument.save(output);
        }
        return output;
    }

    /**
     * The length check runs on the trimmed password, but the untrimmed string is what gets used as
     * the key.
     */
    static File protectPdf(Context context, File input, String password) throws IOException {
        if (password == null || password.trim().length() < 4) {
            throw new IOException("Password must contain at least 4 characters.");
        }
        File output = FileUtils.createExportFile(context, "locked-pdf", ".pdf");
        try (PDDocument document = PDDocument.load(input)) {
            AccessPermission permissions = new AccessPermission();
            // The same password serves as user and owner password. A fresh AccessPermission grants
            // every permission, so opening the file is what gets locked.
            StandardProtectionPolicy policy = new StandardProtectionPolicy(password, password, permissions);
            policy.setEncryptionKeyLength(128);
            policy.setPermissions(permissions);
            document.protect(policy);
            document.save(output);
        }
        return output;
    }

    /**
     * Lays out the given title and body as an A4 text PDF.
     */
    static File textToPdf(Context context, String title, String body) throws IOException {
        File output = FileUtils.createExportFile(context, "text-to-pdf", ".pdf");
        writeTextPdf(output, title, body);
        return output;
    }

    /**
     * Writes the extracted text as UTF-8; for a PDF without text, the notice from extractText is
     * written instead.
     */
    static File pdfToTxt(Context context, File input) throws IOException {
        File output = FileUtils.createExportFile(context, "pdf-to-text", ".txt");
        String text = extractText(input);
        try (FileOutputStream stream = new FileOutputStream(output)) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return output;
    }

    /**
     * Sends extracted text to DocxUtils under a heading built from the input file name.
     */
    static File pdfToDocx(Context context, File input) throws IOException {
        File output = FileUtils.createExportFile(context, "pdf-to-word", ".docx");
        String text = extractText(input);
        DocxUtils.writeDocx(output, "Text extracted from " + input.getName(), text);
        return output;
    }

    /**
     * Blank extracted text is rejected before an export file is requested. The file name without
     * its extension becomes the PDF title.
     */
    static File documentToPdf(Context context, File input) throws IOException {
        String text = DocxUtils.readDocumentText(input);
        if (text.trim().isEmpty()) {
            throw new IOException("The selected document does not contain readable text.");
        }
        File output = FileUtils.createExportFile(context, "document-to-pdf", ".pdf");
        writeTextPdf(output, FileUtils.stripExtension(input.getName()), text);
        return output;
    }

    static int pageCount(File input) throws IOException {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            return renderer.getPageCount();
        }
    }

    /**
     * The page index is clamped into range, so index 7 on a 5-page file shows page 5. The scale is
     * targetWidth divided by the page width: 1080 px over a 595 pt page gives about 1.82. It is
     * then clamped to 1.4..3.25, so a 300 px request still renders 833 px wide. A non-positive
     * width falls back to 2.0.
     */
    static Bitmap renderPagePreview(File input, int pageIndex, int targetWidth) throws IOException {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor);
             PdfRenderer.Page page = renderer.openPage(Math.max(0, Math.min(pageIndex, renderer.getPageCount() - 1)))) {
            float scale = targetWidth <= 0 ? 2.0f : targetWidth / Math.max(1f, page.getWidth());
            return renderNativePage(page, Math.max(1.4f, Math.min(3.25f, scale)), PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        }
    }

    /**
     * Turns a scale into bitmap size: first at least 1, then shrunk so the longest side fits
     * MAX_RENDER_SIDE. A 2384x3370 pt page at 2.5 would be 5960x8425 px. The scale becomes
     * 2.5*3200/8425, about 0.95, giving 2264x3200. After this cap the scale may fall below 1.
     */
    private static Bitmap renderNativePage(PdfRenderer.Page page, float scale, int renderMode) {
        float safeScale = Math.max(1f, scale);
        int width = Math.max(1, Math.round(page.getWidth() * safeScale));
        int height = Math.max(1, Math.round(page.getHeight() * safeScale));
        int largest = Math.max(width, height);
        if (largest > MAX_RENDER_SIDE) {
            safeScale *= MAX_RENDER_SIDE / (float) largest;
            width = Math.max(1, Math.round(page.getWidth() * safeScale));
            height = Math.max(1, Math.round(page.getHeight() * safeScale));
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Areas the page leaves unpainted stay white instead of transparent.
        bitmap.eraseColor(Color.WHITE);
        Matrix matrix = new Matrix();
        // The matrix maps page points to bitmap pixels; the null clip renders into the whole
        // bitmap.
        matrix.setScale(safeScale, safeScale);
        page.render(bitmap, null, matrix, renderMode);
        return bitmap;
    }

    /**
     * Always returns non-empty text: when the stripped, trimmed text is empty, a fixed notice is
     * returned instead.
     */
    private static String extractText(File input) throws IOException {
        try (PDDocument document = PDDocument.load(input)) {
            String text = new PDFTextStripper().getText(document).trim();
            return text.isEmpty()
                    ? "No selectable text was detected in this PDF. Scanned documents need a full OCR module."
                    : text;
        }
    }

    /**
     * Lays out a title, then the body, on A4 pages. y tracks the top of the next line in points,
     * and a new page starts when a body line would cross the bottom margin.
     */
    private static void writeTextPdf(File output, String title, String body) throws IOException {
        PdfDocument document = new PdfDocument();
        int pageNumber = 1;
        Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.rgb(21, 32, 43));
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        titlePaint.setTextSize(24f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(31, 44, 56));
        paint.setTextSize(13.5f);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        PdfDocument.Page page = startTextPage(document, pageNumber);
        Canvas canvas = page.getCanvas();
        float y = PAGE_MARGIN;
        if (title != null && !title.trim().isEmpty()) {
            // Each wrapped title line has its baseline 26 pt below y and moves y down 34 pt; a 16
            // pt gap then separates the title from the body.
            for (String line : wrapText(title.trim(), titlePaint, A4_WIDTH - 96f)) {
                canvas.drawText(line, PAGE_MARGIN, y + 26f, titlePaint);
                y += 34f;
            }
            y += 16f;
        }

        // A null or blank body is replaced with a short placeholder so at least one line is
        // printed.
        String safeBody = body == null || body.trim().isEmpty() ? "Empty document." : body;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Line height is ascent plus descent (ascent is negative, hence abs) plus 7 pt of leading.
        float lineHeight = Math.abs(metrics.ascent) + Math.abs(metrics.descent) + 7f;
        // \R splits on any line break, and the -1 limit keeps trailing empty lines. Blank lines
        // therefore still take vertical space, and each source line adds another 5 pt after it.
        for (String rawLine : safeBody.split("\\R", -1)) {
            List<String> lines = rawLine.trim().isEmpty() ? Collections.singletonList("") : wrapText(rawLine, paint, A4_WIDTH - 96f);
            for (String line : lines) {
                // The check runs before drawing, so a line never straddles the bottom margin; y
                // restarts at the top margin on the new page.
                if (y + lineHeight > A4_HEIGHT - PAGE_MARGIN) {
                    document.finishPage(page);
                    pageNumber++;
                    page = startTextPage(document, pageNumber);
                    canvas = page.getCanvas();
                    y = PAGE_MARGIN;
                }
                // Subtracting the negative ascent puts the baseline below y, so the glyph tops sit
                // at y.
                canvas.drawText(line, PAGE_MARGIN, y - metrics.ascent, paint);
                y += lineHeight;
            }
            y += 5f;
        }
        document.finishPage(page);
        try (FileOutputStream stream = new FileOutputStream(output)) {
            document.writeTo(stream);
        } finally {
            document.close();
        }
    }

    /**
     * Starts the numbered A4 page and paints it white before any text is drawn.
     */
    private static PdfDocument.Page startTextPage(PdfDocument document, int pageNumber) {
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, pageNumber).create();
        PdfDocument.Page page = document.startPage(info);
        page.getCanvas().drawColor(Color.WHITE);
        return page;
    }

    /**
     * Greedy word wrap: words are added while the measured line fits maxWidth, and runs of
     * whitespace collapse to single spaces. The result is never empty; text with no words yields
     * one "" line.
     */
    private static List<String> wrapText(String text, Paint paint, float maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            // Leading whitespace makes split produce an empty first token, which is skipped here.
            if (word.isEmpty()) {
                continue;
            }
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (paint.measureText(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                // line was just flushed, so splitLongWord starts on an empty line. The leftover
                // chunk it appends to line lets the next words continue on that line.
                splitLongWord(word, paint, maxWidth, lines, line);
            }
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        if (lines.isEmpty()) {
            lines.add("");
        }
        return lines;
    }

    /**
     * Breaks a word that is too wide into character chunks, each no wider than maxWidth. Full
     * chunks go to lines, and the last partial chunk is left in line. A single character wider
     * than maxWidth still gets its own chunk, because an empty chunk is never emitted.
     */
    private static void splitLongWord(String word, Paint paint, float maxWidth, List<String> lines, StringBuilder line) {
        StringBuilder chunk = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            if (paint.measureText(chunk.toString() + word.charAt(i)) <= maxWidth) {
                chunk.append(word.charAt(i));
            } else {
                if (chunk.length() > 0) {
                    lines.add(chunk.toString());
                }
                chunk.setLength(0);
                chunk.append(word.charAt(i));
            }
        }
        line.append(chunk);
    }

    /**
     * A bounds-only decode reads the dimensions without allocating pixels. The sample then doubles
     * until both sides fit: 5000x3000 with maxSide 2200 goes 1, 2, 4 and decodes at about
     * 1250x750.
     */
    private static Bitmap decodeScaledBitmap(File file, int maxSide) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Unreadable image: " + file.getName());
        }
        int sample = 1;
        while (bounds.outWidth / sample > maxSide || bounds.outHeight / sample > maxSide) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("Unreadable image: " + file.getName());
        }
        return bitmap;
    }

    /**
     * Scales the image uniformly to fit inside the page minus margins, then centres it. A
     * 1000x2000 image on portrait A4 gets scale min(499/1000, 746/2000) = 0.373, so it is drawn
     * 373x746 at left 111, top 48. Small images are scaled up in the same way.
     */
    private static RectF fitInside(int pageWidth, int pageHeight, int margin, int imageWidth, int imageHeight) {
        float availableWidth = pageWidth - margin * 2f;
        float availableHeight = pageHeight - margin * 2f;
        float scale = Math.min(availableWidth / imageWidth, availableHeight / imageHeight);
        float width = imageWidth * scale;
        float height = imageHeight * scale;
        float left = (pageWidth - width) / 2f;
        float top = (pageHeight - height) / 2f;
        return new RectF(left, top, left + width, top + height);
    }
}
