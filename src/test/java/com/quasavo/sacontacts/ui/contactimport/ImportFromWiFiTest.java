package com.quasavo.sacontacts.ui.contactimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.Wait;
import com.quasavo.sacontacts.csdk.SACContactManager;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.host.DeviceStandIns;
import com.quasavo.sacontacts.host.WiFiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Import over Wi-Fi, a file posted to the screen's address from a browser's form. */
@RunWith(RobolectricTestRunner.class)
public class ImportFromWiFiTest {
    /**
     * waitForServer compares the screen's shown address with this exact string, so the screen must
     * show the address without a trailing slash.
     */
    private static final String URL = "http://127.0.0.1:8081";
    /**
     * The body holds two vCards with CRLF line ends, which is why the Friends book must end up
     * with two contacts.
     */
    private static final String VCF = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Walker;Anna;;;\r\nFN:Anna Walker\r\nTEL:555 0101\r\nEND:VCARD\r\n"
            + "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Brooks;Dan;;;\r\nFN:Dan Brooks\r\nEMAIL:dan@example.com\r\nEND:VCARD\r\n";

    /**
     * Controllers are kept in start order, so close can destroy them in reverse.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();

    @Before
    public void phone() {
        DeviceStandIns.install(null);
    }

    @After
    public void close() {
        // Destroying the newest screen first tears down screens in the reverse of the order they
        // were opened.
        for (int i = open.size() - 1; i >= 0; i--) {
            open.get(i).pause().stop().destroy();
        }
        DeviceStandIns.uninstall();
    }

    @Test
    public void uploadedFileEndsInTheBook() throws Exception {
        // A Wi-Fi connection is set up before the screen starts; withoutWiFiNoAddressIsShown shows
        // the screen without one.
        WiFiStandIn.connect();
        SACSourceContainer book = localBook("Friends");
        ImportMainActivity importMain = start(ImportMainActivity.class, ImportMainActivity.createIntent(RuntimeEnvironment.getApplication(), book));
        RecyclerView rows = importMain.findViewById(R.id.recyclerView);
        Wait.until("the import rows", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        // The row is found by the wifi string resource. Its click starts the Wi-Fi screen, whose
        // intent is taken here and reused later as the request intent for receiveResult.
        rowWithTitle(rows, importMain.getString(R.string.wifi)).performClick();
        Intent wifiIntent = shadowOf(importMain).getNextStartedActivity();
        ImportFromWiFiActivity wifi = start(ImportFromWiFiActivity.class, wifiIntent);
        waitForServer(wifi);

        String form = get(URL + "/");
        // The form must post to "upload" with a file input named "file", which is what post below
        // imitates.
        assertTrue(form, form.contains("action='upload'") && form.contains("type='file' name='file'"));

        String page = post(URL + "/upload", "file", "friends.vcf", VCF);
        assertTrue(page, page.contains(wifi.getString(R.string.msg_file_uploaded_success)));
        // A successful upload makes the screen finish on its own.
        Wait.until("the Wi-Fi screen closed", wifi::isFinishing);
        // the screen stops the server a second after it finishes, posted from the upload's thread
        Wait.until("the server stopped", () -> {
            // Each poll moves the main looper clock on 200 ms, so the delayed stop gets to run.
            // Polling then continues until a connection is refused.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return refused(URL + "/");
        });

        assertEquals(Activity.RESULT_OK, shadowOf(wifi).getResultCode());
        // Robolectric does not pass a finished activity's result to its caller, so the Wi-Fi
        // screen's code and data are handed to the import list by hand.
        shadowOf(importMain).receiveResult(wifiIntent, shadowOf(wifi).getResultCode(), shadowOf(wifi).getResultIntent());
        Wait.until("the import screen", () -> shadowOf(importMain).peekNextStartedActivity() != null);
        ImportContainerActivity review = start(ImportContainerActivity.class, shadowOf(importMain).getNextStartedActivity());
        RecyclerView counts = review.findViewById(R.id.recyclerView);
        Wait.until("the file's contacts", () -> counts.getAdapter() != null && counts.getAdapter().getItemCount() > 0);
        // The import action opens a confirmation tagged "custom_button_dialog"; the contacts are
        // saved only after its positive button is tapped.
        shadowOf(review).clickMenuItem(R.id.action_import);
        Wait.until("the confirmation", () -> review.getSupportFragmentManager().findFragmentByTag("custom_button_dialog") != null);
        ((DialogFragment) review.getSupportFragmentManager().findFragmentByTag("custom_button_dialog"))
                .getDialog().findViewById(R.id.btn_positive).performClick();
        // countOf returns -1 for a missing book, so this waits until Friends exists and holds both
        // uploaded contacts.
        Wait.until("the contacts in the book", () -> countOf("Friends") == 2);
    }

    @Test
    public void postWithNoFileGetsTheErrorPageAndDisconnectStops() throws Exception {
        WiFiStandIn.connect();
        ImportFromWiFiActivity wifi = start(ImportFromWiFiActivity.class, ImportFromWiFiActivity.createIntent(RuntimeEnvironment.getApplication()));
        waitForServer(wifi);

        // A plain form field with no file part makes the server return the invalid file name page,
        // and the screen stays open.
        String page = post(URL + "/upload", "Submit", null, "Import");
        assertTrue(page, page.contains(wifi.getString(R.string.msg_uploaded_filename_invalid_chars)));
        assertFalse(wifi.isFinishing());

        TextView connect = wifi.findViewById(R.id.btn_connect);
        connect.performClick();
        // The connect button toggles: after a tap it reads "connect" again, and from then on the
        // address refuses connections.
        Wait.until("disconnected", () -> wifi.getString(R.string.connect).equals(connect.getText().toString()));
        assertTrue(refused(URL + "/"));
    }

    @Test
    public void withoutWiFiNoAddressIsShown() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, the screen must show the "connect" label and an empty address.
        shadowOf(cm).setActiveNetworkInfo(null);
        ImportFromWiFiActivity wifi = start(ImportFromWiFiActivity.class, ImportFromWiFiActivity.createIntent(RuntimeEnvironment.getApplication()));
        TextView connect = wifi.findViewById(R.id.btn_connect);
        Wait.until("not connected", () -> wifi.getString(R.string.connect).equals(connect.getText().toString()));
        assertEquals("", ((TextView) wifi.findViewById(R.id.text_wifi_url)).getText().toString());
    }

    // ---- the screens and the browser

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume, so its views exist when the
        // caller reads them.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        open.add(controller);
        return controller.get();
    }

    /** A new local book, made as the Home tab's + action makes it. */
    private static SACSourceContainer localBook(String title) {
        SACContactManager manager = Globals.contactManager();
        SACSourceContainer container = new SACSourceContainer();
        container.source().setTitle(title);
        // A return of 0 from addSourceContainer is treated as success.
        assertEquals(0, manager.addSourceContainer(container));
        return container;
    }

