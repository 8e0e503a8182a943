/*
 * Drives AppPDFSignProcessActivity2 end to end under Robolectric. It covers the download and
 * display, handwritten, long-press and preset-site signing, verification, undo, submit with and
 * without upload, and appending a picture as a page. open() launches the screen through
 * openActivity from a host activity and starts it from the captured intent. It then supplies the
 * signing certificate and posts downloadFile, so the download proceeds. Each signing or appended
 * picture writes a new file whose name ends in _S<n>.pdf and becomes openPath. Tests wait for that
 * name, then read the signature field boxes with iText and convert screen px to points through Z,
 * with y flipped against PAGE_HEIGHT.
 */
package org.zaldatec.seal.sdk.pdfviewer.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belvito.sign.SignView;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.orhanobut.hawk.Hawk;
import com.renlelio.mshield.MShieldTestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.zaldatec.seal.sdk.cert.sign.mshield.CertUser;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCACertImpl;
import org.zaldatec.seal.sdk.pdf.sign.structure.CcitSignature;
import org.zaldatec.seal.sdk.uniplugin.EZCASealModule;

import app.cert.PdfSigner;
import app.cert.SignResult;
import app.search.model.MatchItem;
import standin.server.FileService;

@RunWith(RobolectricTestRunner.class)
public class AppPDFSignProcessActivity2Test extends MShieldTestBase {
    /** A4 pages 320 px wide, as the screen shows them. */
    static final float Z = 320f / 595;
    /**
     * The A4 page height in screen px is 842 × 320 / 595 ≈ 452.84; PDF y runs up from the bottom,
     * so a screen y maps to (PAGE_HEIGHT − y) / Z points.
     */
    static final float PAGE_HEIGHT = 842 * Z;

    private FileService files;
    /**
     * Holds the bytes that were served, for comparison with the downloaded copy.
     */
    private byte[] document;
    private ActivityController<AppPDFSignProcessActivity2> controller;
    private AppPDFSignProcessActivity2 activity;

    @Before
    public void setUp() throws Exception {
        files = FileService.register(server);
        // external storage outlives a test: start without downloads, signed files or sign.png
        File root = new File(AppPDFSignProcessActivity2.getSignRoot());
        if (root.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(root.toPath())) {
                // Reverse order visits children before their directories, because File.delete does
                // not remove a directory that still has entries.
                paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The controller exists only when open() ran; it is taken through the whole lifecycle
            // to destruction.
            controller.pause().stop().destroy();
        }
    }

    public static byte[] pdf(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document(PageSize.A4);
        PdfWriter.getInstance(doc, out);
        doc.open();
        for (int i = 1; i <= pages; i++) {
            doc.newPage();
            doc.add(new Paragraph("page " + i));
        }
        doc.close();
        return out.toByteArray();
    }

    /**
     * Opens the screen as the plug-in does, with the PDF on the stand-in file server. The screen's
     * certificate step stops at the authorisation check; the test goes on behind it: the screen's
     * certificate layer gets a key and certificate from the box stand-in, then the chain resumes
     * with the download.
     */
    private void open(int pages, String signSite, String uploadUrl) throws Exception {
        document = pdf(pages);
        files.put("doc.pdf", document);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CertUser user = new CertUser();
        user.cardNo = "user1";
        user.userName = "张三";
        AppPDFSignProcessActivity2.openActivity(host, "data-1", url + "/files/doc.pdf", signSite, uploadUrl,
                "client", "secret", url, "appId", "appCode", "", "APP1", user);
        // The host only records the launch; the test checks its request code and builds the screen
        // from that intent itself.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(EZCASealModule.REQUEST_CODE, started.requestCode);
        controller = Robolectric.buildActivity(AppPDFSignProcessActivity2.class, started.intent).setup();
        activity = controller.get();
        idle();
        // the certificate step reaches the authorisation check, which refuses: nothing is downloaded
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("EZCAResult{resultCode=70011"));
        assertFalse(new File(AppPDFSignProcessActivity2.getFileRoot() + "doc.pdf").exists());

