/*
 * Hosts an Android screen that fetches a PDF, shows it, and signs it with the user's certificate,
 * writing each result to a new numbered copy. Setup runs as a chain: certificate setup, then the
 * signing manager's verify, then a "downloadFile" event, the download, and a "displayFromFile"
 * event that loads the page view. Once the last page has been seen, a signature can go at a
 * long-pressed spot, at a handwritten area, or at preset sites, and photos can be stamped. Work
 * off the UI thread runs on single-thread executors, and myHandler messages show or hide the
 * progress views. signCounts, numberOfSign, openPath and outPath tie each signing step to undo and
 * submit.
 */
package org.zaldatec.seal.sdk.pdfviewer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import seal.core.kit.base.dialog.SignListDialog;
import app.cert.CertManager;
import app.cert.CertManagerImpl;
import app.cert.PdfSigner;
import app.cert.SignLocation;
import app.cert.SignResult;
import app.file.util.FileUtils;
import seal.core.kit.base.view.image.BitmapUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfReader;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.belvito.sign.SignView;
import com.orhanobut.hawk.Hawk;
import com.shockwave.pdfium.util.SizeF;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.zaldatec.seal.sdk.R;
import org.zaldatec.seal.sdk.cert.sign.mshield.CertUser;
import org.zaldatec.seal.sdk.cert.sign.sdk.CertResultBack;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCACert;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCACertImpl;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCACertImplV2;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCAResult;
import org.zaldatec.seal.sdk.cert.sign.utils.ConfigProvider;
import org.zaldatec.seal.sdk.pdf.sign.structure.CcitSignature;
import com.zaldatec.seal.config.Site;
import org.zaldatec.seal.sdk.pdfviewer.PDFView;
import org.zaldatec.seal.sdk.pdfviewer.bean.PdfImg;
import org.zaldatec.seal.sdk.pdfviewer.event.InsertPageEvent;
import org.zaldatec.seal.sdk.pdfviewer.event.SignPictureEvent;
import org.zaldatec.seal.sdk.pdfviewer.scroll.DefaultScrollHandle;
import org.zaldatec.seal.sdk.uniplugin.EZCASealModule;

/**
 * Launched through openActivity; all setup values arrive as intent extras and are read once in
 * onCreate.
 */
public class AppPDFSignProcessActivity2 extends AppCompatActivity {

    public static final int DEFAULT_PAGE = 0;
    /**
     * Intent extra keys written by openActivity and read back in onCreate; filePath is also the
     * key under which finishWithResult returns the final document path.
     */
    public static final String fileDataId = "fileDataId";
    public static final String fileCertUser = "fileCertUser";
    public static final String fileSignSite = "fileSignSite";
    public static final String filePath = "filePath";
    public static final String filePdfUploadUrl = "filePdfUploadUrl";
    public static final String fileClientId = "fileClientId";
    public static final String fileClientSecret = "fileClientSecret";
    public static final String fileCaServerUrl = "fileCaServerUrl";
    public static final String fileCaServerAppId = "fileCaServerAppId";
    public static final String fileCaServerAppCode = "fileCaServerAppCode";
    public static final String fileCaServerSecret = "fileCaServerSecret";
    public static final String fileCertAppID = "fileCertAppID";
    /**
     * Set to this in onCreate and used for the method references handed to the executors.
     */
    public AppPDFSignProcessActivity2 mActivity;


    /**
     * Snapshot of the PDFView zoom and of its negated scroll offsets, taken when a signature is
     * started; getPdfImg reads them to turn view pixels into document positions, and the signing
     * methods divide the image scale by this zoom.
     */
    public float zoom;
    public float xOffset;
    public float yOffset;
    /**
     * Page gap passed to PDFView.spacing; getPdfImg multiplies it by the screen density to step
     * over the gap between pages.
     */
    public int spacing = 10;
    /**
     * Folder for signed copies, set in onCreate; goBack and setOutPath build the numbered file
     * names inside it.
     */
    public static String OutFileRoot;

    /**
     * Static single-thread pool used only by submitData to run the upload.
     */
    public static ExecutorService executor = Executors.newFixedThreadPool(1);
    public String url;
    public String fileName;
    public String dataId;
    public CoordinatorLayout rootView;
    /**
     * A single thread, so signing and stamping jobs run one after another in the order they were
     * queued and never share setOutPath, outPath or signCounts at the same moment.
     */
    public ExecutorService signExecutor = Executors.newFixedThreadPool(1);
    public ExecutorService verifyExecutor = Executors.newFixedThreadPool(1);
    public RelativeLayout load;
    public RelativeLayout loadDownload;
    /**
     * Target file of the most recent write, recomputed by setOutPath before every sign or stamp.
     */
    public String outPath;
    public static EZCACertImpl caCert;
    /**
     * Set only in applyOpenedPdf after a load succeeds, so signing, verifying, uploading and the
     * returned result always use the file that is actually on screen.
     */
    public String openPath;
    /**
     * Stays empty until certificate setup succeeds; every signing entry point checks it first.
     * Each signing call exports it again.
     */
    public String signCert;
    public CertUser userInfo;
    public SignView signView;
    public AppCompatButton signSite;
    public PDFView pdfView;
    public RelativeLayout signModeLayout;
    /**
     * Number of signed or stamped copies stacked on the original; the next output is named
     * _S(signCounts + 1) and goBack counts it down.
     */
    public int signCounts;
    /**
     * Set to true once the last page is shown and never set back; long-press signing and hand
     * signing require it.
     */
    public boolean readAll;
    /**
     * Holds the signCounts value at which the first signature on top of the current base appeared;
     * goBack clears it when it steps back to that point, and submitData requires it to be above
     * zero.
     */
    public int numberOfSign;
    /**
     * JSON array of Site entries from the caller; clickHandsSign parses it into signList.
     */
    public String signSiteJson;
    public List<Site> signList = new ArrayList<>();
    public String pdfUploadUrl;
    public String clientId;

