/*
 * Runs as an Android IntentService: each started intent is queued and handled in turn on one
 * worker thread by onHandleIntent, while onStartCommand runs first on the main thread. That split
 * lets a CANCEL intent set cancelledUri at once and stop the download in progress, rather than
 * waiting behind it in the queue. Download intents carry no action. Results go out as broadcasts
 * built by resultIntent, which sendDownloadingBroadcast and sendErrorBroadcast extend with their
 * extras.
 */
package com.mivorio.dev627090.app671081;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP, one request at a time, to TO_PATH plus AudioCacheMap.TEMP_EXTENSION
 * and renames the file to TO_PATH once complete. It reports DOWNLOADING with PROGRESS (percent, 0
 * while the length is unknown), then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI.
 */
public class FileDownloader extends IntentService {

    /**
     * Set by CANCEL on the main thread; the running download of that URL stops at its next read.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs before the intent is queued, so a download already running sees the cancel at
        // its next read.
        if (intent != null && "com.mivorio.dev627090.app671081.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FROM_URI");
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Only intents without an action are downloads, so the queued CANCEL intent ends here.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", false);
        // Forgets any cancel recorded before this request started, so only a CANCEL that arrives
        // during this download stops it.
        cancelledUri = null;
        File file = new File(toPath);
        File tempFile = new File(toPath + AudioCacheMap.TEMP_EXTENSION);
        // When the file already exists and OVERWRITE is not set, the network is skipped and
        // DOWNLOADED is still reported with the path.
        if (!file.exists() || intent.getBooleanExtra("com.mivorio.dev627090.app671081.extra.OVERWRITE", false)) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = intent.getStringExtra("com.mivorio.dev627090.app671081.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // A 404 with the message "Not Found", for example, is reported as "404 Not Found".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    sendErrorBroadcast(fromUri, connection.getResponseCode() + " " + connection.getResponseMessage());
                    return;
                }
                // A server that answers with a page instead of the file, for example a login
                // page, gives an error.
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev627090.app671081.extra.UNACCEPTABLE_MIME_TYPES");
                if (contentType != null && unacceptable != null) {
                    for (String mimeType : unacceptable) {
                        // This is a prefix match, so a header such as "text/html; charset=UTF-8"
                        // is caught by "text/html".
                        if (contentType.startsWith(mimeType)) {
                            sendErrorBroadcast(fromUri, contentType);
                            return;
                        }
                    }
                }
                // This is -1 when the server sends no length, and the progress broadcasts then
                // stay at the 0 sent just below.
                int length = connection.getContentLength();
                sendDownloadingBroadcast(fromUri, toPath, 0);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(tempFile);
                try {
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    int progress = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // The check comes after the read, so the chunk just read is dropped and
                        // never written.
                        if (fromUri.equals(cancelledUri)) {
                            break;
                        }
                        out.write(buffer, 0, count);
                        total += count;
                        // A broadcast goes out only when the whole percent changes, so there are
                        // at most about 100 of them. total is a long because total * 100 would
                        // overflow an int past about 21 MB. With a length of 1,000,000, the first
                        // 8192 bytes give 0 and send nothing.
                        if (length > 0 && total * 100 / length != progress) {
                            progress = (int) (total * 100 / length);
                            sendDownloadingBroadcast(fromUri, toPath, progress);
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
                // A cancelled download leaves no partial file and sends CANCELLED instead of
                // DOWNLOADED.
                if (fromUri.equals(cancelledUri)) {
                    tempFile.delete();
                    sendBroadcast(resultIntent("CANCELLED", fromUri));
                    return;
                }
                // A failed rename is thrown so that it takes the same path as other I/O errors:
                // the temp file is deleted and ERROR is sent.
                if (!tempFile.renameTo(file)) {
                    throw new IOException("Unable to rename " + tempFile + " to " + file);
                }
            } catch (IOException e) {
                // This also catches a malformed FROM_URI, because MalformedURLException is an
                // IOException.
                tempFile.delete();
                sendErrorBroadcast(fromUri, e.toString());
                return;
            } finally {
                // This also runs after the early returns for a bad status or content type.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Reached after a finished download or when the file was already there. AUTOPLAY is passed
        // on unchanged.
        Intent downloaded = resultIntent("DOWNLOADED", fromUri);
        downloaded.putExtra("com.mivorio.dev627090.app671081.extra.TO_PATH", toPath);
        downloaded.putExtra("com.mivorio.dev627090.app671081.extra.AUTOPLAY", autoplay);
        sendBroadcast(downloaded);
    }

    private Intent resultIntent(String result, String fromUri) {

        // The action is the broadcast prefix plus the result name, for example ending in
        // ".broadcast.DOWNLOADED". FROM_URI lets receivers match the result to its download.
        Intent intent = new Intent("com.mivorio.dev627090.app671081.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.FROM_URI", fromUri);
        return intent;
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, int progress) {

        Intent intent = resultIntent("DOWNLOADING", fromUri);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.PROGRESS", progress);
        sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String message) {

        Intent intent = resultIntent("ERROR", fromUri);
        intent.putExtra("com.mivorio.dev627090.app671081.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
