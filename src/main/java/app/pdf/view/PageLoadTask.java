/*
 * Opens a PDF document off the UI thread and hands the result to a PDFView. doInBackground creates
 * the document and builds a PdfFile laid out from the view's settings and size, returning any
 * Throwable instead of throwing it. onPostExecute then calls either loadError or loadComplete on
 * the UI thread, and does nothing if the weakly held view is gone.
 */
package app.pdf.view;

import android.os.AsyncTask;

import app.sdk.pdf.core.view.source.DocumentSource;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import java.lang.ref.WeakReference;

import org.zaldatec.seal.sdk.pdfviewer.PDFView;

public class PageLoadTask extends AsyncTask<Void, Void, Throwable> {
    public PdfFile renderer;
    public DocumentSource documentSource;
    public int[] pageNumbers;

    public boolean cancelled;
    /**
     * Weak, so a pending task does not keep the view alive.
     */
    public WeakReference<PDFView> viewRef;

    public String password;
    public PdfiumCore pdfiumCore;

    public PageLoadTask(DocumentSource documentSource, String password, int[] pageNumbers, PDFView pdfView, PdfiumCore pdfiumCore) {
        this.documentSource = documentSource;
        this.pageNumbers = pageNumbers;
        cancelled = false;
        viewRef = new WeakReference<>(pdfView);
        this.password = password;
        this.pdfiumCore = pdfiumCore;
    }

    /**
     * The view's current pixel width and height serve as the viewport for page layout.
     */
    public final Size createSize(PDFView pdfView) {
        return new Size(pdfView.getWidth(), pdfView.getHeight());
    }

    @Override
    public Throwable doInBackground(Void... params) {
        try {
            PDFView pdfView = viewRef.get();
            if (pdfView != null) {
                PdfDocument pdfDocument = documentSource.createDocument(pdfView.getContext(),
                        pdfiumCore, password);
                renderer = new PdfFile(pdfiumCore, pdfDocument,
                        pdfView.getPageFitPolicy(), createSize(pdfView), pageNumbers,
                        pdfView.isSwipeVertical(), pdfView.getSpacingPx(), pdfView.isAutoSpacingEnabled(), pdfView.isFitEachPage());

            } else {
                // Returned rather than thrown, so it reaches loadError like any other failure.
                return new NullPointerException("pdfView == null");
            }
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    @Override
    public void onPostExecute(Throwable t) {
        PDFView pdfView = viewRef.get();
        if (pdfView != null) {
            if (t != null) {
                pdfView.loadError(t);
                return;
            }
            // A set cancelled flag drops a successful result without notifying the view.
            if (!cancelled) {
                pdfView.loadComplete(renderer);
            }
        }
    }

    @Override
    public void onCancelled() {
        cancelled = true;
    }
}
