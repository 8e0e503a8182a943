/*
 * Drives the data-binding signing activity end to end under Robolectric. A plain host activity
 * calls openActivity, the intent it starts is replayed into a real activity through an
 * ActivityController, and the steps then click and read the binding's views. A FileService on the
 * test server serves the three-page PDF and records the upload. The shared helpers come from
 * AppPDFSignProcessActivity2Test. Each step relies on the state the one before it left, so the
 * order must stay as written.
 */
package org.zaldatec.seal.sdk.pdfviewer.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2Test.PAGE_HEIGHT;
import static org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2Test.Z;
import static org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2Test.certify;
import static org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2Test.field;
import static org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2Test.fingerSealed;
import static org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2Test.idle;
import static org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2Test.pdf;
import static org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2Test.stroke;
import static org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2Test.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.renlelio.mshield.MShieldTestBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.zaldatec.seal.sdk.cert.sign.mshield.CertUser;
import org.zaldatec.seal.sdk.databinding.ActivityAppPdfSignProcessBindingImpl;

import app.cert.PdfSigner;
import standin.server.FileService;

@RunWith(RobolectricTestRunner.class)
public class AppPDFSignProcessActivityTest extends MShieldTestBase {
    /**
     * The data-binding form of the signing screen, opened through its openActivity: its start-up stops at the
     * certificate step (this form leaves the scene to the configuration: without one it stops at the parameter
     * check, else at the authorisation check), and the test goes on behind that step with a key from the box
     * stand-in and the download. Its buttons and overlays work through the binding; a signature drawn over the
     * last page, scrolled off its top, lands where it was drawn; submit uploads the signed file; verifying seals that
     * carry fingerprint texts ends with the loading view hidden.
     */
    @Test
    public void opensDownloadsSignsAndUploadsThroughTheBinding() throws Exception {
        byte[] document = pdf(3);
        FileService files = FileService.register(server);
        files.put("doc.pdf", document);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CertUser user = new CertUser();
        user.cardNo = "user1";
        user.userName = "张三";
        AppPDFSignProcessActivity.openActivity(host, "data-1", url + "/files/doc.pdf", null, url + "/upload",
                "client", "secret", url, "appId", "appCode", "", "APP1", user);
        // openActivity starts the screen for result on the host; using that exact intent gives the
        // activity the extras openActivity packed rather than ones built by hand.
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        ActivityController<AppPDFSignProcessActivity> controller =
                Robolectric.buildActivity(AppPDFSignProcessActivity.class, started).setup();
        AppPDFSignProcessActivity activity = controller.get();
        // The cast to the generated impl reaches the numbered mboundView fields, which the
        // data-binding build creates for layout views that have no id.
        ActivityAppPdfSignProcessBindingImpl binding = (ActivityAppPdfSignProcessBindingImpl) activity.binding;
        idle();
        View loading = binding.mboundView14;
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.GONE, binding.signView.getVisibility());

        // Setting signCert directly replaces the certificate step that start-up stopped at; the
        // event posted next resumes the chain with the download.
        activity.signCert = certify(AppPDFSignProcessActivity.caCert, url);
        LiveEventBus.get("downloadFile", String.class).post("downloadFile");
        waitFor(() -> activity.openPath != null && loading.getVisibility() == View.GONE);
        assertEquals(AppPDFSignProcessActivity.getFileRoot() + "doc.pdf", activity.openPath);
        assertArrayEquals(document, Files.readAllBytes(new File(activity.openPath).toPath()));
        assertEquals(View.GONE, binding.mboundView15.getVisibility());

        // Scrolling far down and then loading pages for the new offset brings the last page into
        // view with its top above the screen.
        binding.pdfView.moveTo(0, -10000);
        binding.pdfView.loadPageByOffset();
        // After mboundView9 is clicked, the signature pad and its confirm button mboundView10 are
        // shown, the hand-sign bar is hidden and the PDF view is disabled.
        binding.mboundView9.performClick();
        idle();
        assertEquals(View.VISIBLE, binding.signView.getVisibility());
        assertEquals(View.VISIBLE, binding.mboundView10.getVisibility());
        assertEquals(View.GONE, binding.handsSignLayout.getVisibility());
        assertFalse(binding.pdfView.isEnabled());

        stroke(binding.signView, 60, 100, 200, 160);
        Rect drawn = binding.signView.getBitmapRect();
        // This is the top of page 3 in view pixels: the current scroll offset plus two pages and
        // the two gaps between them. A value below -1 means the page top really is off screen,
        // which is the case this test covers.
        float pageTop = binding.pdfView.getCurrentYOffset() + 2 * (PAGE_HEIGHT + binding.pdfView.getSpacingPx());
        assertTrue(pageTop < -1);
        binding.mboundView10.performClick();
        // Confirming signs into a new copy whose name ends in _S1.pdf; the wait ends once openPath
        // names that copy and loading is hidden.
        waitFor(() -> activity.openPath.endsWith("_S1.pdf") && loading.getVisibility() == View.GONE);

        assertEquals(View.GONE, binding.signView.getVisibility());
        assertEquals(View.VISIBLE, binding.handsSignLayout.getVisibility());
        assertTrue(binding.pdfView.isEnabled());
        PdfReader signed = new PdfReader(activity.openPath);
        assertEquals(1, signed.getAcroFields().getSignatureNames().size());
        // Here, code 0 from verifySignatures counts as a valid signature.
        assertEquals(0, PdfSigner.verifySignatures(signed).getCode());
        // The picture's lower left on page 3, padded by 2.
        Rectangle box = field(activity.openPath, 0, 3);
        // The x value is the view pixel over Z, giving PDF units, less the 2 of padding. For y,
        // drawn.bottom - pageTop is the picture's distance down from the page top, so PAGE_HEIGHT
        // minus that measures up from the page's bottom edge. A tolerance of 1.5 absorbs rounding.
        assertEquals(drawn.left / Z - 2, box.getLeft(), 1.5);
        assertEquals((PAGE_HEIGHT - drawn.bottom + pageTop) / Z - 2, box.getBottom(), 1.5);

        binding.submitLayout.performClick();
        // Submit uploads and then finishes the activity, so isFinishing marks the end of the
        // upload.
        waitFor(activity::isFinishing);
        // The server files the upload under the dataId given to openActivity, named after the
        // signed copy.
        assertEquals("doc_S1.pdf", files.uploaded("data-1").fileName);
        assertEquals(activity.openPath, shadowOf(activity).getResultIntent().getStringExtra("filePath"));

        activity.openPath = fingerSealed(AppPDFSignProcessActivity.caCert, activity.openPath);
        activity.verifySign();
        // The test waits for an empty task on verifyExecutor and relies on this to let the work
        // verifySign queued there finish before load is read.
        activity.verifyExecutor.submit(() -> { }).get();
        assertFalse(activity.load.get());
        controller.pause().stop().destroy();
    }
}
