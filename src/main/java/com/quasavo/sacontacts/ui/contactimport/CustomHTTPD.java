/*
 * Runs a small HTTP server for pushing a file from a browser to the device. Any request path other
 * than /upload gets an HTML form that posts a multipart file to "upload". An /upload request
 * parses the body, copies each uploaded temp file into the app cache's wifi directory, and reports
 * each copied file to the listener. It then replies with a success page or an error page, each
 * linking back to the URL given at construction. The listener runs on the thread NanoHTTPD uses
 * for that request.
 */
package com.quasavo.sacontacts.ui.contactimport;

import android.content.Context;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.utils.FileUtil;
import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CustomHTTPD extends NanoHTTPD {
    public interface CustomHTTPDListener {
        void onCustomHTTPDReceivedFile(File file);
    }
    private CustomHTTPDListener mListener;
    private String mURLAddress;

    /**
     * The port goes to NanoHTTPD. The url is used only as the link target on the result pages.
     */
    public CustomHTTPD(String url, int port, CustomHTTPDListener listener) throws IOException {
        super(port);
        mURLAddress = url;
        mListener = listener;
    }

    @Override
    public Response serve(NanoHTTPD.IHTTPSession session) {
        Collections.unmodifiableMap(session.getHeaders());
        Context context = SAContactsApplication.sContext;

        // The match ignores case, so "/UPLOAD" is handled too. Every other path, including "/",
        // gets the form page.
        if (session.getUri().equalsIgnoreCase("/upload")) {
            Map<String, String> files = new HashMap<String, String>();
            Boolean success = false;
            try {
                // parseBody fills files with each form field name mapped to a temp file path. It
                // has to run before getParms, whose value under the same key is the
                // client-supplied file name.
                session.parseBody(files);
                for (String key : files.keySet()) {
                    String fileName = session.getParms().get(key);
                    String tempPath = files.get(key);

                    String internalFilePath = SAContactsApplication.sContext.getCacheDir().getAbsolutePath() + "/wifi/";
                    File wifiDir = new File(internalFilePath);
                    // The directory is created on first use, so the cache can be cleared between
                    // uploads.
                    if (!wifiDir.exists()) {
                        FileUtil.createDir(wifiDir);
                    }
                    // keep only the last path segment so the upload stays inside the wifi directory
                    File newFile = new File(wifiDir, new File(fileName).getName());
                    // Removes any earlier upload with the same name so the copy replaces it. A
                    // missing file is simply not deleted.
                    newFile.delete();

                    // success becomes true once any single copy works, and a later failed copy
                    // does not reset it. If the body held no files, success stays false and the
                    // error page is returned.
                    if (FileUtil.copyFile(tempPath, newFile.getAbsolutePath())) {
                        success = true;
                        if (mListener != null) {
                            mListener.onCustomHTTPDReceivedFile(newFile);
                        }
                    }
                }
            } catch (IOException ioe) {
                // Parse and copy errors both lead to the error page, even if an earlier file in
                // the same request was already copied and passed to the listener.
                ioe.printStackTrace();
                success = false;
            } catch (NanoHTTPD.ResponseException re) {
                re.printStackTrace();
                success = false;
            }
            if (success) {
                String msg = context.getString(R.string.msg_file_uploaded_success);
                // Gives the browser a way back to the form at the server's own address.
                String link = String.format("<A href=\"%s\">Home</A>", mURLAddress);
                return new NanoHTTPD.Response("<html><head><meta http-equiv='content-type' content='text/html; charset=UTF-8'/>" +
                        "<title>Import Exam</title></head>" +
                        "<body><table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >" +
                        "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:blue\">" + msg + "</td>" +
                        "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:black\">" + link + "</td>" +
                        "</table></body></html>");
            }
            else {
                String msg = context.getString(R.string.msg_uploaded_filename_invalid_chars);
                // The resource string takes the server URL as its one format argument.
                String link = String.format(context.getString(R.string.msg_go_back_try_again_with_param), mURLAddress);
                return new NanoHTTPD.Response("<html><head><meta http-equiv='content-type' content='text/html; charset=UTF-8'/>" +
                        "<title>Import Exam</title></head>" +
                        "<body><table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >" +
                        "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:red\">" + msg + "</td>" +
                        "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; \">" + link + "</td>" +
                        "</table></body></html>");
            }
        }
        else {
            String msg = context.getString(R.string.msg_select_zip_excel_import);
            // The field is named 'file', and the form's relative action 'upload' resolves to
            // /upload from the root page.
            String link = String.format("<input type='file' name='file' size=40> <br> <br> <input type='submit' name='Submit' value='%s'>", context.getString(R.string.verb_import));
            return new NanoHTTPD.Response("<html><head><meta http-equiv='content-type' content='text/html; charset=UTF-8'/>" +
                    "<title>Import Contacts</title></head>" +
                    "<body><table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >" +
                    "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; \">" + msg + "</td>" +
                    "<tr><td align=\"center\"><form name='form' method='post' action='upload' enctype='multipart/form-data'>" + link + "</td>" +
                    "</table></body></html>");
        }
    }

    private Response createResponse(Response.Status status, String mimeType, String message) {
        Response res = new Response(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }
}
