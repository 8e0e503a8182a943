/*
 * Signs PDFs with seal images, stamps an image onto a newly inserted page, and verifies existing
 * signatures. signAtPositions turns plain locations into match items and hands them to
 * signAtPlacements, which builds one image stamp per placement, adds them all to a seal signer and
 * then signs once. verifySignatures checks each signature field in turn, then gathers seal
 * information strings through listSealInfo into the result extras. The static block registers the
 * cryptographic providers before any method runs. The signing and verifying methods close the
 * output stream and the signer or reader in finally blocks, so callers must not reuse them.
 */
package app.cert;

import android.os.Environment;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.TSAClient;
import com.pdf.enmu.PoistionEnum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Security;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

import app.file.util.CertificateUtil;
import app.search.model.MatchItem;
import app.seal.ImageStamp;
import app.seal.SealSigner;
import app.seal.SmAlgorithms;

public class PdfSigner {

    static {
        // Removing first makes sure a fresh Bouncy Castle instance is installed, because adding
        // under a name already present is ignored; the extra algorithms are registered after that.
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        Security.addProvider(new BouncyCastleProvider());
        SmAlgorithms.register();
    }

    /**
     * Signs the document once, with a seal image at every placement in sealPos. Returns code 101
     * when there are no placements and 102 on any failure. Otherwise the code stays at its default
     * of 0, and the signed bytes are attached when the output is an in-memory stream.
     */
    public static SignResult signAtPlacements(ExternalSignature signature, TSAClient tsaClient, PdfReader reader, OutputStream outputStream, Image img,
                                              String signCert, List<MatchItem> sealPos, float fingerWidth, float fingerHeight, float scale, Map<String, String> extras) throws Exception {
        SignResult result = new SignResult();
        if (sealPos == null || sealPos.size() == 0) {
            result.setMessage("PDF签章位置没有找到");
            result.setCode(101);
            return result;
        }
        result.setNote(signCert);
        SealSigner signer = null;
        try {
            String signCachePath = Environment.getExternalStorageDirectory() + File.separator + "EZCAsign" + File.separator + "EZCA_upload" + File.separator + "sign" + File.separator;
            signer = SealSigner.createSigner(reader, outputStream, new File(signCachePath), true);
            // The chain holds only the certificate decoded from signCert; no intermediate
            // certificates are added.
            Certificate[] chain = new Certificate[1];
            chain[0] = CertificateUtil.decodeCertificate(signCert);
            signer.setSignature(signature);
            signer.setCertificates(chain);
            signer.setTsaClient(tsaClient);
            for (MatchItem m : sealPos) {
                int pageNum = m.getPageNum();
                // Example with posX 100, posY 200, fingerWidth 10, fingerHeight 0, an 80 by 40
                // image and scale 0.5: left 100, bottom 200, right 140, top 220.
                float fingerLeft = m.getPosX() + fingerWidth - 10;
                float fingerBottom = m.getPosY() + fingerHeight;
                float fingerRight = fingerLeft + img.getWidth() * scale;
                float fingerTop = fingerBottom + img.getHeight() * scale;
                // The 2-point margin widens that box to run from 98,198 to 142,222, so the stamp
                // is 44 by 24 with centre (120, 210), the centre coordinates ImageStamp receives.
                Rectangle rectangle = new Rectangle(fingerLeft - 2, fingerBottom - 2, fingerRight + 2, fingerTop + 2);
                ImageStamp imgStamp = new ImageStamp(Base64.toBase64String(img.getOriginalData()), rectangle.getWidth(),
                        rectangle.getHeight(),
                        (rectangle.getLeft() + (rectangle.getWidth() / 2)),
                        (rectangle.getBottom() + (rectangle.getHeight() / 2)),
                        pageNum);
                if (extras != null) {
                    // The key joins the page number and the X and Y rounded to whole numbers with
                    // hyphens after a fixed prefix. For example, page 2, x 100.4, y 199.6 gives
                    // the suffix 2-100-200; a missing key sets null text.
                    String signInfo = extras.get("ezca-finger-" + m.getPageNum() +
                            "-" + Math.round(m.getPosX()) +
                            "-" + Math.round(m.getPosY()));
                    imgStamp.setText(signInfo);
                }
                imgStamp.setPosition(PoistionEnum.XY);
                signer.addSeal(imgStamp);
            }
            // signDocument is called once, only after every placement has its stamp added.
            signer.signDocument();
            result.setMessage("PDF签章成功");
            // The bytes are read here, before the finally block closes the stream; other stream
            // types leave the result without data.
            if (outputStream instanceof ByteArrayOutputStream) {
                byte[] bytes = ((ByteArrayOutputStream) outputStream).toByteArray();
                result.setData(bytes);
            }
            signer.close();
        } catch (Exception e) {
            e.printStackTrace();
            result.setMessage("PDF签章失败");
            result.setCode(102);
            return result;
        } finally {
            // Runs on success and failure alike: the signer is closed when it was created,
            // otherwise the reader is closed directly, and the output stream is always closed.
            if (signer != null) {
                signer.close();
            } else {
                reader.close();
            }
            outputStream.close();
        }
        return result;
    }

