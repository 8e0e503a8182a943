/*
 * Supplies a per-device identifier string and caches it in private SharedPreferences after the
 * first lookup. getDeviceId checks that cache first, then asks getMeid for the telephony MEID, and
 * falls back to loadOrCreateStoredId only when the MEID is empty. The fallback keeps a random
 * identifier in a file named system_file under Download/system_config, so a later lookup can find
 * it again. From Android 10 (Q) on it reaches that file through MediaStore, and on earlier
 * versions through a direct File path.
 */
package org.zaldatec.seal.sdk.cert.sign.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

public final class DeviceIdUtils {
    public static final String LOG_TAG = "DeviceIdUtils";

    /**
     * Returns the first line of the stored file when one exists, otherwise writes and returns a
     * fresh value. A file that exists but is empty makes readLine return null, and that null is
     * returned. When opening or reading throws, the fresh random value is returned without being
     * written anywhere.
     */
    public static String loadOrCreateStoredId(Context context) {
        // A random UUID with its four hyphens removed gives 32 hex characters. This value is kept
        // only when nothing is read from an existing file.
        String newId = UUID.randomUUID().toString().replace("-", "");
        // Q and later use the MediaStore Downloads collection, while older versions create the
        // file directly under the public Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri externalFileUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = context.getContentResolver();
            String projection[] = {MediaStore.Downloads._ID};
            String selection = MediaStore.Downloads.TITLE + "=?";
            String selectionArgs[] = {"system_file"};
            // Looks for Downloads rows whose TITLE is "system_file", with the title bound through
            // the "?" placeholder. Only the first matching row is used.
            Cursor cursor = resolver.query(externalFileUri, projection, selection, selectionArgs, null);

            if (null != cursor && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                Uri uri = ContentUris.withAppendedId(externalFileUri, id);
                // The cursor is closed as soon as the row id has been taken. The else branch also
                // closes it when it had no rows.
                cursor.close();

                InputStream inputStream = null;
                BufferedReader bufferedReader = null;
                try {
                    inputStream = resolver.openInputStream(uri);
                    if (inputStream != null) {
                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        // Only one line is read, which holds the whole value because the id is
                        // written with no line break.
                        newId = bufferedReader.readLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (null != bufferedReader) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (null != inputStream) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // A null cursor or one with no rows means nothing is stored yet, so a new
                // Downloads entry is created below.
                if (null != cursor) {
                    cursor.close();
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Downloads.TITLE, "system_file");
                contentValues.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
                contentValues.put(MediaStore.Downloads.DISPLAY_NAME, "system_file");
                // RELATIVE_PATH places the entry in a system_config folder inside Download, the
                // same folder the pre-Q branch uses.
                contentValues.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "system_config");

                Uri uri = resolver.insert(externalFileUri, contentValues);
                // If MediaStore refuses the insert, the fresh id is returned without being saved.
                if (uri == null) {
                    return newId;
                }
                OutputStream outputStream = null;

                try {
                    outputStream = resolver.openOutputStream(uri);
                    if (null != outputStream) {
                        outputStream.write(newId.getBytes());
                    }
                } catch (IOException e) {
                    // A write error is only printed, and the fresh id is still returned.
                    e.printStackTrace();
                } finally {
                    if (null != outputStream) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File config = new File(dir, "system_config");
            if (!config.exists()) {
                // A failed mkdirs is only logged and the code carries on. createNewFile then fails
                // or throws, which is logged too, and the fresh id is returned unsaved.
                if (!config.mkdirs()) {
                    Log.e(LOG_TAG, "文件夹创建失败: " + config.getPath());
                }
            }

            File file = new File(config, "system_file");

            FileWriter fileWriter = null;
            BufferedReader bufferedReader = null;
            FileReader fileReader = null;

            if (!file.exists()) {
                try {
                    // createNewFile returns false if the file appeared in the meantime. In that
                    // case nothing is written and the fresh id is returned.
                    if (!file.createNewFile()) {
                        Log.e(LOG_TAG, "文件创建失败：" + file.getPath());
                    } else {
                        // Passing false overwrites the file instead of appending, so it holds just
                        // this id.
                        fileWriter = new FileWriter(file, false);
                        fileWriter.write(newId);
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "文件创建失败：" + file.getPath());
                    e.printStackTrace();
                } finally {
                    if (null != fileWriter) {
                        try {
                            fileWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                try {
                    fileReader = new FileReader(file);
                    bufferedReader = new BufferedReader(fileReader);
                    // As in the MediaStore branch, the first line is the value, and an empty file
                    // yields null.
                    newId = bufferedReader.readLine();
                    bufferedReader.close();
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (null != bufferedReader) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (null != fileReader) {
                        try {
                            fileReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return newId;
    }

    /**
     * Returns the cached id when the preferences hold a non-empty one. An empty stored string
     * counts as missing and triggers a new lookup.
     */
    public static String getDeviceId(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("ezca_device_info", Context.MODE_PRIVATE);
        final String PREFS_DEVICE_ID = "ezca_device_id";

        final String deviceId = preferences.getString(PREFS_DEVICE_ID, null);
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        // The MEID is tried first. getMeid returns null from Q on, so on those versions the
        // stored-file id is used whenever the cache is empty.
        String uniqueId = getMeid(context);
        if (TextUtils.isEmpty(uniqueId)) {
            uniqueId = loadOrCreateStoredId(context);
        }

        // apply writes asynchronously. The value is stored even when it came from the MEID, so
        // later calls skip both lookups.
        preferences.edit().putString(PREFS_DEVICE_ID, uniqueId).apply();

        return uniqueId;
    }

    /**
     * Returns null from Q on, when the telephony service is absent, or when the lookup throws any
     * Exception such as a SecurityException. The caller treats null as "no MEID".
     */
    public static String getMeid(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null == tm) {
                return null;
            }
            return tm.getMeid();
        } catch (Exception e) {
            return null;
        }
    }
}
