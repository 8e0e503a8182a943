/*
 * Opens a PDF by reading the whole file into a byte array and passing it to PdfiumCore with the
 * given password.
 */
package app.sdk.pdf.core.view.source;

import android.content.Context;

import app.file.util.FileUtils;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** A document in a local file, read whole into memory. */
public class FileSource implements DocumentSource {
    private final File file;

    public FileSource(File file) {
        this.file = file;
    }

    @Override
    public PdfDocument createDocument(Context context, PdfiumCore core, String password) throws IOException {
        byte[] data = FileUtils.readBytes(file.getPath());
        // A null from readBytes becomes a FileNotFoundException, so the caller gets an IOException
        // instead of a null document.
        if (data == null) {
            throw new FileNotFoundException("Cannot read " + file);
        }
        return core.newDocument(data, password);
    }
}