    public static SignResult signAtPositions(ExternalSignature signature, TSAClient tsaClient, PdfReader reader, OutputStream outputStream,
                                             Image img, String signCert, List<SignLocation> locations, float scale, Map<String, String> extras) throws Exception {
        // Passing fingerWidth 10 and fingerHeight 0 cancels the built-in -10 offset, so each stamp
        // box (before its margin) starts exactly at the given X and Y.
        List<MatchItem> posList = new ArrayList<>();
        for (SignLocation loc : locations) {
            posList.add(new MatchItem(loc.getPage(), loc.getX(), loc.getY()));
        }
        return signAtPlacements(signature, tsaClient, reader, outputStream, img, signCert, posList, 10, 0, scale, extras);
    }

    //在新插入的页面上添加图片
    public static SignResult stampImage(String srcFile, Image image, String destFile, int page, float posX, float posY, float width, float height) throws Exception {
        // Inserts a blank page sized like page 1 at position page and draws the image there at
        // (posX, posY), scaled to fit width by height with its aspect ratio kept. Returns code 300
        // on error, otherwise the default code 0.
        SignResult result = new SignResult();
        File out = new File(destFile);
        PdfStamper stamp = null;
        PdfReader reader = null;
        FileOutputStream os = null;
        try {
            reader = new PdfReader(srcFile);
            os = new FileOutputStream(out);
            stamp = new PdfStamper(reader, os);
            // Inserting before fetching the over content makes page refer to the new blank page;
            // the page that held that number and all later pages move up by one.
            stamp.insertPage(page, reader.getPageSize(1));
            image.scaleToFit(width, height);
            image.setAbsolutePosition(posX, posY);
            PdfContentByte over = stamp.getOverContent(page);
            PdfGState state = new PdfGState();
            // Multiply blending lets white areas of the image show what lies beneath instead of
            // covering it.
            state.setBlendMode(PdfGState.BM_MULTIPLY);
            over.setGState(state);
            over.addImage(image);
            result.setMessage("图片添加成功");
        } catch (Exception e) {
            e.printStackTrace();
            result.setCode(300);
            result.setMessage("图片添加失败");
        } finally {
            // Closing the stamper writes the output file; the stream is closed directly only when
            // the stamper was never created.
            if (stamp != null) {
                stamp.close();
            } else if (os != null) {
                os.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
        return result;
    }

    /**
     * Collects the BaseInfo stream text, decoded as UTF-8, from seal annotations on every page in
     * page order, walking each page's annotations from last to first. An annotation counts when
     * its title contains the seal marker and is not exactly 14 characters long. It also counts
     * when it has no title and its subtype name contains the seal-adding marker. Annotations
     * without an Info dictionary are skipped.
     */
    public static ArrayList<String> listSealInfo(PdfReader reader) throws Exception {
        ArrayList<String> res = new ArrayList<>();
        int pages = reader.getNumberOfPages();
        for (int i = 1; i <= pages; i++) {
            PdfDictionary pageDic = reader.getPageN(i);
            PdfArray annots = pageDic.getAsArray(PdfName.ANNOTS);
            if (annots != null) {
                int size = annots.size();
                for (int j = size - 1; j >= 0; j--) {
                    PdfDictionary annot = annots.getAsDict(j);
                    PdfString title = annot.getAsString(PdfName.T);
                    if (title != null) {
                        if (title.toString().contains("EzSeal")) {
                            if (title.toString().length() != 14) {
                                PdfDictionary info = annot.getAsDict(PdfName.INFO);
                                if (info == null) {
                                    continue;
                                }
                                PRStream baseinfo = (PRStream) info.getAsStream(new PdfName("BaseInfo"));
                                byte[] infoByte = PdfReader.getStreamBytes(baseinfo);
                                String infoString = new String(infoByte, "utf-8");
                                res.add(infoString);
                            }
                        }
                    } else {
                        PdfObject object = annot.getAsName(PdfName.SUBTYPE);
                        if (object != null && object.toString().contains("EzSeal:AddSeal")) {
                            PdfDictionary info = annot.getAsDict(PdfName.INFO);
                            if (info == null) {
                                continue;
                            }
                            PRStream baseinfo = (PRStream) info.getAsStream(new PdfName("BaseInfo"));
                            byte[] infoByte = PdfReader.getStreamBytes(baseinfo);
                            String infoString = new String(infoByte, "utf-8");
                            res.add(infoString);

                        }
                    }
                }
            }
        }
        return res;
    }

    // 验证签名
    public static SignResult verifySignatures(PdfReader reader) {
        // Checks each signature field in order and stops at the first failure. Returns 202 with no
        // signatures, and 204 when a signature fails or a later change breaks a no-changes
        // certification. Returns 205 when a timestamp imprint fails or any exception occurs.
        String msg = "";
        PdfPKCS7 pkcs7 = null;
        SignResult result = new SignResult();
        // This has no effect when the static block has already installed the provider.
        Security.addProvider(new BouncyCastleProvider());
        AcroFields fields = reader.getAcroFields();
        ArrayList<String> names = fields.getSignatureNames();
        if (names == null || names.size() == 0) {
            result.setCode(202);
            result.setMessage("该文档还未签名");
            return result;
        }
        int totalRevisions = names.size();
        try {
            for (String name : names) {
                // 获取数字签章属性对象，进行验签操作
                pkcs7 = fields.verifySignature(name, BouncyCastleProvider.PROVIDER_NAME);
                // 判断签名是否覆盖整个文档
                boolean coversWholeDocument = fields.signatureCoversWholeDocument(name);
                // 认证级别 1：不允许任何修改
                if (!coversWholeDocument && reader.getCertificationLevel() == PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED) {
                    result.setCode(204);
                    result.setMessage("文档自签章后已经被修改，验证失败");
                    return result;
                }
                boolean verifyFlag = pkcs7.verify();
                // More revisions than signatures means the file was saved again after signing. A
                // signature that does not cover the whole file and whose revision is at or above
                // the signature count then fails. Example: 2 signatures, 3 revisions, and a
                // signature in revision 2 not covering the later bytes fails.
                if (totalRevisions < fields.getTotalRevisions()) {
                    if (!coversWholeDocument && fields.getRevision(name) >= totalRevisions) {
                        verifyFlag = false;
                    }
                }
                if (!verifyFlag) {
                    result.setCode(204);
                    result.setMessage("文档自签章后已经被修改，验证失败");
                    return result;
                }
                if (pkcs7.getTimeStampToken() != null) {
                    if (!pkcs7.verifyTimestampImprint()) {
                        result.setCode(205);
                        result.setMessage("文档自签章后未被修改，但时间戳签名验证失败");
                        return result;
                    }
                }
            }
            // Seal information is gathered only after every signature passes. Keys are numbered
            // from 1 in listSealInfo's order, and extras stays null when nothing is found.
            ArrayList<String> sealinfos = listSealInfo(reader);
            Map<String, String> extras = null;
            if (sealinfos.size() > 0) {
                int idx = 1;
                extras = new HashMap<>();
                for (String info : sealinfos) {
                    String alias = "ezca-finger-" + idx;
                    extras.put(alias, info);
                    idx++;
                }
            }
            result.setExtras(extras);
        } catch (Exception e) {
            e.printStackTrace();
            msg = "文档自签章后已做了改动，验证失败";
        } finally {
            // This also runs for the early returns inside the try, so the reader is closed on
            // every path past the no-signature check.
            reader.close();
        }
        // An empty msg means no exception occurred; pkcs7 then holds the last signature checked,
        // so its sign date or timestamp date is the one reported.
        if ("".equals(msg)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒", Locale.CHINESE);
            String dateDesc = ", 签章时间：" + format.format(pkcs7.getSignDate().getTime());
            if (pkcs7.getTimeStampToken() != null) {
                dateDesc = ", 签章时间戳时间：" + format.format(pkcs7.getTimeStampDate().getTime());
            }
            result.setCode(0);
            msg = "验签成功, 文档自签章后未被修改, 验签时间：" + format.format(new Date()) + dateDesc;
        } else {
            result.setCode(205);
        }
        result.setMessage(msg);
        return result;
    }
}
