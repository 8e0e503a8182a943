package app.cert;

import okhttp3.MultipartBody;

/**
 * The signing screens' link to the document service: it fetches the PDF to sign, tells whether
 * the upload service it was given can be used, and sends the signed PDF there. Results may come
 * back on a worker thread.
 */
public interface CertManager {

    interface Callback<T> {
        void onResult(T result);
    }

    /**
     * Success when no upload is asked for or its URL can be used, otherwise "not configured".
     */
    void verify(Callback<SignResult> callback);

    /**
     * Saves the file at url in dirPath under the last segment of the url, and hands back that
     * name, or "" when the download fails.
     */
    void download(String url, String dirPath, Callback<String> callback);

    /**
     * Posts the file part, with dataId when given, as a multipart form to the upload URL.
     */
    void upload(MultipartBody.Part file, String dataId, Callback<SignResult> callback);
}
