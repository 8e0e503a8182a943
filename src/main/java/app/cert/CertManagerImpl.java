/*
 * Reports whether uploading is usable, downloads a PDF and uploads a signed one. verify and upload
 * both need uploadPdf set and a URL that HttpUrl can parse. verify answers on the caller's thread,
 * download on a thread it starts itself, and a configured upload on OkHttp's callback thread.
 */
package app.cert;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import app.file.util.FileUtils;
import app.net.client.ApiClient;
import app.net.client.FileDownloadApi;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CertManagerImpl implements CertManager {
    private final boolean uploadPdf;
    private final String pdfUploadUrl;

    public CertManagerImpl(Context context, boolean uploadPdf) {
        this(context, uploadPdf, null);
    }

    public CertManagerImpl(Context context, boolean uploadPdf, String pdfUploadUrl) {
        this.uploadPdf = uploadPdf;
        this.pdfUploadUrl = pdfUploadUrl;
    }

    /**
     * A URL that HttpUrl cannot parse, such as one with no scheme, counts the same as a null one.
     */
    private boolean uploadConfigured() {
        return pdfUploadUrl != null && HttpUrl.parse(pdfUploadUrl) != null;
    }

    @Override
    public void verify(Callback<SignResult> callback) {
        callback.onResult(!uploadPdf || uploadConfigured() ? SignResult.success() : SignResult.notConfigured());
    }

    @Override
    public void download(String url, String dirPath, Callback<String> callback) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        FileDownloadApi api = ApiClient.setAdminHost(HttpUrl.get(url).resolve("/").toString());
        new Thread(() -> {
            File file = new File(dirPath, name);
            String saved = "";
            try {
                retrofit2.Response<ResponseBody> response = api.downloadFile(url).execute();
                if (response.isSuccessful() && response.body() != null) {
                    FileUtils.writeStream(file, response.body().byteStream(), false);
                    saved = name;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Deletes the partly written file so that no partial file is left under that name.
                file.delete();
            }
            // Gets "" for a non-success status, an empty body or an exception.
            callback.onResult(saved);
        }).start();
    }

    @Override
    public void upload(MultipartBody.Part file, String dataId, Callback<SignResult> callback) {
        if (!uploadPdf || !uploadConfigured()) {
            callback.onResult(SignResult.notConfigured());
            return;
        }
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM).addPart(file);
        if (dataId != null) {
            body.addFormDataPart("dataId", dataId);
        }
        Request request = new Request.Builder().url(pdfUploadUrl).post(body.build()).build();
        ApiClient.httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(new SignResult(-1, "PDF上传失败：" + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only the status is used, so the response is closed first to release its
                // connection; the status code can still be read after closing.
                response.close();
                callback.onResult(response.isSuccessful() ? SignResult.success()
                        : new SignResult(response.code(), "PDF上传失败：" + response.code()));
            }
        });
    }
}