        activity.signCert = certify(AppPDFSignProcessActivity2.caCert, url);
        LiveEventBus.get("downloadFile", String.class).post("downloadFile");
        // Opening is complete once openPath is set and the load view is hidden again.
        waitFor(() -> activity.openPath != null && activity.load.getVisibility() == View.GONE);
    }

    /** Behind the certificate step: a screen's certificate layer gets a key and certificate from the box stand-in. */
    public static String certify(EZCACertImpl cert, String url) {
        cert.setSM2(true);
        cert.userId = "user1";
        cert.HSOF_Initialize("user1", "APP1", "scene1", true, url);
        // The test stops here unless apply returns result code 0.
        assertEquals(0, apply(cert, true).getResultCode());
        // Stores PIN under a key that begins with the user id set above.
        Hawk.put("user1KeyCertPwdSuffix", PIN);
        return cert.HSOF_ExportUserCert(1).getSignCert();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Tries up to 1000 rounds of 10 ms, about 10 seconds, sleeping for background work and
        // then draining the main looper.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // On timeout, the failure message is the latest toast, which shows what the screen last
        // reported.
        assertTrue(ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
    }

    private static View find(View view, Predicate<View> match) {
        // Searches depth first, parent before children, and returns the first match or null.
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Button button(View root, String text) {
        // Matches the label exactly; a missing button yields null, so click then throws.
        return (Button) find(root, v -> v instanceof Button && text.equals(((Button) v).getText().toString()));
    }

    private void click(String text) {
        button(activity.getWindow().getDecorView(), text).performClick();
        idle();
    }

    /** Draws a stroke on the pad, after the frame that shows it (the pad takes touches once drawn). */
    public static void stroke(View view, float x0, float y0, float x1, float y1) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        long down = SystemClock.uptimeMillis();
        // Ten moves 10 ms apart and an up at 120 ms share one down time, so the pad sees a single
        // gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    private void waitForSigned(int count) throws InterruptedException {
        // The nth signing's file ends in _Sn.pdf, for example doc_S1.pdf; the load view hiding
        // shows that the screen has finished.
        waitFor(() -> activity.openPath.endsWith("_S" + count + ".pdf") && activity.load.getVisibility() == View.GONE);
    }

    /** The signature field's box on its page, in PDF points. */
    public static Rectangle field(String path, int index, int page) throws Exception {
        AcroFields fields = new PdfReader(path).getAcroFields();
        List<String> names = fields.getSignatureNames();
        // The index selects from the signature names in the order iText returns them, the field's
        // first position is used, and its 1-based page must match.
        AcroFields.FieldPosition position = fields.getFieldPositions(names.get(index)).get(0);
        assertEquals(page, position.page);
        return position.position;
    }

    /** A signature picture set earlier, as the site dialog leaves it. */
    private static void signPicture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFD32F2F);
        File png = new File(AppPDFSignProcessActivity2.getSignRoot() + "sign.png");
        // setUp may have removed the sign root, so the directories are recreated.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A sealed copy of the document at path whose seal carries a fingerprint text, as a fingerprint seal leaves it. */
    static String fingerSealed(EZCACertImpl cert, String path) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        new File(AppPDFSignProcessActivity2.getOutFileRoot() + "sign").mkdirs();
        File sealed = new File(AppPDFSignProcessActivity2.getOutFileRoot() + "finger.pdf");
        // Signs one placement on page 1 at (100, 200), with the map entry carrying the fingerprint
        // text.
        SignResult result = PdfSigner.signAtPlacements(new CcitSignature(cert), null, new PdfReader(path), new FileOutputStream(sealed),
                Image.getInstance(png.toByteArray()), cert.HSOF_ExportUserCert(1).getSignCert(),
                Collections.singletonList(new MatchItem(1, 100f, 200f)), 0, 0, 1, Collections.singletonMap("ezca-finger-1-100-200", "指纹"));
        assertEquals(0, result.getCode());
        return sealed.getPath();
    }

    /** Long-presses the screen at (x, y) in pdfView's own coordinates, through the window. */
    private void longPress(float x, float y) {
        int[] at = new int[2];
        // Adds pdfView's window position, so the event sent to the decor view lands at (x, y)
        // inside pdfView.
        activity.pdfView.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        idle();
    }

    @Test
    public void downloadsAndShowsThePdf() throws Exception {
        open(2, null, null);

        assertEquals(AppPDFSignProcessActivity2.getFileRoot() + "doc.pdf", activity.openPath);
        assertArrayEquals(document, Files.readAllBytes(new File(activity.openPath).toPath()));
        assertEquals(2, activity.pdfView.getPageCount());
        // At 320 px wide, 595 pt map to 320 px, which is the scale Z.
        assertEquals(320, activity.pdfView.getPageSize(0).getWidth(), 0.01);
        assertEquals(View.GONE, activity.loadDownload.getVisibility());
    }

    @Test
    public void handwrittenSignatureIsSignedWhereItWasDrawn() throws Exception {
        open(1, null, null);
        click("手写签名");
        assertEquals(View.VISIBLE, activity.signModeLayout.getVisibility());
        // Confirming with an empty pad only warns, and nothing is signed.
        click("确定");
        assertEquals("您还没有签名", ShadowToast.getTextOfLatestToast());

        stroke(activity.signView, 60, 100, 200, 160);
        // Records the drawn picture's bounds on the pad in screen px before confirming.
        Rect drawn = activity.signView.getBitmapRect();
        click("确定");
        waitForSigned(1);

        assertEquals(View.GONE, activity.signModeLayout.getVisibility());
        assertEquals(0, PdfSigner.verifySignatures(new PdfReader(activity.openPath)).getCode());
        Rectangle box = field(activity.openPath, 0, 1);
        // The picture's lower left, padded by 2.
        assertEquals(drawn.left / Z - 2, box.getLeft(), 1);
        // The y axis flips: the bottom edge drawn.bottom px down the page is PAGE_HEIGHT −
        // drawn.bottom px above the page bottom, and dividing by Z converts it to points.
        assertEquals((PAGE_HEIGHT - drawn.bottom) / Z - 2, box.getBottom(), 1);
    }

    @Test
    public void longPressSealsAtThePressedPoint() throws Exception {
        open(1, null, null);
        signPicture();
        longPress(150, 200);
        waitForSigned(1);

        // The 80x40 marker is centred on the point; the seal's lower left is its lower left.
        Rectangle box = field(activity.openPath, 0, 1);
        // Worked example: (150 − 40) / Z = 110 × 595 / 320 ≈ 204.5 pt, minus 2 ≈ 202.5.
        assertEquals((150 - 40) / Z - 2, box.getLeft(), 1);
        // The marker's bottom is 200 + 20 = 220 px down, so (452.84 − 220) / Z ≈ 432.9 pt, minus 2
        // ≈ 430.9.
        assertEquals((PAGE_HEIGHT - 220) / Z - 2, box.getBottom(), 1);
        // 80 px is 148.75 pt, plus 2 of padding on each side.
        assertEquals(80 / Z + 4, box.getWidth(), 1);
        assertEquals(View.GONE, activity.signSite.getVisibility());
    }

    @Test
    public void signsAtThePresetSitesWithThePictureSetInTheDialog() throws Exception {
        open(2, "[{\"index\":1,\"pageNum\":1,\"x\":100,\"y\":200},{\"index\":2,\"pageNum\":2,\"x\":300,\"y\":400}]", null);
        click("手写签名");
        // Signing is refused while the last page has not been reached.
        assertEquals("请完整阅读文档后操作", ShadowToast.getTextOfLatestToast());
        // Moving far past the end and loading by offset makes the last page current, as checked
        // below, after which signing is allowed.
        activity.pdfView.moveTo(0, -10000);
        activity.pdfView.loadPageByOffset();
        click("手写签名");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        stroke(find(dialog.getWindow().getDecorView(), v -> v instanceof SignView), 20, 20, 120, 60);
        button(dialog.getWindow().getDecorView(), "确定").performClick();
        idle();
        waitForSigned(1);

        assertFalse(dialog.isShowing());
        assertTrue(new File(AppPDFSignProcessActivity2.getSignRoot() + "sign.png").isFile());
        assertEquals(1, activity.pdfView.getCurrentPage());
        Rectangle first = field(activity.openPath, 0, 1);
        Rectangle second = field(activity.openPath, 1, 2);
        // Preset coordinates are used as points directly, with the same 2 of padding: 100 − 2 = 98
        // and 200 − 2 = 198.
        assertEquals(98, first.getLeft(), 0.01);
        assertEquals(198, first.getBottom(), 0.01);
        assertEquals(298, second.getLeft(), 0.01);
        assertEquals(398, second.getBottom(), 0.01);
    }

    @Test
    public void verifyShowsTheStateAndUndoStepsBack() throws Exception {
        open(1, null, null);
        click("验证");
        // Verifying the plain download reports that it is not signed.
        waitFor(() -> "该文档还未签名".equals(ShadowToast.getTextOfLatestToast()));
        signPicture();
        longPress(150, 200);
        waitForSigned(1);
        longPress(150, 300);
        waitForSigned(2);

        click("验证");
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("验签成功"));
        assertEquals(View.GONE, activity.load.getVisibility());

        // Each undo steps back one file: from _S2 to _S1, then to the downloaded original; a third
        // undo only reports that the original is already shown.
        click("撤销");
        waitForSigned(1);
        assertEquals("回退签名成功", ShadowToast.getTextOfLatestToast());
        click("撤销");
        waitFor(() -> activity.openPath.endsWith("EZCA_download/doc.pdf"));
        assertEquals("已回退到初始文档", ShadowToast.getTextOfLatestToast());
        click("撤销");
        assertEquals("已经是初始文档", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifyingFingerprintSealsHidesTheLoadView() throws Exception {
        open(1, null, null);
        // Replaces the shown file with a copy whose seal carries fingerprint text.
        activity.openPath = fingerSealed(AppPDFSignProcessActivity2.caCert, activity.openPath);
        click("验证");
        // Blocks on an empty task submitted to verifyExecutor after the click, then idles the main
        // looper to deliver what verification posted.
        activity.verifyExecutor.submit(() -> { }).get();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("验签成功"));
        assertEquals(View.GONE, activity.load.getVisibility());
    }

    @Test
    public void submitReturnsTheSignedFile() throws Exception {
        open(1, null, null);
        click("提交");
        // Submitting before any signing only warns, and the screen stays open.
        assertEquals("该文档还未签名", ShadowToast.getTextOfLatestToast());
        signPicture();
        longPress(150, 200);
        waitForSigned(1);

        click("提交");
        assertTrue(activity.isFinishing());
        // The result code set by the screen equals the request code used to open it.
        assertEquals(EZCASealModule.REQUEST_CODE, shadowOf(activity).getResultCode());
        assertEquals(activity.openPath, shadowOf(activity).getResultIntent().getStringExtra("filePath"));
    }

    @Test
    public void submitUploadsTheShownFileWithTheDataIdThenReturns() throws Exception {
        open(1, null, url + "/upload");
        signPicture();
        longPress(150, 200);
        waitForSigned(1);
        longPress(150, 300);
        waitForSigned(2);
        click("撤销");
        waitForSigned(1);

        click("提交");
        // The upload completes asynchronously, so this waits for the screen to finish afterwards.
        waitFor(activity::isFinishing);
        FileService.Upload upload = files.uploaded("data-1");
        // After the undo the shown file is doc_S1.pdf, so that file, not _S2, is uploaded under
        // the data id passed to openActivity.
        assertEquals("doc_S1.pdf", upload.fileName);
        assertArrayEquals(Files.readAllBytes(new File(activity.openPath).toPath()), upload.content);
        assertEquals(activity.openPath, shadowOf(activity).getResultIntent().getStringExtra("filePath"));
    }

    @Test
    public void failedUploadIsShownAndTheScreenStays() throws Exception {
        // The file service does not serve this upload path, so the request fails with 404.
        open(1, null, url + "/upload-missing");
        signPicture();
        longPress(150, 200);
        waitForSigned(1);

        click("提交");
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("404"));
        idle();
        // On failure the screen neither finishes nor leaves the load view showing.
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.load.getVisibility());
    }

    @Test
    public void appendsThePictureItIsGivenAsANewPage() throws Exception {
        open(1, null, null);
        signPicture();
        Intent data = new Intent().putExtra("path", AppPDFSignProcessActivity2.getSignRoot() + "sign.png");
        // Delivers result code 101 with a path extra under request code 0.
        activity.onActivityResult(0, 101, data);
        waitForSigned(1);

        assertEquals("图片添加成功", ShadowToast.getTextOfLatestToast());
        // The picture becomes a second page in a new _S1 file, which the view reloads.
        assertEquals(2, activity.pdfView.getPageCount());
        PdfReader reader = new PdfReader(activity.openPath);
        assertEquals(2, reader.getNumberOfPages());
        // Do is the PDF operator that paints an XObject, here the picture on page 2.
        assertTrue(new String(reader.getPageContent(2), "ISO-8859-1").contains(" Do"));
    }
}
