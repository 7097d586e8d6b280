/*
 * End-to-end attachment tests against fake XSI and UMS servers, with the system DownloadManager
 * played by its Robolectric shadow. The upload test picks a generated PNG through a hand-answered
 * gallery intent and checks the upload request, the stored bytes and the attachment block of the
 * sent message. The download tests deliver attachments from the fake and wait for the app to hand
 * a request to the DownloadManager. completeDownload then writes the fake's bytes to the request's
 * destination and marks it successful, which stands in for the system download. Shared helpers
 * count and fetch those requests by id.
 */
package org.belrito.iris.attachments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.fragments.AttachmentPreviewFragment;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.ChatScreens;
import org.belrito.iris.testing.FakeUmsServer;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.LegacyStorageDownloads;
import org.belrito.iris.testing.PreferenceScreen;
import org.belrito.iris.testing.SignIn;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.file.Files;
import java.util.Base64;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

/**
 * Send and receive attachments. A photo picked in a conversation (ChatFragment attach →
 * gallery → AttachmentPreviewFragment) goes to the BCAS attachment server of the config
 * (AttachmentUploadManager: start with the XSI login token, then the file) and its link with the
 * message to UMS; a received file is fetched through BCAS and the system DownloadManager (the test
 * plays the DownloadManager) when tapped, or at once as the Auto download setting says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyStorageDownloads.class)
public class AttachmentUploadManagerTest {
    @Rule
    public final AppProcess process = new AppProcess();
    private FakeXsiServer fake;
    private FakeUmsServer ums;

    @After
    public void stop() throws Exception {
        // Each server is closed only if the test got far enough to create it.
        if (fake != null) {
            fake.close();
        }
        if (ums != null) {
            ums.close();
        }
    }

    /**
     * Encodes an all-black RGB image of the given size as PNG bytes with ImageIO. Different sizes
     * give different bytes, so a full photo and its thumbnail can be told apart.
     */
    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void aPhotoFromTheGalleryIsUploadedToTheAttachmentServerAndSentWithTheMessage() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        // The UMS fake is started against the XSI fake, and the delivered message provides the
        // conversation opened below.
        ums = new FakeUmsServer().start(fake);
        ums.deliver("bob@example.test", null, "Send me the plan");
        HomeScreenActivity home = SignIn.home(fake).get();
        ChatFragment chat = ChatScreens.openConversation(home, "Send me the plan");

        chat.getView().findViewById(R.id.sendMedia).performClick();
        SignIn.idle();
        ListView attachMenu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position and id 1 select the second entry of the attach menu.
        attachMenu.performItemClick(attachMenu.getChildAt(1), 1, 1); // "Choose from gallery"
        SignIn.idle();
        // The gallery pick is captured as a for-result intent and answered by hand below, since no
        // gallery app runs.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        byte[] photo = png(64, 48);
        // The photo is written to the app's external cache so that a file Uri can point at it; its
        // name is what the upload must report.
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "site-plan.png");
        Files.write(file.toPath(), photo);
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file))); // the gallery's answer
        // Idling 400 ms gives the preview fragment time to appear before it is looked up by its
        // tag.
        ChatScreens.idleFor(400);
        AttachmentPreviewFragment preview = (AttachmentPreviewFragment) chat.getChildFragmentManager().findFragmentByTag(AttachmentPreviewFragment.TAG);
        preview.getView().findViewById(R.id.done).performClick(); // "Send"

        // Polls, idling 100 ms each round, until a send request reaches the UMS fake, and then
        // yields its message object.
        JsonObject message = SignIn.waitFor(() -> {
            ChatScreens.idleFor(100);
            return ums.last("POST", "/msg/send") != null ? ums.last("POST", "/msg/send").json().getAsJsonObject("message") : null;
        });
        // Only the first upload is taken, because this test sends a single file.
        FakeUmsServer.Upload upload = ums.uploads.values().iterator().next();
        assertEquals("site-plan.png", upload.request.get("filename").getAsString());
        assertEquals("image/png", upload.request.get("mimetype").getAsString());
        // Both conversation members may fetch the file, with the recipient listed first and then
        // the signed-in user.
        assertEquals("[\"bob@example.test\",\"alice@example.test\"]", upload.request.get("allowedusers").toString());
        assertEquals("alice@example.test", upload.request.get("bwuserid").getAsString());
        assertTrue(upload.request.get("token").getAsString().startsWith("ey")); // the XSI login token
        assertArrayEquals(photo, upload.content);
        assertEquals("bob@example.test", message.get("to").getAsString());
        JsonObject original = message.getAsJsonArray("attachments").get(0).getAsJsonObject().getAsJsonObject("original");
        // The link sent with the message is the attachment server's file URL for the upload id
        // that the fake assigned.
        assertEquals("https://localhost:" + ums.port() + "/bcas/files/" + upload.id, original.get("url").getAsString());
        // The checksum is the MD5 of the bytes as 32 lower-case hex digits. Signum 1 keeps the
        // number positive, and %032x keeps leading zeros, so a digest starting with 0x0a prints as
        // 0a, not a.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(photo))), original.get("checksum").getAsString());
        // The size is sent as a decimal string of the byte count.
        assertEquals(String.valueOf(photo.length), original.get("size").getAsString());
    }

    @Test
    public void aReceivedPhotoIsFetchedFromTheAttachmentServerWhenTappedAndThenShown() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = new FakeUmsServer().start(fake);
        // Prepares the storage layout used by the LegacyStorageDownloads shadow before any
        // download is requested.
        LegacyStorageDownloads.deviceStorageLayout();
        byte[] photo = png(80, 60);
        // The message carries an 8×6 PNG thumbnail in Base64, while the file itself is the 80×60
        // PNG.
        ums.deliverAttachment("bob@example.test", "floor-plan.png", "image/png", photo, Base64.getEncoder().encodeToString(png(8, 6)));
        HomeScreenActivity home = SignIn.home(fake).get();
        ChatFragment chat = ChatScreens.openConversation(home, "Bob Builder");
        // Waits until the conversation renders the attachment with its download icon visible.
        View download = SignIn.waitFor(() -> {
            ChatScreens.idleFor(100);
            View v = chat.getView().findViewById(R.id.attachment_download_icon);
            return v != null && v.getVisibility() == View.VISIBLE ? v : null;
        });

        // Counting requests before the tap lets downloadAfter skip any requests from earlier
        // steps.
        int before = downloads();
        download.performClick();
        DownloadManager.Request request = downloadAfter(before);
        FakeUmsServer.Request location = ums.last("GET", FakeUmsServer.BCAS_CONTEXT + "files/");
        // The file location request must carry the user id, with @ URL-encoded as %40, and the XSI
        // token.
        assertTrue(location.path, location.path.contains("bwuserid=alice%40example.test") && location.path.contains("token=ey"));
        // The test plays the download manager, so the file appears on disk only when
        // completeDownload writes it.
        File saved = completeDownload(request);
        assertTrue(saved.getPath(), saved.getPath().endsWith("Connect/Downloads/floor-plan.png"));
        View image = SignIn.waitFor(() -> { // the downloaded photo shows, and a tap opens it in a viewer
            ChatScreens.idleFor(100);
            View v = chat.getView().findViewById(R.id.attachment_image);
            return v.getVisibility() == View.VISIBLE && v.hasOnClickListeners() ? v : null;
        });
        image.performClick();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertTrue(view.getData().toString(), view.getData().toString().endsWith("floor-plan.png"));
    }

    /** How many downloads the app has handed to the system DownloadManager. */
    static int downloads() {
        // Counts the requests recorded by the shadow of the system DownloadManager.
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    /** The download the app hands to the system DownloadManager after the first {@code before} (waits for it). */
    static DownloadManager.Request downloadAfter(int before) {
        ShadowDownloadManager dm = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        // The lambda yields null until the count passes before. It then scans ids 0 to 999 and
        // keeps the last non-null request, so with ids 2 and 5 recorded it returns 5.
        return SignIn.waitFor(() -> {
            ChatScreens.idleFor(100);
            if (dm.getRequestCount() <= before) {
                return null;
            }
            DownloadManager.Request last = null;
            for (long id = 0; id < 1000; id++) { // ids keep counting across tests
                last = dm.getRequest(id) != null ? dm.getRequest(id) : last;
            }
            return last;
        });
    }

    /** Does what the system DownloadManager does: fetches the URL (from the BCAS fake) into the destination, reports success. */
    File completeDownload(DownloadManager.Request request) throws Exception {
        // The cast works because the class-level Config registers LegacyStorageDownloads as the
        // shadow for download requests.
        LegacyStorageDownloads download = (LegacyStorageDownloads) shadowOf(request);
        // The bytes come from the UMS fake at the request's URL, so the file holds exactly what
        // the app asked to fetch.
        byte[] content = ums.fileAt(download.getUri().toString());
        File file = new File(download.getDestination().getPath());
        // The destination folders may not exist yet in the test file system.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        // Total size and bytes so far are set equal and the status is set to successful, so the
        // download reads as complete to anything that queries it.
        download.setTotalSize(content.length);
        download.setBytesSoFar(content.length);
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return file;
    }

    @Test
    public void theAutoDownloadSettingDecidesWhetherAndOverWhichNetworksReceivedFilesAreFetched() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = new FakeUmsServer().start(fake);
        LegacyStorageDownloads.deviceStorageLayout();
        HomeScreenActivity home = SignIn.home(fake).get();
        // Opens settings and then the Auto download screen, whose options are tapped by their
        // labels below.
        Fragment settings = PreferenceScreen.openSettings(home);
        PreferenceScreen.tap(settings, "Auto download");
        Fragment autoDownload = PreferenceScreen.shown(home);

        PreferenceScreen.tap(autoDownload, "Wi-Fi and cellular");
        receive("report.pdf");
        // No download exists yet in this test, so the first request found is the one for
        // report.pdf.
        DownloadManager.Request any = downloadAfter(0);
        // With Wi-Fi and cellular chosen, the request may use metered networks.
        assertTrue(shadowOf(any).getAllowedOverMetered());
        completeDownload(any);

        PreferenceScreen.tap(autoDownload, "Wi-Fi");
        receive("minutes.pdf");
        // One request already exists, so this waits for a second one.
        DownloadManager.Request wifi = downloadAfter(1);
        // The Wi-Fi choice turns off metered networks on the request, and the file still lands in
        // the Downloads folder.
        assertFalse(shadowOf(wifi).getAllowedOverMetered());
        assertTrue(shadowOf(wifi).getDestination().getPath(), shadowOf(wifi).getDestination().getPath().endsWith("/Downloads/minutes.pdf"));
        completeDownload(wifi);

        PreferenceScreen.tap(autoDownload, "Never");
        // File GETs are counted before the next delivery. Because receive waits for the sync and
        // settles, an unchanged count afterwards shows that nothing was fetched under Never.
        int asked = ums.requests("GET", "/bcas/files/").size();
        receive("budget.pdf");
        assertEquals(asked, ums.requests("GET", "/bcas/files/").size());
    }

    /** Bob sends a file; the app learns of it by a sync (pull to refresh on the conversation list). */
    private void receive(String fileName) {
        // The changelog count taken before delivery lets the wait below detect a new sync.
        int synced = ums.handled("GET", "/msg/changelog").size();
        ums.deliverAttachment("bob@example.test", fileName, "application/pdf", fileName.getBytes(), null);
        // The sync is called directly on the HTTP manager singleton rather than through the list
        // gesture.
        org.belrito.iris.http.HttpManager.getInstance().syncMessages();
        SignIn.waitFor(() -> ums.handled("GET", "/msg/changelog").size() > synced ? true : null);
        // Settling after the sync gives any automatic download time to reach the fakes before the
        // caller checks.
        AppProcess.settle();
    }
}
