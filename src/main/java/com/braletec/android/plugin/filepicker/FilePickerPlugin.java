/*
 * Handles a web command that asks the user to pick a file, and answers through named page
 * callbacks with the file's name, MIME type and Base64 content as JSON. onWebCommand stores the
 * callback names and limits in instance fields, builds pendingCallback, then requests read
 * permissions; the permission result launches the system picker with request code 4.
 * onActivityResult hands the chosen URI to pendingCallback, which resolves metadata and opens a
 * stream through the content or file helpers, then reads, encodes and reports. One pick runs at a
 * time: the fields stay set until resetParams clears them after success, error or cancel.
 */
package com.braletec.android.plugin.filepicker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;

import app.io.ResettableByteStream;
import app.plugin.PluginBase;
import app.plugin.PluginHost;

import com.braletec.android.richmedia.AppConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilePickerPlugin extends PluginBase {

    /**
     * Static, so it is shared by every instance; onActivityResult calls it with the picker result,
     * and each accepted command replaces it.
     */
    public static ValueCallback<Uri[]> pendingCallback;
    private PluginHost host;
    /**
     * Id of the accepted command; the asynchronous callbacks reply under this id, not under the id
     * of later commands.
     */
    int callbackId;
    /**
     * Non-null marks a pick in progress, and later commands then get an immediate onError reply.
     */
    String successCallback = null;
    String errorCallback = null;
    String cancelCallback = null;
    /**
     * MIME filter handed to the picker; resetParams restores the any-type default.
     */
    String acceptTypes = "*/*";
    /**
     * Byte limit checked against the reported size before reading; MAX_VALUE means no limit until
     * a command sets maxSize.
     */
    int maxSize = Integer.MAX_VALUE;

    @Override
    public String getFeature() {
        return "FILEPICKER";
    }

    @Override
    public boolean onCreate(final PluginHost host) {
        this.host = host;
        return true;
    }

    @Override
    public void onDestroy() {
        host = null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public boolean onRMECommand(String uxfName, Hashtable<String, String> metadata) {
        return false;
    }

    @Override
    public void onWebCommand(int id, String widgetId, String command) {

        JSONObject json = null;
        try {
            json = new JSONObject(command);
        } catch (JSONException e) {
            Log.e("UXFMEFP", "Invalid Web Command");
            return;
        }

        // A pick is already in progress: report an error to the new caller
        if (successCallback != null ){
            try {
                String busyCallback = json.getString("onError");
                if(busyCallback != null){
                    callWebCommandCallback(id, busyCallback, null);
                }
            } catch (Exception e) {
            }
            return;
        }


        // From here the fields belong to this request until resetParams runs; the busy check above
        // tests only successCallback, so it depends on onSuccess being present.
        callbackId = id;
        acceptTypes = getJSONStringValue(json, "accept");
        errorCallback = getJSONStringValue(json, "onError");
        cancelCallback = getJSONStringValue(json, "onCancel");
        successCallback = getJSONStringValue(json, "onSuccess");

        String maxSizeStr = getJSONStringValue(json, "maxSize");
        if (maxSizeStr != null) {
            try {
                // For example maxSize "1000" rejects a 1500-byte file with FileTooLarge; an
                // unparsable value only logs and keeps the previous limit.
                this.maxSize = Integer.parseInt(maxSizeStr);
            } catch (NumberFormatException e) {
                Log.w("UXFMEFP", "Invalid maximum size");
            }
        }

        pendingCallback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] uris) {
                try {
                    try {
                        // onDestroy nulls host; returning here still runs the outer finally, so
                        // the fields are reset.
                        if (host == null) {
                            return;
                        }

                        // onActivityResult passes null for any result other than RESULT_OK, so
                        // that case counts as a cancel.
                        if (uris == null) {
                            if (cancelCallback != null) {
                                callWebCommandCallback(callbackId, cancelCallback, null);
                            }
                            return;
                        }

                        JSONArray filesJson = new JSONArray();
                        InputStream ins = null;
                        ContentResolver contentResolver = host.getActivity().getContentResolver();

                        // Any failing file aborts the whole batch: the exception skips the success
                        // call and goes to the error handlers below.
                        for (Uri uri : uris) {
                            FileInfo fileInfo = resolveFileInfo(uri, contentResolver);
                            if (fileInfo == null) {
                                throw new Exception();
                            }
                            // Throw if file is larger than maximum allowed
                            if (fileInfo.fileSize > maxSize) {
                                throw new Exception("FileTooLarge");
                            }

                            ins = openStream(uri, contentResolver);
                            if (ins == null) {
                                throw new Exception();
                            }
                            ResettableByteStream byteStream;
                            if (fileInfo.fileSize != -1) {
                               byteStream = new ResettableByteStream((int)fileInfo.fileSize);
                            } else {
                                byteStream = new ResettableByteStream();
                            }

                            try {
                                byte[] readBuffer = new byte[1024];
                                int nbRead = 0;

                                // Copies in chunks of up to 1024 bytes; a 1500-byte file can take
                                // two reads, of 1024 and 476 bytes, before read returns -1.
                                while ((nbRead = ins.read(readBuffer, 0, 1024)) != -1) {
                                    byteStream.write(readBuffer, 0, nbRead);
                                }
                            } finally {
                                // The stream is closed in finally, so a read failure does not
                                // leave it open when the error handler runs.
                                try {
                                    ins.close();
                                } catch (IOException e) {
                                }
                                ins = null;
                            }

                            try {
                                int size = byteStream.size();
                                byte[] rawContent = byteStream.takeBytes();
                                // Only the first size bytes of the returned array are encoded.
                                // NO_WRAP keeps the Base64 on one line, so 1500 bytes become 2000
                                // ASCII characters.
                                byte[] encodedContent = Base64.encode(rawContent, 0, size, Base64.NO_WRAP);
                                String content = new String(encodedContent, "US-ASCII");

                                JSONObject fileJson = new JSONObject();
                                fileJson.put("name", fileInfo.fileName);
                                fileJson.put("type", fileInfo.mimeType);
                                fileJson.put("data", content);
                                filesJson.put(fileJson);
                            } finally {
                                try {
                                    byteStream.close();
                                } catch(IOException e) {
                                }
                                byteStream = null;
                            }
                        }

                        // The JSON array goes out as one string, e.g.
                        // [{"name":"a.png","type":"image/png","data":"..."}].
                        if (successCallback != null) {
                            String content = filesJson.toString();
                            callWebCommandCallback(callbackId, successCallback, content);
                        }

                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        if (errorCallback != null) {
                            callWebCommandCallback(callbackId, errorCallback, "FileTooLarge");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (errorCallback != null) {
                            // Only the size-limit exception keeps its message; every other failure
                            // reaches onError with a null message.
                            String errorMsg = "FileTooLarge".equals(e.getMessage()) ? "FileTooLarge" : null;
                            callWebCommandCallback(callbackId, errorCallback, errorMsg);
                        }
                    }
                } finally {
                    // Clears the busy state whatever the outcome, so the next command is accepted.
                    resetParams();
                }
            }
        };

        // Runs after the permission prompt. On success the picker takes over, and the fields stay
        // set until onActivityResult delivers a result.
        PluginHost.ResultCallback callback = new PluginHost.ResultCallback() {

            @Override
            public void onPermissionResult(boolean granted, boolean completely) {
                String errorMsg = null;
                // Denied permission yields AccessDenied, and a picker that cannot be started
                // yields UnsupportedType. Both reset at once because no activity result will
                // follow.
                if( !granted ) {
                    errorMsg = "AccessDenied";
                } else if (!launchPicker(acceptTypes)) {
                    errorMsg = "UnsupportedType";
                }
                if (errorMsg != null ) {
                    if (errorCallback != null) {
                        callWebCommandCallback(callbackId, errorCallback, errorMsg);
                    }
                    resetParams();
                }
            }
        };

        // When AppConfig.sdkVersion is 33 or more, the three media read permissions are requested
        // instead of the storage permission.
        if( AppConfig.sdkVersion >= 33 )
            host.requestPermissions( callback, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO});
        else {
            host.requestPermissions( callback, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE} );
        }

    }

    /**
     * Restores the idle defaults; a null successCallback is what lets onWebCommand accept the next
     * request.
     */
    private void resetParams() {
        successCallback = null;
        errorCallback = null;
        cancelCallback = null;
        acceptTypes = "*/*";
        maxSize = Integer.MAX_VALUE;
    }

    private boolean launchPicker(String acceptTypes) {
        // GET_CONTENT with CATEGORY_OPENABLE asks for items that can be opened as a stream, which
        // matches the openInputStream path used later.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType((acceptTypes == null || acceptTypes.isEmpty()) ? "*/*" : acceptTypes);

        try {
           // Request code 4 must match the case in onActivityResult, or the pick result is never
           // delivered.
           host.getActivity().startActivityForResult(intent, 4);
        } catch (ActivityNotFoundException ex) {
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 4:
                if (pendingCallback != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        List<Uri> uris = new ArrayList<Uri>();

                        // Only getData is read, so at most one URI is delivered. An OK result
                        // without data gives an empty array, which reaches onSuccess as an empty
                        // JSON array.
                        if (intent.getData() != null) {
                            uris.add(intent.getData());
                        }
                        pendingCallback.onReceiveValue(uris.toArray(new Uri[uris.size()]));
                    } else {
                        pendingCallback.onReceiveValue(null);
                    }
                }
                break;
        }
    }

    @Override
    public boolean shouldShowPushNotification() {
        return false;
    }

    @Override
    public boolean onPushNotificationMessage(Context context, Map<String, String> data, int pushNotificationId) {
        return false;
    }

    /**
     * Metadata for one picked item; fileSize stays -1 when the source gives no size.
     */
    class FileInfo {
        String fileName = null;
        String mimeType = null;
        long fileSize = -1;
    }

    /**
     * Only content and file schemes are handled; any other scheme returns null, which fails the
     * pick.
     */
    private FileInfo resolveFileInfo(Uri fileUri, ContentResolver contentResolver) {
        // Content URI case
        if ("content".equalsIgnoreCase(fileUri.getScheme())) {
            return queryContentInfo(fileUri, contentResolver);
        // File URI case
        } else if ("file".equalsIgnoreCase(fileUri.getScheme())) {
            return queryFileInfo(fileUri, contentResolver);
        }

        Log.e("UXFMEFP", "FilePicker: unsupported scheme '" + fileUri.getScheme() + "'");
        return null;
    }

    private FileInfo queryContentInfo(Uri fileUri, ContentResolver contentResolver) {
        FileInfo fileInfo = new FileInfo();

        Cursor cursor = contentResolver.query(fileUri, null, null, null, null);
        // Name and size come from the first row. An empty or absent cursor leaves the name null
        // and the size -1.
        if (cursor != null && cursor.getCount() != 0) {
            int nameColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeColumnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

            cursor.moveToFirst();

            // Name
            fileInfo.fileName = cursor.getString(nameColumnIndex);
            // Size
            fileInfo.fileSize = cursor.getLong(sizeColumnIndex);
        }
        if (cursor != null) {
            cursor.close();
        }

        // Mime-type
        fileInfo.mimeType = contentResolver.getType(fileUri);

        // If no name is given, derive one from the mimetype
        if(fileInfo.fileName == null || fileInfo.fileName.isEmpty()) {
            fileInfo.fileName = "file";
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileInfo.mimeType);
            if( ext != null )
                fileInfo.fileName += "." + ext;
        }
        return fileInfo;
    }

    /**
     * Size comes from the descriptor's stat and the name from the last path segment. Returns null,
     * after logging, when the file cannot be opened.
     */
    private FileInfo queryFileInfo(Uri fileUri, ContentResolver contentResolver) {
        ParcelFileDescriptor pfd = null;
        FileInfo fileInfo = null;
        try {
            pfd = contentResolver.openFileDescriptor(fileUri, "r");
            if (pfd != null) {
                fileInfo = new FileInfo();

                // Size
                fileInfo.fileSize = pfd.getStatSize();
                // Name
                fileInfo.fileName = fileUri.getLastPathSegment();
                // Mime-type
                fileInfo.mimeType = contentResolver.getType(fileUri);
                // Falls back to the lowercased extension in the URI, then to
                // application/octet-stream, so mimeType is never null on this path.
                if( fileInfo.mimeType == null ) {
                    String ext = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                    ext = ext.toLowerCase();
                    fileInfo.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    if( fileInfo.mimeType == null )
                        fileInfo.mimeType = "application/octet-stream";
                }
            } else {
                throw new FileNotFoundException();
            }
        } catch (FileNotFoundException e) {
            Log.e("UXFMEFP", "FilePicker: cannot open file");
        } finally {
            // Only metadata is needed here, so the descriptor is closed; openFileStream opens the
            // file again for reading.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                }
            }
        }
        return fileInfo;
    }

    /**
     * Dispatches on scheme like resolveFileInfo; null makes the caller abort with a generic error.
     */
    private InputStream openStream(Uri fileUri, ContentResolver contentResolver) {
        // Content URI case
        if ("content".equalsIgnoreCase(fileUri.getScheme())) {
            return openContentStream(fileUri, contentResolver);
        // File URI case
        } else if ("file".equalsIgnoreCase(fileUri.getScheme())) {
            return openFileStream(fileUri, contentResolver);
        }

        Log.e("UXFMEFP", "FilePicker: unsupported scheme '" + fileUri.getScheme() + "'");
        return null;
    }

    private InputStream openContentStream(Uri fileUri, ContentResolver contentResolver) {
        try {
            return contentResolver.openInputStream(fileUri);
        } catch (FileNotFoundException e) {
            Log.e("UXFMEFP", "FilePicker: cannot open content uri");
            return null;
        }
    }

    /**
     * Reads through the descriptor's FileDescriptor. Returns null, after logging, when the
     * descriptor cannot be opened.
     */
    private InputStream openFileStream(Uri fileUri, ContentResolver contentResolver) {
        InputStream ins = null;

        try {
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(fileUri, "r");
            if (pfd != null) {
                ins = new FileInputStream(pfd.getFileDescriptor());
            } else {
                throw new FileNotFoundException();
            }
        } catch (FileNotFoundException e) {
            Log.e("UXFMEFP", "FilePicker: cannot open file");
            ins = null;
        }

        return ins;
    }
}
