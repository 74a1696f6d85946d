/*
 * Robolectric shadow for PdfRenderer and its Page that reads the whole PDF from the file
 * descriptor into a PDFBox document and answers page count, page size and drawing from it. The
 * renderer shadow owns the document and the stream. Each page's shadow reaches that document
 * through the real renderer passed to its constructor, so pages work only until the renderer is
 * closed. Drawing rasterizes the page with PDFBox and copies the pixels into the bitmap from its
 * top-left corner.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for the platform's PDF renderer (android.graphics.pdf.PdfRenderer and its Page), which Robolectric lacks:
 * the document is read from the file descriptor and its pages are drawn with PDFBox. Only the members the document
 * screen calls.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    /**
     * Kept so that openPage can hand the real renderer to the Page constructor, from which
     * ShadowPage extracts this shadow and its document.
     */
    @RealObject private PdfRenderer realRenderer;
    private FileInputStream input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = new FileInputStream(input.getFileDescriptor());
        // The whole file is read into memory at once. The stream stays open until close.
        document = Loader.loadPDF(this.input.readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Valid indexes run from zero to count minus one, so a 3-page document accepts 0, 1 and 2
        // only.
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        // Builds a real Page through its (PdfRenderer, int) constructor, which Robolectric routes
        // to ShadowPage.__constructor__.
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[] {PdfRenderer.class, int.class},
                new Object[] {realRenderer, index});
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    /** A page: its size in points, drawn scaled to the whole bitmap. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // The page keeps the renderer's shadow, not the real object, because only the shadow
            // holds the PDFBox document.
            this.renderer = Shadow.extract(renderer);
            this.index = index;
        }

        private PDRectangle box() {
            // The crop box is in PDF points. The getters below truncate it to whole units, so a
            // 595.28-wide page reports 595.
            return renderer.document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int renderMode) throws IOException {
            // The scale is the bitmap width over the page width, with 1.0 meaning 72 DPI in
            // PDFBox. For example, a 1190-pixel bitmap and a 595-point page give 2.0. Height
            // follows the page's own proportions, not the bitmap's.
            BufferedImage image = new PDFRenderer(renderer.document).renderImage(index, (float) bitmap.getWidth() / getWidth());
            // Rounding can make the image and the bitmap differ by a pixel. Clamping to their
            // common area keeps getRGB and setPixels within both.
            int w = Math.min(image.getWidth(), bitmap.getWidth()), h = Math.min(image.getHeight(), bitmap.getHeight());
            // getRGB returns ARGB ints in rows of stride w. setPixels writes them at the bitmap's
            // origin with the same stride.
            bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
            renderer = null;
        }
    }
}
