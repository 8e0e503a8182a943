package app.stamp.base;

import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfIndirectReference;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfSignatureAppearance;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Gets the reference of the signature dictionary while the fields of the document can still be
 * added, and hands it to handle(), which adds every field that shares that signature.
 *
 * Stock iText 5 hands that reference to no callback: PdfSignatureAppearance.preClose makes it,
 * creates its own field for it and writes the dictionary in one step. attach() therefore lists a
 * blank signature field in the stamper's form (it is never written), so that preClose fills that
 * field instead of creating one, puts the reference in its /V, and then calls
 * getSignatureDictionary before the signature dictionary is written.
 */
public abstract class ReferenceHandler implements PdfSignatureAppearance.SignatureEvent {
    private PdfSignatureAppearance appearance;
    private String fieldName;
    private final PdfDictionary field = new PdfDictionary();

    public abstract void handle(PdfIndirectReference reference) throws Exception;

    /**
     * Must be called before the appearance is pre-closed.
     */
    public void attach(PdfSignatureAppearance appearance) {
        this.appearance = appearance;
        fieldName = appearance.getNewSigName();
        field.put(PdfName.FT, PdfName.SIG);
        field.put(PdfName.RECT, new PdfArray(new float[]{0, 0, 0, 0}));
        appearance.getStamper().getAcroFields().getFields().put(fieldName, new BlankField(field));
        appearance.setVisibleSignature(fieldName);
        appearance.setSignatureEvent(this);
    }

    /**
     * A certification level that handle() sets is written here as the DocMDP reference, because
     * preClose has read the level before this call.
     */
    @Override
    public void getSignatureDictionary(PdfDictionary sig) {
        appearance.getStamper().getAcroFields().getFields().remove(fieldName);
        try {
            handle((PdfIndirectReference) field.get(PdfName.V));
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
        if (appearance.getCertificationLevel() > 0 && sig.get(PdfName.REFERENCE) == null) {
            PdfDictionary params = new PdfDictionary(PdfName.TRANSFORMPARAMS);
            params.put(PdfName.P, new PdfNumber(appearance.getCertificationLevel()));
            params.put(PdfName.V, new PdfName("1.2"));
            PdfDictionary reference = new PdfDictionary(PdfName.SIGREF);
            reference.put(PdfName.TRANSFORMMETHOD, PdfName.DOCMDP);
            reference.put(PdfName.TRANSFORMPARAMS, params);
            sig.put(PdfName.REFERENCE, new PdfArray(reference));
        }
    }

    /**
     * Drops the layers the appearance has built, so that getAppearance() draws the next field
     * from the image and rectangle set for it. Stock iText keeps them for the appearance's life.
     */
    protected static void resetApp(PdfSignatureAppearance appearance) throws ReflectiveOperationException {
        Field layers = PdfSignatureAppearance.class.getDeclaredField("app");
        layers.setAccessible(true);
        Arrays.fill((Object[]) layers.get(appearance), null);
        Field form = PdfSignatureAppearance.class.getDeclaredField("frm");
        form.setAccessible(true);
        form.set(appearance, null);
    }

    private static class BlankField extends AcroFields.Item {
        BlankField(PdfDictionary field) {
            values.add(field);
            widgets.add(field);
            widget_refs.add(null);
            merged.add(field);
            page.add(1);
            tabOrder.add(0);
        }
    }
}