    private static int countOf(String title) {
        for (SACContactSource source : Globals.contactManager().getAllContactSources()) {
            if (title.equals(source.title())) {
                return source.contactsCount();
            }
        }
        // -1 marks a missing book, distinct from a book with zero contacts.
        return -1;
    }

    private static void waitForServer(ImportFromWiFiActivity wifi) {
        TextView url = wifi.findViewById(R.id.text_wifi_url);
        TextView connect = wifi.findViewById(R.id.btn_connect);
        // Both the shown address and the "disconnect" label must hold; the label alone does not
        // show that the address is filled in yet.
        Wait.until("the server", () -> URL.equals(url.getText().toString())
                && wifi.getString(R.string.disconnect).equals(connect.getText().toString()));
    }

    private static View rowWithTitle(RecyclerView rows, String title) {
        // The list is measured and laid out at 480 by 4000 px so its rows exist as child views
        // without a window. Only laid-out children are searched.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(R.id.title_text);
            if (t != null && title.equals(t.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        return read(c);
    }

    /** Posts one form field as multipart/form-data, as the page's form does; fileName null for a plain field. */
    private static String post(String url, String field, String fileName, String value) throws IOException {
        // The boundary is a fixed string. For a plain field the body is "--boundary", a
        // Content-Disposition line, a blank line, the value, then "--boundary--". A file adds a
        // filename and a Content-Type line after the name.
        String boundary = "----form1234";
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        StringBuilder body = new StringBuilder("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(field).append('"');
        if (fileName != null) {
            body.append("; filename=\"").append(fileName).append("\"\r\nContent-Type: text/x-vcard");
        }
        body.append("\r\n\r\n").append(value).append("\r\n--").append(boundary).append("--\r\n");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    private static String read(HttpURLConnection c) throws IOException {
        // HttpURLConnection throws an IOException from getInputStream on an HTTP error status, so
        // callers see error pages as exceptions. The finally clause still disconnects.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Only a refused connection counts as stopped. Any other IOException, such as an error status,
     * returns false, so the polling goes on.
     */
    private static boolean refused(String url) {
        try {
            get(url);
            return false;
        } catch (ConnectException e) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
