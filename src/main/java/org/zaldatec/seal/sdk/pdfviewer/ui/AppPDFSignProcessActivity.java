/*
 * Runs a PDF signing screen. onCreate reads document and service settings from the launch Intent
 * and initializes a certificate instance. On success it verifies the seal manager, which posts a
 * bus event that downloads the PDF, or reuses a cached copy, and shows it in pdfView. Users sign
 * by long-pressing to drop a seal picture, by drawing in signView, or at preset sites parsed from
 * JSON; each success writes the next numbered copy and reloads it. Work runs on single-thread
 * executors, and the load flag blocks back navigation while work is pending.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableField;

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
import com.orhanobut.hawk.Hawk;
import com.shockwave.pdfium.util.SizeF;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import org.zaldatec.seal.sdk.cert.sign.utils.ToastUtils;
import org.zaldatec.seal.sdk.databinding.ActivityAppPdfSignProcessBinding;
import org.zaldatec.seal.sdk.pdf.sign.structure.CcitSignature;
import com.zaldatec.seal.config.Site;
import org.zaldatec.seal.sdk.pdfviewer.bean.PdfImg;
import org.zaldatec.seal.sdk.pdfviewer.event.InsertPageEvent;
import org.zaldatec.seal.sdk.pdfviewer.event.SignPictureEvent;
import org.zaldatec.seal.sdk.pdfviewer.scroll.DefaultScrollHandle;
import org.zaldatec.seal.sdk.uniplugin.EZCASealModule;

/**
 * binding.setActivity(this) hands this instance to the layout, so bound views can reach the public
 * ObservableField flags and public click methods such as confirmAndSign, goBack and submitData.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class AppPDFSignProcessActivity extends AppCompatActivity {
    // Assigned in onCreate as the output root plus "sign/". setOutPath and goBack build versioned
    // file names under it, so it must be set before any signing or undo.
    public static String OutFileRoot;

    // Intent extra keys: openActivity writes each value under these names and onCreate reads them
    // back. finishWithResult also reuses filePath as the key of the returned path.
    public static final String fileDataId = "fileDataId";
    public static final String filePath = "filePath";
    public static final String fileSignSite = "fileSignSite";
    public static final String fileCertUser = "fileCertUser";
    public static final String filePdfUploadUrl = "filePdfUploadUrl";
    public static final String fileClientId = "fileClientId";
    public static final String fileClientSecret = "fileClientSecret";
    public static final String fileCaServerUrl = "fileCaServerUrl";
    public static final String fileCaServerAppId = "fileCaServerAppId";
    public static final String fileCaServerAppCode = "fileCaServerAppCode";
    public static final String fileCaServerSecret = "fileCaServerSecret";
    public static final String fileCertAppID = "fileCertAppID";
    // Created in onCreate. Every signing path wraps it in a CcitSignature and calls its
    // certificate export to refresh signCert.
    public static EZCACertImpl caCert;

    // Zero-based page index handed to defaultPage, so the first page is shown.
    public static final int DEFAULT_PAGE = 0;
    // Single-thread pool used by submitData for the upload. It is static, so it is shared by every
    // instance of this activity.
    public static ExecutorService executor = Executors.newFixedThreadPool(1);
    public AppPDFSignProcessActivity mActivity;
    public ActivityAppPdfSignProcessBinding binding;
    // Assigned only in onDocumentLoaded, so it names the PDF currently shown and is null until a
    // first load succeeds. Every signing, insertion, verification and upload reads from it.
    public String openPath;
    // Number of versions derived from the original; the next output gets suffix _S(signCounts+1).
    // Signings and image insertions raise it and goBack lowers it.
    public int signCounts;
    // Set to signCounts by the first successful signature while it is 0. Image insertions leave it
    // alone, so an insertion by itself does not let submitData proceed.
    public int numberOfSign;

    public CertUser userInfo;

    //上传签名的pdf地址
    public String pdfUploadUrl;
    // Download URL; downloadFile takes the text after its last '/' as fileName.
    public String url;
    //下载时文件名称
    public String fileName;
    //文档id
    public String dataId;

    // Target of the latest signing or insertion, chosen by setOutPath just before each write.
    public String outPath;

    //当前文档被选中准备被签名的位置
    public String signSite;
    //是否在浏览模式
    public ObservableField<Boolean> load = new ObservableField<>(false);
    //是否在下载模式
    public ObservableField<Boolean> loadDownload = new ObservableField<>(false);
    //签名状态，true表示点击进入了签名，可以操作页面了,false表示未进入签名状态
    public ObservableField<Boolean> signMode = new ObservableField<>(false);
    //最终是否确定签名，如果走了签名接口，此项为true
    public ObservableField<Boolean> signedMode = new ObservableField<>(false);

    public String signCert;

    //印章SDK
    public CertManager signSeal;
    // Passed to the viewer's spacing setting; getPdfImg subtracts spacing times the display
    // density between pages, so both sides must use the same value.
    public int spacing = 10;//pdfView中绘制的pdf页之间的距离,屏幕中左右间的距离

    // Snapshot of the viewer's scroll offset, made positive, taken in placeSealAtTouch or
    // clickHandsSign. getPdfImg adds it to a view point to reach document coordinates.
    public float xOffset;
    public float yOffset;
    // Viewer zoom snapshot taken with the offsets. The signing methods use this field as
    // this.zoom, apart from their local page-fit zoom.
    public float zoom;

    // Set true once the last page has been shown. Nothing in this class sets it back to false,
    // even when another file is loaded.
    public boolean readAll;

    public String clientId;
    public String clientSecret;
    public String caServerUrl;
    public String caServerAppId;
    public String caServerAppCode;
    public String caServerSecret;
    public String certAppID;
    // Signings and image insertions all queue here, one at a time, so setOutPath and the
    // signCounts update of one task finish before the next task starts.
    public ExecutorService signExecutor = Executors.newFixedThreadPool(1);
    // Separate queue for signature verification, so a check does not wait behind signing work.
    // onDestroy shuts down both pools.
    public ExecutorService verifyExecutor = Executors.newFixedThreadPool(1);
    // Filled from the signSite JSON in clickHandsSign; onSignPictureEvent signs at these sites.
    public List<Site> signList = new ArrayList<>();
    // Created on the main thread during construction, so messages run on the main looper. Codes 1
    // and 2 switch the download flag on and off, and codes 3 and 4 switch load.
    public Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {   //处理消息
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadDownload.set(true);
                    break;
                case 2:
                    loadDownload.set(false);
                    break;
                case 3:
                    load.set(true);
                    break;
                case 4:
                    load.set(false);
                    break;
            }
        }
    };

    // Packs every argument into extras under the key constants and starts this screen for a result
    // with EZCASealModule.REQUEST_CODE. The cast requires context to be an Activity.
    public static void openActivity(Context context, String fileDataId, String filePath, String signSite,
                                    String filePdfUploadUrl, String fileClientId, String fileClientSecret,
                                    String fileCaServerUrl, String fileCaServerAppId, String fileCaServerAppCode,
                                    String fileCaServerSecret, String fileCertAppID, CertUser certUser) {
        Intent intent = new Intent(context, AppPDFSignProcessActivity.class)
                .putExtra(AppPDFSignProcessActivity.fileDataId, fileDataId)
                .putExtra(AppPDFSignProcessActivity.fileCertUser, certUser)
                .putExtra(AppPDFSignProcessActivity.fileSignSite, signSite)
                .putExtra(AppPDFSignProcessActivity.filePath, filePath)
                .putExtra(AppPDFSignProcessActivity.filePdfUploadUrl, filePdfUploadUrl)
                .putExtra(AppPDFSignProcessActivity.fileClientId, fileClientId)
                .putExtra(AppPDFSignProcessActivity.fileClientSecret, fileClientSecret)
                .putExtra(AppPDFSignProcessActivity.fileCaServerUrl, fileCaServerUrl)
                .putExtra(AppPDFSignProcessActivity.fileCaServerAppId, fileCaServerAppId)
                .putExtra(AppPDFSignProcessActivity.fileCaServerAppCode, fileCaServerAppCode)
                .putExtra(AppPDFSignProcessActivity.fileCaServerSecret, fileCaServerSecret)
                .putExtra(AppPDFSignProcessActivity.fileCertAppID, fileCertAppID);
        ((Activity) context).startActivityForResult(intent, EZCASealModule.REQUEST_CODE);
    }

    //下载的文件路径
    public static String getFileRoot() {
        // Download cache folder under the sign root; downloadFile reuses a file here that has the
        // same name instead of fetching it again.
        return getSignRoot() + "EZCA_download" + File.separator;
    }

    //签名后文件路径
    public static String getOutFileRoot() {
        // Parent of the signed output; onCreate appends "sign/" to form OutFileRoot.
        return getSignRoot() + "EZCA_upload" + File.separator;
    }

    //签名图片用

    public static String getSignRoot() {
        // External storage root plus a fixed folder. The seal picture sign.png is read directly
        // from here.
        return Environment.getExternalStorageDirectory() + File.separator + "EZCAsign" + File.separator;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //允许网络请求
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Kept so the sign-site dialog in clickHandsSign gets this activity.
        mActivity = this;
        fileName = null;
        Intent intent = getIntent();
        dataId = intent.getStringExtra(fileDataId);
        url = intent.getStringExtra(filePath);

        //文件中标记位的信息
        signSite = intent.getStringExtra(fileSignSite);
        // Must be non-null: CertInitialize below reads its card number, so a launch without this
        // extra fails in onCreate.
        userInfo = intent.getParcelableExtra(fileCertUser);
        //签名后上传的地址
        pdfUploadUrl = intent.getStringExtra(filePdfUploadUrl);
        clientId = intent.getStringExtra(fileClientId);
        clientSecret = intent.getStringExtra(fileClientSecret);
        caServerUrl = intent.getStringExtra(fileCaServerUrl);
        caServerAppId = intent.getStringExtra(fileCaServerAppId);
        caServerAppCode = intent.getStringExtra(fileCaServerAppCode);
        caServerSecret = intent.getStringExtra(fileCaServerSecret);
        certAppID = intent.getStringExtra(fileCertAppID);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_app_pdf_sign_process);
        binding.setActivity(this);
        // Held true until the certificate callback below clears it, which also blocks
        // onBackPressed meanwhile.
        load.set(true);

        EZCACert.unseal(this);
        Hawk.init(this).build();

        // With lifecycleObserverAlwaysActive, the bus observers registered below keep receiving
        // posts while this activity is not in the foreground.
        LiveEventBus
                .config()
                .autoClear(true)
                .lifecycleObserverAlwaysActive(true);
        ConfigProvider.loadAssetConfig(this);
        ConfigProvider.setToken(caServerAppCode);
        ConfigProvider.setUserId(caServerAppId);

        //如果不传入服务器的上传地址，则不上传pdf文件
        if (TextUtils.isEmpty(pdfUploadUrl)) {
            signSeal = new CertManagerImpl(this, false);
        } else {
            signSeal = new CertManagerImpl(this, true, pdfUploadUrl);
        }

        // Must run before any signing, since setOutPath builds output names from this root.
        OutFileRoot = getOutFileRoot() + "sign" + File.separator;

        // Startup chain continues here: a successful seal verify posts "downloadFile",
        // downloadFile or its callback posts the path on "displayFromFile", and that event shows
        // the document. Each observer is tied to this activity's lifecycle.
        LiveEventBus
                .get("downloadFile", String.class)
                .observe(this, this::onDownloadRequested);

        LiveEventBus
                .get("displayFromFile", String.class)
                .observe(this, this::onDisplayRequested);

        // Fires the signing at preset sites once a signature picture is ready.
        LiveEventBus
                .get("SignPictureEvent", SignPictureEvent.class)
                .observe(this, this::onSignPictureEvent);

        binding.signView.requestFocus();
        binding.signView.setLineColor("000000");
        binding.signView.setMaxWidth(5);
        binding.signSiteButton.setVisibility(View.VISIBLE);
        // The posted hide runs on a later main-thread pass, so the seal button starts visible and
        // is hidden after the current work ends.
        binding.signSiteButton.post(this::hideSealView);

        // Initialization result arrives through the callback. On code 0 signCert is filled, and
        // every signing entry point checks that value before signing; only then does seal
        // verification start. A failure shows its message unless it is the user-cancel text, and
        // load is cleared on both branches.
        caCert = new EZCACertImplV2(this);//EZCA SDK初始化，创建证书管理实例对象
        caCert.CertInitialize(this, userInfo.getCardNo(), certAppID, "", "", "", clientId, clientSecret, caServerUrl, "",
                2, userInfo, new CertResultBack() {
                    @Override
                    public void onResult(EZCAResult resultData) {
                        if (resultData.getResultCode() == 0) {
                            signCert = caCert.HSOF_ExportUserCert(1).getSignCert();
                            signSealInitialize();
                        } else {//初始化失败
                            if (!"取消操作".equals(resultData.getResultMsg())) {
                                ToastUtils.showSnackbar(binding.getRoot(), resultData.toString());
                            }
                        }
                        load.set(false);
                    }

                });
    }

    @Override
    public void onDestroy() {
        // Releases the drawing and the viewer, skipping a viewer already recycled.
        // ExecutorService.shutdown lets queued signing or verification tasks finish but refuses
        // new ones.
        binding.signView.clear();
        if (!binding.pdfView.isRecycled()) {
            binding.pdfView.recycle();
        }
        signExecutor.shutdown();
        verifyExecutor.shutdown();
        super.onDestroy();
    }

    public void clearHandwriting() {
        binding.signView.clear();
    }

    public void takePhoto() {
    }

    // Needs at least one signature still in the version history. Without an upload URL it returns
    // the shown file at once; otherwise load stays on until onUploaded clears it.
    public void submitData() {
        if (numberOfSign > 0) {
            if (TextUtils.isEmpty(pdfUploadUrl)) {
                finishWithResult();
            } else {
                load.set(true);
                executor.submit(this::uploadSignedFile);
            }
        } else {
            ToastUtils.showSnackbar(binding.getRoot(), "该文档还未签名");
        }
    }

    /**
     * 签署后上传签名文档
     */
    private void uploadSignedFile() {
        uploadShownFile();
    }

    /**
     * 准备上传用的文件表单
     */
    private void uploadShownFile() {
        // Uploads the file shown, as the no-upload path returns; after goBack outPath still names the undone one.
        File file = new File(openPath);
        // A missing path or a folder clears load and reports on the UI thread, because this runs
        // on the upload executor.
        if (!file.exists() || file.isDirectory()) {
            load.set(false);
            runOnUiThread(this::showFileMissingToast);
            return;
        }

        RequestBody fileBody = RequestBody.create(MediaType.parse("application/pdf"), file);
        MultipartBody.Part filePart;
        // The file name is URL-encoded for the multipart header; for example "a b.pdf" becomes
        // "a+b.pdf". The fixed name is used if the charset is rejected.
        try {
            filePart = MultipartBody.Part.createFormData(
                    "file",
                    URLEncoder.encode(file.getName(), "UTF-8"),
                    fileBody);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            filePart = MultipartBody.Part.createFormData(
                    "file",
                    "signed.pdf",
                    fileBody);
        }
        // Sends the part together with dataId; the seal manager reports back through onUploaded.
        signSeal.upload(filePart, dataId, this::onUploaded);
    }

    // Success returns the shown path to the caller on the UI thread; a failure shows the server
    // message and keeps the screen open.
    private void onUploaded(SignResult result) {
        load.set(false);
        if (result.getCode() == 0) {
            runOnUiThread(this::finishWithResult);
        } else {
            runOnUiThread(() -> ToastUtils.showSnackbar(binding.getRoot(), result.getMessage()));
        }
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra(filePath, openPath);
        // The request code value is reused as the result code, and the path goes back under the
        // filePath key.
        setResult(EZCASealModule.REQUEST_CODE, intent);
        finish();
    }

    private void showFileMissingToast() {
        ToastUtils.showSnackbar(binding.getRoot(), "文件不存在");
    }

    // Leaving sign mode first clears the drawing and recomputes signedMode; it is then forced true
    // because a signature now exists.
    private void showSignedFileAfterSign() {
        stepOutOfSignatureMode();
        displayFromFile(outPath, DEFAULT_PAGE);
        signedMode.set(true);
    }

    // Runs on signExecutor. The view page width over the PDF page width gives the page-fit zoom;
    // for example, 1080 over 595 is about 1.815, so a point at view x 363 maps to 200 PDF units.
    // The viewer pages are zero-based and PdfReader pages one-based, hence the +1.
    private void signWithHandwriting(PdfImg pdfImg) {

        load.set(true);
        SignResult result = null;
        try {
            // Inside the try, so a failure choosing the name leaves result null and ends in the
            // failure message.
            setOutPath();
            PdfReader pdfReader = new PdfReader(openPath);
            int currentPage = binding.pdfView.getCurrentPage();//0开头
            float viewWidth = binding.pdfView.getPageSize(currentPage).getWidth();
            float width = pdfReader.getPageSize(currentPage + 1).getWidth();
            float zoom = viewWidth / width;

            Image image = Image.getInstance(BitmapUtil.toBytes(pdfImg.getBitmap()));
            List<SignLocation> locations = new ArrayList<>();
            locations.add(new SignLocation(
                    (pdfImg.getImgPage() + 1),
                    (pdfImg.getImgX() / zoom),
                    (pdfImg.getImgY() / zoom)
            ));

            FileOutputStream signedPdf = new FileOutputStream(new File(outPath));
            signCert = caCert.HSOF_ExportUserCert(1).getSignCert();

            // The image scale 1/zoom/this.zoom undoes both the page fit and the user zoom; at a
            // page-fit zoom of 1.815 and a user zoom of 2 it is about 0.275.
            result = PdfSigner.signAtPositions(
                    new CcitSignature(caCert),
                    null,
                    pdfReader,
                    signedPdf,
                    image,
                    signCert,
                    locations,
                    (1 / zoom / this.zoom),
                    null
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        load.set(false);
        ToastUtils.showSnackbar(binding.getRoot(), result != null && result.getCode() == 0 ? "手写签名成功" : "手写签名失败");
        if (result != null && result.getCode() == 0) {
            // Only a successful signature advances the version count, and numberOfSign is fixed at
            // the first one.
            signCounts++;
            if (numberOfSign == 0) {
                numberOfSign = signCounts;
            }
            runOnUiThread(this::showSignedFileAfterSign);
        } else {
            Log.e("证书签名失败: ", result != null ? result.getMessage() : "");
        }
    }

    // Stamps the image at absolute PDF coordinates into the next versioned file. It raises
    // signCounts but not numberOfSign and shows the result without leaving sign mode.
    private void insertImagePage(InsertPageEvent event) {
        load.set(true);
        SignResult signResult = null;
        try {
            setOutPath();
            signResult = PdfSigner.stampImage(
                    openPath,
                    event.getImage(),
                    outPath,
                    event.getPage(),
                    event.getAbsoluteX(),
                    event.getAbsoluteY(),
                    event.getWidth(),
                    event.getHeight()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        load.set(false);
        ToastUtils.showSnackbar(binding.getRoot(), signResult != null && signResult.getCode() == 0 ? "图片添加成功" : "图片添加失败");
        if (signResult != null && signResult.getCode() == 0) {
            signCounts++;
            runOnUiThread(this::showOutputFile);
        } else {
            Log.e("", "图片添加失败");
        }
    }

    // Example: fileName "contract.pdf" with signCounts 2 gives "contract_S3.pdf" under
    // OutFileRoot. fileName must contain ".pdf", or substring receives -1 and throws.
    private void setOutPath() {
        String renamed = fileName.substring(0, fileName.indexOf(".pdf")) + "_S" + (signCounts + 1) + ".pdf";
        outPath = OutFileRoot + renamed;
        File outFile = new File(outPath);
        // The test passes unless outPath is an existing folder, so writeStream also runs for a
        // file that already exists. If it fails, the same name is placed under a "sign" folder at
        // the storage root.
        if (!outFile.exists() || !outFile.isDirectory()) {
            if (!FileUtils.writeStream(outPath, new ByteArrayInputStream(new byte[0]))) {
                Log.w("", "create directory failed");
                outPath = Environment.getExternalStorageDirectory() + File.separator + "sign" + File.separator + renamed;
            } else {
                Log.i("create directory : %s", OutFileRoot);
            }
        }
    }

    //显示最终签名后的文件
    private void showOutputFile() {
        displayFromFile(outPath, DEFAULT_PAGE);
    }

    private void hideSealView() {
        binding.signSiteButton.setVisibility(View.GONE);
    }

    // Centres the seal button on the touch point and clamps it inside pdfView. Example: a
    // 200x100 button touched at (50,40) gives -50 and -10, which clamp to (0,0).
    private void setSignSite(float x, float y) {
        float left = x - (binding.signSiteButton.getWidth() / 2f);
        float top = y - (binding.signSiteButton.getHeight() / 2f);
        left = left > 0 ? left : 0;
        top = top > 0 ? top : 0;

        // The max bounds stop the button at the right and bottom edges; with pdfView 1080 wide and
        // a 200-wide button, left is capped at 880.
        float maxX = binding.pdfView.getWidth() - binding.signSiteButton.getWidth();
        float maxY = binding.pdfView.getHeight() - binding.signSiteButton.getHeight();
        binding.signSiteButton.setTranslationX(Math.min(left, maxX));
        binding.signSiteButton.setTranslationY(Math.min(top, maxY));
    }

    // Runs on signExecutor after fingerSign. sign.png is scaled to fit the seal button and
    // anchored at the button's bottom-left corner, which getPdfImg expects. The conversion to PDF
    // units then matches signWithHandwriting.
    private void signAtPlacedPicture() {
        load.set(true);
        setOutPath();

        // BitmapFactory.decodeFile returns null for a missing or undecodable file, which leads to
        // the prompt branch below.
        Bitmap bitmap = BitmapFactory.decodeFile(getSignRoot() + "sign.png");
        Bitmap sealBitmap = zoomImg(bitmap, binding.signSiteButton.getWidth(), binding.signSiteButton.getHeight());
        SignResult result = null;
        if (sealBitmap != null) {
            try {
                // Translation Y plus the height gives the button's bottom edge in view
                // coordinates.
                PdfImg pdfImg = getPdfImg(sealBitmap, binding.signSiteButton.getTranslationX(), binding.signSiteButton.getTranslationY() + binding.signSiteButton.getHeight());
                PdfReader pdfReader = new PdfReader(openPath);
                int currentPage = binding.pdfView.getCurrentPage();//0开头
                float viewWidth = binding.pdfView.getPageSize(currentPage).getWidth();
                float width = pdfReader.getPageSize(currentPage + 1).getWidth();
                float zoom = viewWidth / width;

                Image image = Image.getInstance(BitmapUtil.toBytes(pdfImg.getBitmap()));
                List<SignLocation> locations = new ArrayList<>();
                locations.add(new SignLocation(
                        (pdfImg.getImgPage() + 1),
                        (pdfImg.getImgX() / zoom),
                        (pdfImg.getImgY() / zoom)
                ));

                FileOutputStream signedPdf = new FileOutputStream(new File(outPath));
                signCert = caCert.HSOF_ExportUserCert(1).getSignCert();

                result = PdfSigner.signAtPositions(
                        new CcitSignature(caCert),
                        null,
                        pdfReader,
                        signedPdf,
                        image,
                        signCert,
                        locations,
                        (1 / zoom / this.zoom),
                        null
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            ToastUtils.showSnackbar(binding.getRoot(), result != null && result.getCode() == 0 ? "签章成功" : "签章失败");
            if (result != null && result.getCode() == 0) {
                signCounts++;
                if (numberOfSign == 0) {
                    numberOfSign = signCounts;
                }
                runOnUiThread(this::showSignedDocument);
            } else {
                Log.e("", "签名失败");
            }
        } else {
            ToastUtils.showSnackbar(binding.getRoot(), "请设置签名图片");
            runOnUiThread(this::resetSealView);
        }
        // Cleared on every path, including the missing-picture branch.
        load.set(false);
    }

    private void resetSealView() {
        binding.signSiteButton.setVisibility(View.GONE);
        stepOutOfSignatureMode();
    }

    // signedMode reflects whether a counted signature is still in the history after leaving the
    // drawing state.
    public void stepOutOfSignatureMode() {
        binding.signView.clear();
        signMode.set(false);
        signedMode.set(numberOfSign > 0);
    }

    //显示最终签名后的文件
    private void showSignedDocument() {
        binding.signSiteButton.setVisibility(View.GONE);
        stepOutOfSignatureMode();//退出签名态
        displayFromFile(outPath, DEFAULT_PAGE);
        signedMode.set(true);
    }

    // Turns a view point into page index and PDF-style coordinates: the offset snapshot is added
    // and the sum divided by zoom. It then walks pages, subtracting each page height plus spacing
    // times density. Example: zoom 1, density 2, pages 1500 high, y 2500: 2500-1500-20 = 980 lies
    // in page 1, flipped to 1500-980 = 520 from the bottom.
    private PdfImg getPdfImg(Bitmap bitmap, float x, float y) {
        if (bitmap == null) {
            return null;
        }
        x += xOffset;
        y += yOffset;
        x /= zoom;
        y /= zoom;
        float width = bitmap.getWidth() / zoom;
        float height = bitmap.getHeight() / zoom;
        int i, pageCount = binding.pdfView.getPageCount();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float pageWidth = dm.widthPixels;
        for (i = 0; i < pageCount; i++) {//计算锚在了哪一页
            SizeF sizeF = binding.pdfView.getPageSize(i);
            if (y > sizeF.getHeight()) {
                y -= sizeF.getHeight();
                y -= spacing * dm.density;
            } else {
                // PDF y grows upward from the page bottom, so the distance from the top is
                // flipped.
                y = sizeF.getHeight() - y;
                //计算页面宽度与屏幕宽度之差
                float deltaWidth = sizeF.getWidth() - pageWidth;
                // Page and screen of equal width give a zero shift.
                x += deltaWidth / 2;
                break;
            }
        }
        // A point below every page falls back to page 0, with y left as the unflipped remainder.
        if (i >= pageCount) {
            i = 0;
        }
        return new PdfImg(bitmap, i, width, height, x, y);
    }

    private void hideSealAndLeaveSignMode() {
        binding.signSiteButton.setVisibility(View.GONE);
        stepOutOfSignatureMode();
    }

    private void showFile(String documentPath) {
        displayFromFile(documentPath, DEFAULT_PAGE);
    }

    /**
     * 收到签名图片事件后按标记位置签署
     *
     * @param event 签名图片事件
     */
    private void onSignPictureEvent(SignPictureEvent event) {
        // The event payload is not read; signing uses the signList parsed in clickHandsSign and
        // the fixed sign.png.
        siteSign(signList, getSignRoot() + "sign.png");
    }

    private void siteSign(List<Site> sites, final String signPath) {
        signExecutor.submit(() -> signAtSitesWithPicture(signPath, sites));
    }

    /**
     * 按照位置签署
     *
     * @param signatureImagePath
     */
    private void signAtSitesWithPicture(String signatureImagePath, List sites) {
        load.set(true);
        setOutPath();
        if (TextUtils.isEmpty(signatureImagePath)) {
            signatureImagePath = getSignRoot() + (String) null + File.separator + "signed.png";
        }
        //签名图片文件
        File imageFile = new File(signatureImagePath);
        // setOutPath has run but signCounts is unchanged, so the next try reuses the same output
        // name.
        if (!FileUtils.fileExists(imageFile)) {
            ToastUtils.showSnackbar(binding.getRoot(), "请设置签名图片");
            runOnUiThread(this::hideSealAndLeaveSignMode);
        } else {
            // 签名图片
            try {
                PdfReader pdfReader = new PdfReader(openPath);
                Image image = Image.getInstance(FileUtils.readBytes(signatureImagePath));

                List<SignLocation> locations = new ArrayList<>();
                int pageIndex = 0;
                // Site page numbers start at 1. pageIndex ends as the last site's page, zero-based,
                // and the document reopens there.
                for (Iterator it = sites.iterator(); it.hasNext(); ) {
                    Site site = (Site) it.next();
                    pageIndex = site.getPageNum() - 1;
                    locations.add(new SignLocation(site.getPageNum(), site.getX(), site.getY()));
                }

                FileOutputStream signedPdf = new FileOutputStream(new File(outPath));
                signCert = caCert.HSOF_ExportUserCert(1).getSignCert();

                SignResult result = PdfSigner.signAtPositions(
                        new CcitSignature(caCert),
                        null,
                        pdfReader,
                        signedPdf,
                        image,
                        signCert,
                        locations,
                        0.1f,
                        null
                );
                ToastUtils.showSnackbar(binding.getRoot(), result != null && result.getCode() == 0 ? "签章成功" : "签章失败");
                if (result != null && result.getCode() == 0) {
                    signCounts++;
                    if (numberOfSign == 0) {
                        numberOfSign = signCounts;
                    }
                    int finalPageIndex = pageIndex;
                    runOnUiThread(() -> showSignedPage(finalPageIndex));
                } else {
                    Log.e("", "签名失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("", "签名失败");
            }
        }
        load.set(false);
    }

    // Reopens the new version at the page of the last signed site, not at page 0.
    private void showSignedPage(int page) {
        binding.signSiteButton.setVisibility(View.GONE);
        stepOutOfSignatureMode();
        displayFromFile(outPath, page);
        signedMode.set(true);
    }

    /**
     * event 收到下载事件后开始下载文件
     *
     * @param event
     */
    private void onDownloadRequested(String event) {
        // Code 1 turns on the download flag through myHandler before the download starts.
        Message message = new Message();
        message.what = 1;
        myHandler.sendMessage(message);
        downloadFile();
    }

    /**
     * event 下载文件完成显示文件
     *
     * @param pdfPath
     */
    private void onDisplayRequested(String pdfPath) {
        runOnUiThread(() -> showFile(pdfPath));
    }

    private void downloadFile() {
        // Example: ".../docs/a.pdf" yields "a.pdf". A URL without '/' leaves fileName at its
        // previous value, which is null on the first run.
        int index = url.lastIndexOf('/');
        if (index != -1) {
            fileName = url.substring(index + 1);
        }
        File file = new File(getFileRoot() + fileName);
        // A cached copy is shown at once; only an absent file is downloaded, with the name
        // reported back to onDownloadResult.
        if (!FileUtils.fileExists(file)) {
            try {
                signSeal.download(url, getFileRoot(), fileName -> onDownloadResult(fileName));
            } catch (Exception e) {
                Log.e("文件下载失败", String.valueOf(e.getMessage()));
                Message message = new Message();
                message.what = 2;
                myHandler.sendMessage(message);
                runOnUiThread(() -> showDownloadFailedToast());
            }

        } else {
            Message message = new Message();
            message.what = 2;
            myHandler.sendMessage(message);
            runOnUiThread(() -> displayDownloadedFile(file));
        }
    }

    private void showDownloadFailedToast() {
        ToastUtils.showSnackbar(binding.getRoot(), "文件下载失败");
    }

    // An empty name means the download failed. Otherwise the reported name replaces fileName,
    // since it may differ from the URL text, and the full path is posted for display.
    private void onDownloadResult(String downloadedName) {
        if (TextUtils.isEmpty(downloadedName)) {
            Log.e("", "文件下载失败");
            runOnUiThread(this::showDownloadError);
        } else {
            fileName = downloadedName;
            LiveEventBus
                    .get("displayFromFile", String.class)
                    .post(AppPDFSignProcessActivity.getFileRoot() + fileName);
        }
        // Code 2 clears the download flag on both branches.
        Message message = new Message();
        message.what = 2;
        myHandler.sendMessage(message);
    }

    private void displayDownloadedFile(File file) {
        displayFromFile(file.getPath(), DEFAULT_PAGE);
    }

    //显示下载文件错误的提示
    private void showDownloadError() {
        ToastUtils.showSnackbar(binding.getRoot(), "文件下载失败");
    }

    private void signSealInitialize() {
        signSeal.verify(this::onSignSealInitResult);
    }

    /**
     * 签章SDK初始化结果，成功后开始下载文件
     */
    private void onSignSealInitResult(SignResult result) {
        Log.i("初始化签章SDK结果：%s", result.getMessage());
        // Success continues the startup chain by asking for the download; a failure clears the
        // download flag and shows the reason.
        if (result.getCode() == 0) {
            LiveEventBus
                    .get("downloadFile", String.class)
                    .post("downloadFile");
        } else {
            Message message = new Message();
            message.what = 2;
            myHandler.sendMessage(message);
            runOnUiThread(() -> ToastUtils.showSnackbar(binding.getRoot(), result.getMessage()));
        }
    }

    /**
     * @param path 文件的加载路径
     */
    private void displayFromFile(String path, int page) {
        if (path == null || path.trim().length() == 0) {
            return;
        }
        Log.i("open pdf ===> %s", path);
        float realYOffset = binding.pdfView.getCurrentYOffset() / binding.pdfView.getZoom();
        File file = new File(path);
        // A missing file closes this screen instead of showing an error.
        if (!file.exists() || !file.isFile()) {
            Log.e("", "未找到PDF文档");
            finish();
            return;
        }
        // Long press places a seal, page changes track reading progress, and a finished load
        // records the path in openPath.
        load.set(true);
        binding.pdfView.fromFile(file)
                .defaultPage(page)
                .scrollHandle(new DefaultScrollHandle(this))
                .enableAnnotationRendering(true)
                .swipeHorizontal(false)
                .enableAntialiasing(true)
                .spacing(spacing)//设置pdf页面间的距离
                .onLongPress(this::placeSealAtTouch)
                .onPageChange((current, total) -> updateReadProgress(current, total))
                .onRender((pageCount) -> {
                })
                .onLoad(pageCount -> onDocumentLoaded(path, realYOffset, pageCount))
                .onPageError(this::onPageError)
                .onError(t -> onDocumentLoadError(file, t))
                .load();
    }

    // openPath changes only here, so a failed load keeps signing on the previously shown file.
    private void onDocumentLoaded(String path, float realYOffset, int pageCount) {
        openPath = path;
        binding.pdfView.getScrollHandle().hideDelayed();
        // A nonzero saved offset is reapplied and pages reloaded at that place; zero leaves the
        // default page.
        if (realYOffset != 0) {
            binding.pdfView.moveTo(0, realYOffset);//保持缩放时竖直滚动距离
            binding.pdfView.loadPages();
        }
        load.set(false);
    }

    private void onDocumentLoadError(File file, Throwable t) {
        Log.e("load error ===> %s", t.toString());
        // The file is deleted, so the next download request fetches it again instead of reusing
        // the damaged copy.
        FileUtils.deleteFile(file.getPath());
        ToastUtils.showSnackbar(binding.getRoot(), "文档已损坏请重新打开");
        load.set(false);
    }

    // Signs the current drawing using the zoom and offsets captured in clickHandsSign.
    public void confirmAndSign() {
        //验证签名证书
        if (TextUtils.isEmpty(signCert)) {
            ToastUtils.showSnackbar(binding.getRoot(), "请先下载证书");
            return;
        }
        Rect bitmapRect = binding.signView.getBitmapRect();//相对于sign_view view的画布 点 ,0,0是画布左上角
        // getPdfImg returns null only for a null bitmap, which is taken to mean nothing was drawn.
        PdfImg pdfImg = getPdfImg(binding.signView.getBitmap(), bitmapRect.left, bitmapRect.bottom);//这里需要屏幕左下角的点
        if (pdfImg == null) {
            ToastUtils.showSnackbar(binding.getRoot(), "您还没有签名");
            return;
        }
        signExecutor.submit(() -> signWithHandwriting(pdfImg));
    }

    // Viewer offsets are negative when scrolled, so they are negated before getPdfImg adds them.
    // The seal button is positioned even without a certificate, but signing needs one.
    private void placeSealAtTouch(MotionEvent event) {
        if (!readAll) {
            ToastUtils.showSnackbar(binding.getRoot(), "请完整阅读文档后操作");
        } else {
            zoom = binding.pdfView.getZoom();//滑动前的pdf缩放比例
            xOffset = binding.pdfView.getCurrentXOffset() * -1;//滑动前的pdf X 偏移量 为负数
            yOffset = binding.pdfView.getCurrentYOffset() * -1;//滑动前的pdf Y 偏移量 为负数
            setSignSite(event.getX(), event.getY());
            if (TextUtils.isEmpty(signCert)) {
                ToastUtils.showSnackbar(binding.getRoot(), "请先下载证书");
            } else {
                fingerSign();
            }
        }
    }

    // The button must already be placed, because signAtPlacedPicture reads its translation and
    // size.
    private void fingerSign() {
        binding.signSiteButton.setVisibility(View.VISIBLE);
        signExecutor.submit(this::signAtPlacedPicture);
    }

    // page is zero-based; with 5 pages, reaching page 4 marks the document as read.
    private void updateReadProgress(int page, int pageCount) {
        if (page + 1 == pageCount) {
            readAll = true;
        }
    }

    // Clears only the load flag; a failed page does not close the screen.
    private void onPageError(int page, Throwable t) {
        load.set(false);
    }

    // Queued on signExecutor with the signings, so the versioned outputs stay in order.
    public void insertPageToPDF(InsertPageEvent event) {
        signExecutor.submit(() -> insertImagePage(event));
    }

    /**
     * 添加图片页，照片处理
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", "resultCode == " + resultCode);
        if (resultCode == 101 && requestCode == 0) {
            String path = data.getStringExtra("path");//拍照或相册选择的图片路径
            Log.d("拍照返回图片路径:", path);
            try {
                Image image = Image.getInstance(path);
                //获取当前页的大小与image的比
                PdfReader pdfReader = new PdfReader(openPath);
                int currentPageNo = binding.pdfView.getCurrentPage() + 1;
                //给图片在pdf页面中的上下左右留10的边距
                float rectHeight = pdfReader.getPageSize(currentPageNo).getHeight() - 20;
                float rectWidth = pdfReader.getPageSize(currentPageNo).getWidth() - 20;
                float imageHeight = image.getHeight();
                float imageWidth = image.getWidth();
                float img2widthRatio = rectWidth / imageWidth;
                float img2heightRatio = rectHeight / imageHeight;

                //图片在pdf中的 模式是 left_bottom
                float imgX = 10;
                float imgY = 10;
                float imgWidth = imageWidth;
                float imgHeight = imageHeight;

                //适合高度
                if (img2widthRatio > img2heightRatio) {
                    imgHeight = imageHeight * img2heightRatio;
                    imgWidth = imageWidth * img2heightRatio;
                    imgX = ((rectWidth - imgWidth) / 2) + 10;
                    imgY = 10;
                } else {  //适合宽度
                    imgHeight = imageHeight * img2widthRatio;
                    imgWidth = imageWidth * img2widthRatio;
                    imgX = 10;
                    imgY = ((rectHeight - imgHeight) / 2) + 10;
                }
                pdfReader.close();
                // The page number passed is one past the current page count.
                insertPageToPDF(new InsertPageEvent(image, binding.pdfView.getPageCount() + 1,
                        imgX, imgY, imgWidth, imgHeight
                ));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 验签
     */
    public void verifySign() {
        verifyExecutor.submit(this::verifyFingerprints);

    }

    /**
     * 获取所有指纹
     */
    private void verifyFingerprints() {
        load.set(true);
        try {
            SignResult verifyResult = PdfSigner.verifySignatures(new PdfReader(openPath));
            ToastUtils.showSnackbar(binding.getRoot(), verifyResult.getMessage());
            if (verifyResult.getCode() == 0) {
                List<String> fingerList = new ArrayList<>();
                boolean hasFinger = false;
                Map<String, String> extras = verifyResult.getExtras();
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
                    load.set(false);
                } else {
                    load.set(false);
                }
            } else {
                load.set(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            load.set(false);
        }
    }

    // Scales uniformly by the smaller of the two ratios, so the result fits the box and keeps its
    // aspect; 400x200 into 200x200 uses 0.5 and gives 200x100. A source different from the result
    // is recycled, so callers must not use bm afterwards.
    public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
        if (bm == null) {
            return null;
        }
        // 获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        if (scaleWidth > scaleHeight) {
            scaleWidth = scaleHeight;
        }
        matrix.postScale(scaleWidth, scaleWidth);
        // 得到新的图片
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        if (bm != null && !bm.equals(newbm)) {
            if (!bm.isRecycled()) {
                bm.recycle();
            }
        }
        return newbm;
    }

    @Override
    public void onBackPressed() {
        //加载过程不退出页面
        if (!load.get()) {
            super.onBackPressed();
        }
    }

    // Undoes one version. Example: with signCounts 3 it shows name_S2.pdf and leaves signCounts 2;
    // from 1 it returns to the downloaded original. The next setOutPath reuses the name of the
    // undone version.
    public void goBack() {
        stepOutOfSignatureMode();
        // Undoing the version that held the first signature clears numberOfSign, which disables
        // submitData.
        if (numberOfSign == signCounts) {
            numberOfSign = 0;
        }
        // Recomputed after that reset, since stepOutOfSignatureMode used the earlier value.
        signedMode.set(numberOfSign > 0);
        if (signCounts > 1) {
            String previous = OutFileRoot + fileName.substring(0, fileName.indexOf(".pdf")) + "_S" + --signCounts + ".pdf";
            displayFromFile(previous, DEFAULT_PAGE);
            ToastUtils.showSnackbar(binding.getRoot(), "回退签名成功");
        } else if (signCounts == 1) {
            displayFromFile(getFileRoot() + fileName, DEFAULT_PAGE);
            signCounts--;
            ToastUtils.showSnackbar(binding.getRoot(), "已回退到初始文档");
        } else {
            ToastUtils.showSnackbar(binding.getRoot(), "已经是初始文档");
        }
    }

    // Only guides the user; the actual signing starts from a long press in placeSealAtTouch.
    public void clickFingerSign() {
        //验证签名证书
        if (TextUtils.isEmpty(signCert)) {
            ToastUtils.showSnackbar(binding.getRoot(), "请先下载证书");
        } else {
            if (!readAll) {
                ToastUtils.showSnackbar(binding.getRoot(), "请完整阅读文档后操作");
            } else {
                ToastUtils.showSnackbar(binding.getRoot(), "请长按文档需要按压指纹的地方");
            }
        }
    }

    // With no signSite text, or a JSON array that parses to no sites, it snapshots zoom and
    // offsets and opens the drawing state, and confirmAndSign later signs with that snapshot.
    // Otherwise the parsed sites become signList and a dialog is shown; onSignPictureEvent later
    // signs at them.
    public void clickHandsSign() {
        //验证签名证书
        if (TextUtils.isEmpty(signCert)) {
            ToastUtils.showSnackbar(binding.getRoot(), "请先下载证书");
        } else {
            if (!readAll) {
                ToastUtils.showSnackbar(binding.getRoot(), "请完整阅读文档后操作");
            } else {
                if (TextUtils.isEmpty(signSite)) {
                    //签署位置
                    zoom = binding.pdfView.getZoom();//滑动前的pdf缩放比例
                    xOffset = binding.pdfView.getCurrentXOffset() * -1;//滑动前的pdf X 偏移量 为负数
                    yOffset = binding.pdfView.getCurrentYOffset() * -1;//滑动前的pdf Y 偏移量 为负数
                    //展示手写签名板 直接签名
                    signMode.set(true);
                    signedMode.set(true);
                    binding.pdfView.getScrollHandle().hide();
                    ToastUtils.showSnackbar(binding.getRoot(), "请用手写笔在文档需要签名的地方签名");
                } else {
                    Gson gson = new Gson();
                    // TypeToken keeps the List<Site> element type that Gson needs to build Site
                    // objects.
                    signList = gson.fromJson(signSite, new TypeToken<List<Site>>() {
                    }.getType());
                    Log.i("signList", signList.toString());
                    if (signList.size() > 0) {
                        new SignListDialog(mActivity).show();
                    } else {
                        //签署位置
                        zoom = binding.pdfView.getZoom();//滑动前的pdf缩放比例
                        xOffset = binding.pdfView.getCurrentXOffset() * -1;//滑动前的pdf X 偏移量 为负数
                        yOffset = binding.pdfView.getCurrentYOffset() * -1;//滑动前的pdf Y 偏移量 为负数
                        //展示手写签名板 直接签名
                        signMode.set(true);
                        signedMode.set(true);
                        binding.pdfView.getScrollHandle().hide();
                        ToastUtils.showSnackbar(binding.getRoot(), "请用手写笔在文档需要签名的地方签名");
                    }
                }
            }
        }
    }
}