    /**
     * Built in onCreate; carries out the SDK verify, the download and the upload, each reporting
     * back through a callback.
     */
    public CertManager signSeal;

    // 1、2：显示/隐藏下载进度；3、4：显示/隐藏加载进度
    public Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    runOnUiThread(this::showLoadDownloadView);
                    break;
                case 2:
                    runOnUiThread(this::hideLoadDownloadView);
                    break;
                case 3:
                    runOnUiThread(this::showLoadView);
                    break;
                case 4:
                    runOnUiThread(this::hideLoadView);
                    break;
            }
        }

        private void showLoadDownloadView() {
            loadDownload.setVisibility(View.VISIBLE);
        }

        private void hideLoadDownloadView() {
            loadDownload.setVisibility(View.GONE);
        }

        private void showLoadView() {
            load.setVisibility(View.VISIBLE);
        }

        private void hideLoadView() {
            load.setVisibility(View.GONE);
        }
    };
    /**
     * Kept from the intent and handed to certificate setup; caServerAppCode and caServerAppId also
     * go to ConfigProvider as token and user id.
     */
    public String clientSecret;
    public String caServerUrl;
    public String caServerAppId;
    public String caServerAppCode;
    public String caServerSecret;
    public String certAppID;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A permit-all thread policy turns off StrictMode checks for disk and network calls made
        // on the main thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        mActivity = this;

        // Stays null until downloadFile takes the name from the URL; setOutPath and goBack need it
        // to contain ".pdf".
        fileName = null;

        Intent intent = getIntent();
        dataId = intent.getStringExtra(fileDataId);
        url = intent.getStringExtra(filePath);
        signSiteJson = intent.getStringExtra(fileSignSite);
        userInfo = intent.getParcelableExtra(fileCertUser);
        pdfUploadUrl = intent.getStringExtra(filePdfUploadUrl);
        clientId = intent.getStringExtra(fileClientId);
        clientSecret = intent.getStringExtra(fileClientSecret);
        caServerUrl = intent.getStringExtra(fileCaServerUrl);
        caServerAppId = intent.getStringExtra(fileCaServerAppId);
        caServerAppCode = intent.getStringExtra(fileCaServerAppCode);
        caServerSecret = intent.getStringExtra(fileCaServerSecret);
        certAppID = intent.getStringExtra(fileCertAppID);

        setContentView(R.layout.activity_app_pdf_sign_process_s);

        rootView = findViewById(R.id.root_view);
        signView = findViewById(R.id.sign_view);
        signSite = findViewById(R.id.sign_site);
        pdfView = findViewById(R.id.pdfView);
        signModeLayout = findViewById(R.id.signMode);
        load = findViewById(R.id.load);
        loadDownload = findViewById(R.id.loadDownload);
        // The loading view stays up until the certificate callback sends message 4.
        myHandler.sendEmptyMessage(3);

        EZCACert.unseal(this);

        Hawk.init(this)
                .build();
        // Configured before the observers below are registered.
        LiveEventBus.config()
                .autoClear(true)
                .lifecycleObserverAlwaysActive(true);
        // The asset configuration is loaded first, and then the token and user id from the intent
        // are set on top of it.
        ConfigProvider.loadAssetConfig(this);
        ConfigProvider.setToken(caServerAppCode);
        ConfigProvider.setUserId(caServerAppId);

        boolean needPDFUploadKMS;
        // The upload URL picks the CertManagerImpl constructor; submitData makes the same check to
        // choose between uploading and returning the path at once.
        if(TextUtils.isEmpty(pdfUploadUrl)) {
            needPDFUploadKMS = false;
            signSeal = new CertManagerImpl(this, needPDFUploadKMS);
        } else {
            needPDFUploadKMS = true;
            signSeal = new CertManagerImpl(this, needPDFUploadKMS, pdfUploadUrl);
        }
        OutFileRoot = getOutFileRoot() + "sign" + File.separator;
        // Events decouple the setup steps: onSdkInitResult posts "downloadFile" and
        // onFileDownloaded posts "displayFromFile". Observers are tied to this activity's
        // lifecycle.
        LiveEventBus.get("downloadFile", String.class).observe(this, AppPDFSignProcessActivity2.this::onDownloadRequested);
        LiveEventBus.get("displayFromFile", String.class).observe(this, AppPDFSignProcessActivity2.this::onDisplayRequested);
        LiveEventBus.get(SignPictureEvent.class.getSimpleName(), SignPictureEvent.class).observe(this, AppPDFSignProcessActivity2.this::onSignPicture);


        signView.requestFocus();
        signView.setLineColor("000000");
        signView.setMaxWidth(5f);

        // Shown first and then hidden by a posted call, so it is attached to the layout before it
        // is hidden; setSignSite and signWithSignSite later read its size.
        signSite.setVisibility(View.VISIBLE);
        signSite.post(this::hideSignSite);
        // Needs a CertUser in the intent, because its card number is read here. On success the
        // callback exports the signing certificate and starts the SDK verify. On failure it shows
        // the result unless the message is the user-cancel text. Both paths hide the loading view.
        caCert = new EZCACertImplV2(this);
        caCert.CertInitialize(this,
                userInfo.getCardNo(),
                certAppID,
                "zhcl",
                "",
                "",
                clientId,   // clientId
                clientSecret,   // clientSecret
                caServerUrl,
                "",
                2,
                userInfo,
                new CertResultBack() {
                    @Override
                    public void onResult(EZCAResult result) {
                        if(result.getResultCode() == 0) {
                            signCert = caCert.HSOF_ExportUserCert(1).getSignCert();
                            signSealInitialize();
                        } else {
                            String msg = result.getResultMsg();
                            if(!"取消操作".equals(msg)) {
                                showViewMsg(rootView, result.toString());
                            }
                        }
                        myHandler.sendEmptyMessage(4);
                    }
                });
    }


    /**
     * Callback from signSeal.download. An empty name counts as a failure; otherwise the full local
     * path is posted for display. The download progress view is hidden in both cases.
     */
    private void onFileDownloaded(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            Log.e("", "文件下载失败");
            runOnUiThread(this::showDownloadFailure);
        } else {
            this.fileName = fileName;
            LiveEventBus.get("displayFromFile", String.class).post(AppPDFSignProcessActivity2.getFileRoot() + this.fileName);
        }
        myHandler.sendEmptyMessage(2);
    }

    private void onDisplayRequested(String filePath) {
        runOnUiThread(() -> showFile(filePath));
    }

    private void onDownloadRequested(String event) {
        myHandler.sendEmptyMessage(1);
        downloadFile();
    }

    private void showFile(String filePath) {
        displayFromFile(filePath, DEFAULT_PAGE);
    }

    /**
     * The last URL segment becomes fileName, so ".../docs/a.pdf" gives "a.pdf". If the URL has no
     * slash, fileName keeps its previous value.
     */
    private void downloadFile() {
        int lastIndexOf = url.lastIndexOf('/');
        if (lastIndexOf != -1) {
            fileName = url.substring(lastIndexOf + 1);
        }
        File file = new File(getFileRoot() + fileName);
        // A copy already in the download folder is shown directly instead of being fetched again;
        // onPdfLoadError deletes damaged copies so they are downloaded again next time.
        if (!FileUtils.fileExists(file)) {
            try {
                signSeal.download(url, getFileRoot(), this::onFileDownloaded);
            } catch (Exception e) {
                Log.e("文件下载失败", String.valueOf(e.getMessage()));
                myHandler.sendEmptyMessage(2);
                runOnUiThread(this::showDownloadFailure);
            }
        } else {
            myHandler.sendEmptyMessage(2);
            runOnUiThread(() -> showDownloadedFile(file));
        }
    }


    private void signSealInitialize() {
        signSeal.verify(AppPDFSignProcessActivity2.this::onSdkInitResult);
    }

    /**
     * Runs as the verify callback. Success starts the download through the event bus; failure
     * hides the download progress and shows the SDK message.
     */
    private void onSdkInitResult(SignResult result) {
        Log.i("初始化签章SDK结果：%s", result.getMessage());
        if (result.getCode() == 0) {
            LiveEventBus.get("downloadFile", String.class).post("downloadFile");
        } else {
            myHandler.sendEmptyMessage(2);
            showViewMsg(rootView, result.getMessage());
        }
    }
    /**
     * Fixed folders under external storage: EZCAsign/EZCA_download/ for originals and EZCA_upload/
     * for signed copies.
     */
    public static String getFileRoot() {
        return getSignRoot() + "EZCA_download" + File.separator;
    }

    private void showDownloadFailure() {
        showViewMsg(rootView, "文件下载失败");
    }

    public static String getOutFileRoot() {
        return getSignRoot() + "EZCA_upload" + File.separator;
    }

    public static String getSignRoot() {
        return Environment.getExternalStorageDirectory() + File.separator + "EZCAsign" + File.separator;
    }

    /**
     * Runs on the UI thread after a preset-site signature. It clears signing mode, reloads the new
     * file at the page of the last site, and hides the seal marker.
     */
    private void showSignedPage(int currentPage) {
        myHandler.sendEmptyMessage(4);
        stepOutOfSignatureMode(null);
        displayFromFile(outPath, currentPage);
        signedMode(true);

    }

    private void showSignedDocument() {
        myHandler.sendEmptyMessage(4);
        stepOutOfSignatureMode(null);
        displayFromFile(outPath, DEFAULT_PAGE);
        signedMode(true);

    }
    private void cancelSignMode() {
        myHandler.sendEmptyMessage(4);
        stepOutOfSignatureMode(null);
    }

    /**
     * The event's contents are not read; it signs the current signList with sign.png from the sign
     * root.
     */
    private void onSignPicture(SignPictureEvent event) {
        siteSign(signList, AppPDFSignProcessActivity2.getSignRoot() + "sign.png");
    }

    private void showOutputFile() {
        displayFromFile(outPath, DEFAULT_PAGE);
    }

    private void exitSignModeAfterError() {
        myHandler.sendEmptyMessage(4);
        stepOutOfSignatureMode(null);
        hideSignSite();
    }

    /**
     * Runs on signExecutor. It stamps the event image onto the displayed file into the next
     * numbered copy. If stampImage throws, signResult stays null and the failure text is shown. A
     * success raises signCounts but leaves numberOfSign unchanged.
     */
    private void insertImageOnPage(InsertPageEvent event) {
        myHandler.sendEmptyMessage(3);
        SignResult signResult = null;
        try {
            setOutPath();
            signResult = PdfSigner.stampImage(openPath, event.getImage(), outPath, event.getPage(), event.getAbsoluteX(), event.getAbsoluteY(), event.getWidth(), event.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
        myHandler.sendEmptyMessage(4);
        showViewMsg(rootView, signResult != null && signResult.getCode() == 0 ? "图片添加成功" : "图片添加失败");
        if (signResult != null && signResult.getCode() == 0) {
            signCounts ++;
            runOnUiThread(this::showOutputFile);
        } else {
            Log.e("", "图片添加失败");
        }
    }

    /**
     * Runs on signExecutor after a long press. sign.png is scaled to fit the marker, and the
     * marker's bottom-left corner is mapped to page coordinates by getPdfImg. Those coordinates
     * are divided by the ratio of rendered to real page width. For example, a page 595 points wide
     * shown 1080 pixels wide gives a ratio of about 1.815, so an imgX of 300 becomes about 165
     * points.
     */
    private void signWithSignSite() {
        myHandler.sendEmptyMessage(3);
        setOutPath();
        String signPath = AppPDFSignProcessActivity2.getSignRoot() + "sign.png";
        Bitmap signBitmap = BitmapFactory.decodeFile(signPath);
        int signButtonH = signSite.getHeight();
        int signButtonW = signSite.getWidth();
        // zoomImg returns null when sign.png cannot be decoded, and that leads to the "set a
        // signature image" branch below.
        Bitmap bitmap = zoomImg(signBitmap, signButtonW, signButtonH);
        SignResult signResult = null;
        if (bitmap != null) {
            try {
                float x = signSite.getTranslationX();
                // The marker's bottom edge is used because getPdfImg measures each image from its
                // lower-left corner.
                float y = signSite.getTranslationY() + signSite.getHeight();
                PdfImg pdfImg = getPdfImg(bitmap, x, y);
                PdfReader reader = new PdfReader(openPath);
                int page = pdfView.getCurrentPage();
                float originalWidth = reader.getPageSize(page + 1).getWidth();
                float width = pdfView.getPageSize(page).getWidth();
                float zoom = width / originalWidth;
                Image signImage = Image.getInstance(BitmapUtil.toBytes(pdfImg.getBitmap()));
                ArrayList<SignLocation> signLocationList = new ArrayList<>();
                signLocationList.add(new SignLocation(pdfImg.getImgPage() + 1, pdfImg.getImgX()/ zoom, pdfImg.getImgY() / zoom));
                // The image scale is 1 divided by the page ratio and by the snapshot zoom. With a
                // ratio of 1.815 and a zoom of 2, screen pixels shrink by about 0.275 into points.
                signResult = PdfSigner.signAtPositions(new CcitSignature(caCert), null, reader, new FileOutputStream(new File(outPath)), signImage, signCert = caCert.HSOF_ExportUserCert(1).getSignCert(), signLocationList, (1 / zoom) / this.zoom, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            showViewMsg(rootView, signResult != null && signResult.getCode() == 0 ? "签章成功" : "签章失败");
            if (signResult==null || signResult.getCode()!=0) {
                Log.e("", "签名失败");
            } else {
                signCounts ++;
                // Only the first success sets numberOfSign; later ones leave it at that value.
                if (numberOfSign == 0) {
                    numberOfSign = signCounts;
                }
                runOnUiThread(this::showSignedDocument);
            }
        } else {
            showViewMsg(rootView, "请设置签名图片");
            runOnUiThread(this::exitSignModeAfterError);
        }
        myHandler.sendEmptyMessage(4);
    }

    /**
     * Returns null only for a null bitmap. Otherwise it undoes scroll and zoom, then walks the
     * pages to find which one the point falls on. Example: with zoom 2, yOffset 1000 and y 200,
     * viewY is 600. With pages 500 high and a 30-pixel gap, page 0 leaves 70, so the point lands
     * on page 1 at 430 above that page's bottom edge.
     */
    private PdfImg getPdfImg(Bitmap bitmap, float x, float y) {
        if (bitmap == null) {
            return null;
        }
        float zoomedX = xOffset + x;
        float zoomedY = yOffset + y;
        float viewX = zoomedX / zoom;
        float viewY = zoomedY / zoom;
        float imgW = bitmap.getWidth() / zoom;
        float imgH = bitmap.getHeight() / zoom;
        float tempDis = viewY;
        int tempPage = 0;
        int pageCount = pdfView.getPageCount();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        for (int i = 0; i < pageCount; i++) {
            SizeF sizeF = pdfView.getPageSize(i);
            float pageHeight = sizeF.getHeight();
            if (tempDis > pageHeight) {
                tempDis -= pageHeight;
                tempDis -= spacing * displayMetrics.density;
                tempPage ++;
            } else {

                // Turns the distance from the page top into a distance from the bottom, matching
                // the PDF origin at the lower left.
                tempDis = pageHeight - tempDis;
                float pageWidth = sizeF.getWidth();
                // Shifts X by half the difference between page width and screen width, so a page
                // narrower than the screen moves the point left.
                viewX += (pageWidth - displayMetrics.widthPixels ) / 2f;
                break;
            }

        }
        // 超出所有页面时回到第一页
        if (tempPage == pageCount) {
            tempPage = 0;
        }
        return new PdfImg(bitmap, tempPage, imgW, imgH, viewX, tempDis);
    }

    /**
     * Hides the loading view even if a single page fails to render.
     */
    private void onPageError(int page, Throwable t) {
        myHandler.sendEmptyMessage(4);
    }

    /**
     * Runs when a load completes. It records the shown file and scrolls back to the earlier
     * position, which was measured before the reload and divided by the old zoom; an offset of
     * zero leaves the view at the top.
     */
    private void applyOpenedPdf(String openPath, float oldYOffset, int pageCount) {
        this.openPath = openPath;
        pdfView.getScrollHandle().hideDelayed();
        if (oldYOffset != 0) {
            pdfView.moveTo(0, oldYOffset);
            pdfView.loadPages();
        }
        myHandler.sendEmptyMessage(4);
    }

    private void showFileMissing() {
        showViewMsg(rootView, "文件不存在");
    }

    private void showDownloadedFile(File file) {
        displayFromFile(file.getPath(), DEFAULT_PAGE);
    }

    /**
     * Deletes the file that failed to load so downloadFile fetches it again instead of reusing a
     * damaged copy.
     */
    private void onPdfLoadError(File file, Throwable t) {
        Log.e("load error ===> %s", t.toString());
        FileUtils.deleteFile(file.getPath());
        showViewMsg(rootView, "文档已损坏请重新打开");
        myHandler.sendEmptyMessage(4);
    }

    /**
     * A null or blank path is ignored. A path with no regular file behind it closes the activity.
     * The scroll position is captured before the reload so applyOpenedPdf can restore it.
     */
    private void displayFromFile(String localPath, int currentPage) {
        if (localPath != null && localPath.trim().length() != 0) {
            Log.i("open pdf ===> %s", localPath);
            float oldYOffset = pdfView.getCurrentYOffset() / pdfView.getZoom();
            File file = new File(localPath);
            if (file.exists() && file.isFile()) {
                myHandler.sendEmptyMessage(3);
                pdfView.fromFile(file)
                        .defaultPage(currentPage)
                        .scrollHandle(new DefaultScrollHandle(this))
                        .enableAnnotationRendering(true)
                        .swipeHorizontal(false)
                        .enableAntialiasing(true)
                        .spacing(spacing)
                        .onLongPress(AppPDFSignProcessActivity2.this::onSignTouch)
                        .onPageChange(AppPDFSignProcessActivity2.this::onPageSelected)
                        .onRender(pageCount -> {})
                        .onLoad(pageCount -> applyOpenedPdf(localPath, oldYOffset, pageCount))
                        .onPageError(AppPDFSignProcessActivity2.this::onPageError)
                        .onError(t -> onPdfLoadError(file, t))
                        .load();
            } else {
                Log.e("", "未找到PDF文档");
                finish();
            }
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pages are zero-based, so with 3 pages reaching page 2 marks the document as fully read.
     */
    private void onPageSelected(int page, int pageCount) {
        if (page + 1 == pageCount) {
            readAll = true;
        }
    }

    /**
     * PDFView offsets are negative while scrolled, so they are negated before being stored. The
     * marker is moved first; the signing job then reads its position.
     */
    private void onSignTouch(MotionEvent event) {
        if (!readAll) {
            showViewMsg(rootView, "请完整阅读文档后操作");
        } else {
            zoom = pdfView.getZoom();
            xOffset = -pdfView.getCurrentXOffset();
            yOffset = -pdfView.getCurrentYOffset();
            setSignSite(event.getX(), event.getY());
            if (TextUtils.isEmpty(signCert)) {
                showViewMsg(rootView, "请先下载证书");
            } else {
                fingerSign();
            }
        }
    }

    /**
     * The view argument is not used; the toast is posted to the UI thread so worker threads can
     * call this.
     */
    private void showViewMsg(View view, String msg) {
        runOnUiThread(() -> showToast(msg));
    }


    /**
     * Centres the marker on the touch and keeps it inside pdfView. A touch at x 50 with a 200-wide
     * marker gives -50, clamped to 0. A touch at 1000 in a 1080-wide view gives min(900, 880) =
     * 880.
     */
    private void setSignSite(float touchX, float touchY) {
        float signButtonX = touchX - signSite.getWidth() / 2f;
        float signButtonY = touchY - signSite.getHeight() / 2f;
        float x = Math.min(signButtonX > 0 ? signButtonX : 0, pdfView.getWidth() - signSite.getWidth());
        float y = Math.min(signButtonY > 0 ? signButtonY : 0, pdfView.getHeight() - signSite.getHeight());
        signSite.setTranslationX(x);
        signSite.setTranslationY(y);
    }

    /**
     * 显示签章位置并在后台签章
     */
    private void fingerSign() {
        // The marker stays visible while the signing job runs; the success path hides it again
        // through signedMode.
        signSite.setVisibility(View.VISIBLE);
        signExecutor.submit(mActivity::signWithSignSite);
    }

    public void stepOutOfSignatureMode(View view) {
        signView.clear();
        signMode(false);
        // signedMode hides the seal marker once a signature remains. signedMode(false) does nothing.
        signedMode(numberOfSign > 0);
    }

    public void clearHandwriting(View view) {
        signView.clear();

    }

    /**
     * Only shows guidance; the signing itself starts from a long press in onSignTouch.
     */
    public void clickFingerSign() {
        if (TextUtils.isEmpty(signCert)) {
            showViewMsg(rootView, "请先下载证书");
        } else {
            if (!readAll) {
                showViewMsg(rootView, "请完整阅读文档后操作");
            } else {
                showViewMsg(rootView, "请长按文档需要按压指纹的地方");
            }
        }
    }

    public void clickHandsSign(View view) {
        if (TextUtils.isEmpty(signCert)) {
            showViewMsg(rootView, "请先下载证书");
        } else {
            if (!readAll) {
                showViewMsg(rootView, "请完整阅读文档后操作");
            } else {
                // A non-empty site list opens SignListDialog. An empty list or no JSON switches to
                // handwriting mode instead, after taking the same zoom and offset snapshot that
                // confirmAndSign uses later.
                if (!TextUtils.isEmpty(signSiteJson)) {
                    signList = new Gson().fromJson(signSiteJson, new TypeToken<List<Site>>() {}.getType());
                    Log.i("signList", signList.toString());
                    if (signList.size() > 0) {
                        new SignListDialog(mActivity).show();
                    } else {
                        zoom = pdfView.getZoom();
                        xOffset = -pdfView.getCurrentXOffset();
                        yOffset = -pdfView.getCurrentYOffset();
                        signMode(true);
                        signedMode(true);
                        pdfView.getScrollHandle().hide();
                        showViewMsg(rootView, "请用手写笔在文档需要签名的地方签名");
                    }
                } else {
                    zoom = pdfView.getZoom();
                    xOffset = -pdfView.getCurrentXOffset();
                    yOffset = -pdfView.getCurrentYOffset();
                    signMode(true);
                    signedMode(true);
                    pdfView.getScrollHandle().hide();
                    showViewMsg(rootView, "请用手写笔在文档需要签名的地方签名");
                }
            }
        }
    }

    public void takePhoto() {
    }

    /**
     * The drawn bitmap's left and bottom edges serve as its lower-left corner in view coordinates.
     * getPdfImg returns null only when signView gives no bitmap.
     */
    public void confirmAndSign(final View view) {
        if (TextUtils.isEmpty(signCert)) {
            showViewMsg(rootView, "请先下载证书");
        } else {
            Rect bitmapRect = signView.getBitmapRect();
            PdfImg pdfImg = getPdfImg(signView.getBitmap(), bitmapRect.left,bitmapRect.bottom);
            if (pdfImg == null) {
                showViewMsg(rootView, "您还没有签名");
            } else {
                signExecutor.submit(() -> handleSignTouchImage(pdfImg));
            }
        }
    }

    /**
     * Runs on signExecutor using the same page-width ratio and scale as signWithSignSite, but with
     * the position taken from the drawn area. On success it shows the new copy; on failure it only
     * logs the message.
     */
    private void handleSignTouchImage(PdfImg pdfImg) {
        myHandler.sendEmptyMessage(3);
        SignResult signResult = null;
        try {
            setOutPath();
            PdfReader reader = new PdfReader(openPath);
            int page = pdfView.getCurrentPage();
            float originalWidth = reader.getPageSize(page + 1).getWidth();
            float width = pdfView.getPageSize(page).getWidth();
            float zoom = width / originalWidth;
            Image signImage = Image.getInstance(BitmapUtil.toBytes(pdfImg.getBitmap()));
            ArrayList<SignLocation> signLocationList = new ArrayList<>();
            signLocationList.add(new SignLocation(pdfImg.getImgPage() + 1, pdfImg.getImgX()/ zoom, pdfImg.getImgY() / zoom));
            signResult = PdfSigner.signAtPositions(new CcitSignature(caCert), null, reader, new FileOutputStream(new File(outPath)), signImage, signCert = caCert.HSOF_ExportUserCert(1).getSignCert(), signLocationList, (1 / zoom) / this.zoom, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        myHandler.sendEmptyMessage(4);
        showViewMsg(rootView, signResult != null && signResult.getCode() == 0 ? "手写签名成功" : "手写签名失败");
        if (signResult != null && signResult.getCode() == 0) {
            signCounts ++;
            if (numberOfSign == 0) {
                numberOfSign = signCounts;
            }
            runOnUiThread(this::showSignedOutput);
        } else {
            String msg = "";
            if (signResult != null) {
                msg = signResult.getMessage();
            }
            Log.e("证书签名失败: ", msg);
        }
    }

    private void showSignedOutput() {
        stepOutOfSignatureMode(null);
        displayFromFile(outPath, DEFAULT_PAGE);
        signedMode(true);

    }

    /**
     * Both modes change views, so each change is posted to the UI thread.
     */
    private void signMode(boolean open) {
        if (open) runOnUiThread(this::showSignModeLayout);
        else runOnUiThread(this::hideSignModeLayout);
    }

    /**
     * Only true has an effect, which hides the marker; false leaves it as it is.
     */
    private void signedMode(boolean open) {
        if (open) runOnUiThread(this::hideSignSite);
    }

    private void hideSignSite() {
        signSite.setVisibility(View.GONE);
    }

    private void showSignModeLayout() {
        signModeLayout.setVisibility(View.VISIBLE);
    }

    private void hideSignModeLayout() {
        signModeLayout.setVisibility(View.GONE);
    }


    /**
     * Queued on signExecutor, so a stamp waits for any sign job already running.
     */
    public void insertPageToPDF(InsertPageEvent event) {
        signExecutor.submit(() -> insertImageOnPage(event));
    }

    public void verifySign(View view) {
        verifyExecutor.submit(mActivity::verifyDocumentIntegrity);
    }

    /**
     * Runs on verifyExecutor against the displayed file and shows the verify message. On success
     * it collects the extras whose keys contain "ezca-finger-". The loading view is hidden on both
     * the normal path and the exception path.
     */
    private void verifyDocumentIntegrity() {
        myHandler.sendEmptyMessage(3);
        try {
            SignResult result = PdfSigner.verifySignatures(new PdfReader(openPath));
            showViewMsg(rootView, result.getMessage());
            if (result.getCode() == 0) {
                List<String> fingerList = new ArrayList<>();
                Map<String, String> extras = result.getExtras();
                boolean hasFinger = false;
                if (extras != null) {
                    for (Map.Entry<String, String> entry : extras.entrySet()) {
                        if (entry.getKey().contains("ezca-finger-")) {
                            fingerList.add(entry.getValue());
                            hasFinger = true;
                        }
                    }
                }
                if (hasFinger) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("fingerList", fingerList);
                    map.put("content", "文档未被修改,");
                }
            }
            myHandler.sendEmptyMessage(4);
        } catch (Exception e) {
            e.printStackTrace();
            myHandler.sendEmptyMessage(4);
        }
    }

    /**
     * Steps back one numbered copy. With a.pdf and signCounts 3 it shows a_S2.pdf and leaves
     * signCounts at 2. With signCounts 1 it shows the original from the download folder and drops
     * to 0. The pre-decrement runs before the path is built.
     */
    public void goBack(View view) {
        stepOutOfSignatureMode(null);
        // Coming back to the count where the first signature appeared means no signature remains,
        // so submitData is blocked again.
        if (numberOfSign == signCounts) {
            numberOfSign = 0;
        }
        if (numberOfSign > 0) {
            signedMode(true);
        } else {
            signedMode(false);
        }
        if (signCounts > 1) {
            displayFromFile(OutFileRoot + fileName.substring(0, fileName.indexOf(".pdf")) + "_S" + --signCounts + ".pdf", DEFAULT_PAGE);
            showViewMsg(rootView, "回退签名成功");
        } else if (signCounts == 1) {
            displayFromFile(AppPDFSignProcessActivity2.getFileRoot() + fileName, DEFAULT_PAGE);
            signCounts --;
            showViewMsg(rootView, "已回退到初始文档");
        } else {
            showViewMsg(rootView, "已经是初始文档");
        }

    }


    /**
     * The context must be an Activity because of the cast. The result comes back under
     * EZCASealModule.REQUEST_CODE.
     */
    public static void openActivity(Context context, String dataId, String filePath, String signSite, String pdfUploadUrl, String clientId, String clientSecret,
                                    String caServerUrl, String caServerAppId, String caServerAppCode, String caServerSecret, String certAppID, CertUser user) {
        ((Activity) context).startActivityForResult(new Intent(context, AppPDFSignProcessActivity2.class)
                .putExtra(fileDataId, dataId)
                .putExtra(fileCertUser, user)
                .putExtra(fileSignSite, signSite)
                .putExtra(AppPDFSignProcessActivity2.filePath, filePath)
                .putExtra(filePdfUploadUrl, pdfUploadUrl)
                .putExtra(fileClientId, clientId)
                .putExtra(fileClientSecret, clientSecret)
                .putExtra(fileCaServerUrl, caServerUrl)
                .putExtra(fileCaServerAppId, caServerAppId)
                .putExtra(fileCaServerAppCode, caServerAppCode)
                .putExtra(fileCaServerSecret, caServerSecret)
                .putExtra(fileCertAppID, certAppID)
                ,EZCASealModule.REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", "resultCode == " + resultCode);
        if (resultCode == 101 && requestCode == 0) {
            String path = data.getStringExtra("path");
            Log.d("拍照返回图片路径:", path);
            try {
                Image image = Image.getInstance(path);
                PdfReader reader = new PdfReader(openPath);
                // PdfReader pages are 1-based, so the current zero-based page is shifted by one.
                int page = pdfView.getCurrentPage() + 1;
                float pageHeight = reader.getPageSize(page).getHeight() - 20f;
                float pageWidth = reader.getPageSize(page).getWidth() - 20f;
                float imgHeight = image.getHeight();
                float imgWidth = image.getWidth();
                float scaleWidth = pageWidth / imgWidth;
                float scaleHeight = pageHeight / imgHeight;
                float absoluteX;
                float absoluteY;
                float width;
                float height;
                // 按比例缩放图片并在页面内居中，四周留 10 的边距
                if (scaleWidth > scaleHeight) {
                    width = imgWidth * scaleHeight;
                    absoluteX = (pageWidth - width) / 2f + 10f;
                    height = imgHeight * scaleHeight;
                    absoluteY = 10f;
                } else {
                    height = imgHeight * scaleWidth;
                    absoluteY = (pageHeight - height) / 2f + 10f;
                    width = imgWidth * scaleWidth;
                    absoluteX = 10f;
                }
                reader.close();
                // The page number is one past the current last page.
                insertPageToPDF(new InsertPageEvent(image, pdfView.getPageCount() + 1, absoluteX, absoluteY, width, height));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onBackPressed(View view) {
        onBackPressed();
    }

    @Override
    public void onDestroy() {
        signView.clear();
        // Stops the two per-screen executors after releasing the signature pad and the page
        // renderer.
        if (!pdfView.isRecycled()) {
            pdfView.recycle();
        }
        signExecutor.shutdown();
        verifyExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Needs at least one signature. Without an upload URL the displayed path is returned at once;
     * otherwise it is uploaded on the static executor and the activity finishes once the upload
     * succeeds.
     */
    public void submitData(View view) {
        if (numberOfSign > 0) {
            if (TextUtils.isEmpty(pdfUploadUrl)) {
                finishWithResult();
            } else {
                myHandler.sendEmptyMessage(3);
                executor.submit(mActivity::startUpload);
            }
        } else {
            showViewMsg(rootView, "该文档还未签名");
        }
    }

    /**
     * Returns the displayed file under the filePath key with EZCASealModule.REQUEST_CODE as the
     * result code.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra(filePath, openPath);
        setResult(EZCASealModule.REQUEST_CODE, intent);
        finish();
    }

    /**
     * Upload callback. It hides the loading view, then either finishes on the UI thread or shows
     * the server message.
     */
    private void onUploaded(SignResult result) {
        myHandler.sendEmptyMessage(4);
        if (result.getCode() == 0) {
            runOnUiThread(this::finishWithResult);
        } else {
            showViewMsg(rootView, result.getMessage());
        }
    }

    /**
     * Names the next copy after the count, so a.pdf with signCounts 2 gives a_S3.pdf. fileName
     * must contain ".pdf", otherwise substring throws. An empty file is written at that path, and
     * if the write fails outPath moves to a "sign" folder directly under external storage.
     */
    private void setOutPath() {
        String outFileName = fileName.substring(0, fileName.indexOf(".pdf")) + "_S" + (signCounts + 1) + ".pdf";
        outPath = OutFileRoot + outFileName;
        File folder = new File(outPath);
        if (!folder.exists() || !folder.isDirectory()) {
            if(!FileUtils.writeStream(outPath, new ByteArrayInputStream(new byte[0]))) {
                Log.w("", "create directory failed");
                outPath = Environment.getExternalStorageDirectory() + File.separator + "sign" + File.separator + outFileName;
            } else {
                Log.i("create directory : %s", OutFileRoot);
            }
        }
    }

    /**
     * Scales both sides by the smaller ratio so the image fits inside the box and keeps its shape.
     * For example, 400 by 200 into 200 by 150 gives ratios 0.5 and 0.75, so s is 0.5 and the
     * result is 200 by 100. The source is recycled when a new bitmap is made, so callers must not
     * use it afterwards.
     */
    public static Bitmap zoomImg(Bitmap bitmap, int newWidth, int newHeight){
        // 获得图片的宽高
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        float s = scaleWidth > scaleHeight ? scaleHeight : scaleWidth;
        matrix.postScale(s, s);
        // 得到新的图片
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        if (bitmap != null && !bitmap.equals(newBitmap) && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return newBitmap;
    }

    private void siteSign(List<Site> siteList, String signPng) {
        signExecutor.submit(() -> signAtSites(signPng, siteList));
    }

    /**
     * Runs on signExecutor. Each site's page, x and y go to the signer unchanged as document
     * coordinates, with a fixed image scale of 0.1. After success it shows the zero-based page of
     * the last site; an empty list leaves that page at 0.
     */
    private void signAtSites(String signPng, List<Site> siteList) {
        myHandler.sendEmptyMessage(3);
        setOutPath();
        String signPath = signPng;
        if (TextUtils.isEmpty(signPng)) {
            signPath = AppPDFSignProcessActivity2.getSignRoot() + (String)null + File.separator + "signed.png";
        }
        int page = 0;
        if (FileUtils.fileExists(new File(signPath))) {
            try {
                PdfReader reader = new PdfReader(openPath);
                Image image = Image.getInstance(FileUtils.readBytes(signPath));
                ArrayList<SignLocation> signLocationList = new ArrayList<>();
                for (Site site : siteList) {
                    page = site.getPageNum() - 1;
                    signLocationList.add(new SignLocation(site.getPageNum(), site.getX(), site.getY()));
                }
                // The output stream is opened only after the image and the sites are ready, so a
                // missing image skips the write entirely.
                FileOutputStream fileOutputStream = new FileOutputStream(new File(outPath));
                SignResult result = PdfSigner.signAtPositions(new CcitSignature(caCert), null, reader, fileOutputStream, image, signCert = caCert.HSOF_ExportUserCert(1).getSignCert(), signLocationList, 0.1f, null);
                showViewMsg(rootView, result != null && result.getCode() == 0 ? "签章成功" : "签章失败");
                if (result != null && result.getCode() == 0) {
                    signCounts ++;
                    if (numberOfSign == 0) {
                        numberOfSign = signCounts;
                    }
                    int finalPage = page;
                    runOnUiThread(() -> showSignedPage(finalPage));
                } else {
                    Log.e("", "签名失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
            Log.e("", "签名失败");
            }
        } else {
            showViewMsg(rootView, "请设置签名图片");
            runOnUiThread(this::cancelSignMode);
        }
        myHandler.sendEmptyMessage(4);
    }

    private void uploadShownFile() {
        // The file shown, as the no-upload path returns; after goBack outPath still names the undone one.
        File file = new File(openPath);
        if (!file.exists() || file.isDirectory()) {
            myHandler.sendEmptyMessage(4);
            runOnUiThread(this::showFileMissing);
            return;
        }
        // The file is sent as a single "file" form part with its name URL-encoded in UTF-8;
        // "signed.pdf" is the fallback name if encoding throws.
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/pdf"), file);
        MultipartBody.Part part;
        try {
            part = MultipartBody.Part.createFormData("file", URLEncoder.encode(file.getName(),"UTF-8"), requestFile);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            part = MultipartBody.Part.createFormData("file", "signed.pdf", requestFile);
        }
        signSeal.upload(part, dataId, this::onUploaded);
    }
    /**
     * Entry point queued on the static executor by submitData.
     */
    private void startUpload() {
        uploadShownFile();
    }
}
