// Stand-in for the Box Android SDK (not served by any registry here): only the members this app calls.
package com.box.androidsdk.content;

import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * File requests: DELETE /2.0/files/{id}, POST /2.0/files/content (multipart upload with an
 * "attributes" part and a "file" part) and GET /2.0/files/{id}/content.
 */
public class BoxApiFile {
    private final BoxSession mSession;

    public BoxApiFile(BoxSession session) {
        mSession = session;
    }

    public DeleteFile getDeleteRequest(String fileId) {
        return new DeleteFile(mSession, fileId);
    }

    public UploadFile getUploadRequest(InputStream fileInputStream, String fileName, String destinationFolderId) {
        return new UploadFile(mSession, fileInputStream, fileName, destinationFolderId);
    }

    public DownloadFile getDownloadRequest(OutputStream outputStream, String fileId) {
        return new DownloadFile(mSession, outputStream, fileId);
    }

    public static class DeleteFile {
        private final BoxSession mSession;
        private final String mFileId;

        DeleteFile(BoxSession session, String fileId) {
            mSession = session;
            mFileId = fileId;
        }

        public void send() throws BoxException {
            BoxHttp.requestJson("DELETE", "/2.0/files/" + BoxHttp.encode(mFileId), BoxHttp.accessToken(mSession), null);
        }
    }

    public static class UploadFile {
        private final BoxSession mSession;
        private final InputStream mInput;
        private final String mFileName;
        private final String mFolderId;
        private ProgressListener mListener;
        private long mUploadSize;

        UploadFile(BoxSession session, InputStream input, String fileName, String folderId) {
            mSession = session;
            mInput = input;
            mFileName = fileName;
            mFolderId = folderId;
        }

        public UploadFile setProgressListener(ProgressListener listener) {
            mListener = listener;
            return this;
        }

        public UploadFile setUploadSize(long size) {
            mUploadSize = size;
            return this;
        }

        public BoxFile send() throws BoxException {
            String token = BoxHttp.accessToken(mSession);
            String attributes;
            try {
                attributes = new JSONObject().put("name", mFileName)
                        .put("parent", new JSONObject().put("id", mFolderId)).toString();
            } catch (JSONException e) {
                throw new BoxException(e.getMessage(), BoxException.ErrorType.OTHER, e);
            }
            String boundary = "----box-stand-in-" + System.nanoTime();
            String head = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"attributes\"\r\n\r\n" + attributes + "\r\n"
                    + "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + mFileName.replace("\"", "%22") + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n";
            String tail = "\r\n--" + boundary + "--\r\n";

            // Uploads go to the same server as every other request here, the one set by the
            // box.api.url property; the public Box API instead takes file uploads on a separate
            // upload host.
            HttpURLConnection connection = BoxHttp.open("POST", "/2.0/files/content", token);
            try {
                connection.setDoOutput(true);
                connection.setChunkedStreamingMode(8192);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(head.getBytes(StandardCharsets.UTF_8));
                    byte[] buffer = new byte[8192];
                    long sent = 0;
                    int n;
                    while ((n = mInput.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        sent += n;
                        if (mListener != null) mListener.onProgressChanged(sent, mUploadSize);
                    }
                    out.write(tail.getBytes(StandardCharsets.UTF_8));
                }
                JSONObject json = BoxHttp.readJson(connection);
                JSONArray entries = json.optJSONArray("entries");
                JSONObject entry = entries != null ? entries.optJSONObject(0) : null;
                return entry != null ? new BoxFile(entry) : null;
            } catch (IOException e) {
                throw BoxHttp.networkError(e);
            } finally {
                connection.disconnect();
            }
        }
    }

    public static class DownloadFile {
        private final BoxSession mSession;
        private final OutputStream mOutput;
        private final String mFileId;
        private ProgressListener mListener;

        DownloadFile(BoxSession session, OutputStream output, String fileId) {
            mSession = session;
            mOutput = output;
            mFileId = fileId;
        }

        public DownloadFile setProgressListener(ProgressListener listener) {
            mListener = listener;
            return this;
        }

        /** Writes the file's bytes to the output stream; the stream is left open. */
        public BoxDownload send() throws BoxException {
            HttpURLConnection connection = BoxHttp.open("GET",
                    "/2.0/files/" + BoxHttp.encode(mFileId) + "/content", BoxHttp.accessToken(mSession));
            try {
                BoxHttp.checkStatus(connection);
                long total = connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    long received = 0;
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        mOutput.write(buffer, 0, n);
                        received += n;
                        if (mListener != null) mListener.onProgressChanged(received, total);
                    }
                }
                mOutput.flush();
                return new BoxDownload();
            } catch (IOException e) {
                throw BoxHttp.networkError(e);
            } finally {
                connection.disconnect();
            }
        }
    }
}
