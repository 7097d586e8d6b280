/*
 * Robolectric tests of my own profile screen. `start` creates the XSI fake and a presence (UMS)
 * fake before each test, and `stop` closes both afterwards. Tests open the profile from the drawer
 * header or a deep link and wait until the rows are filled from both servers. They then drive the
 * photo and mood controls and check what the UMS fake received. Gallery and crop results are
 * simulated through ShadowActivity, and `serve` backs each URI with a file so the app's content
 * resolver can read the picked picture and the crop screen can write its output. vCards are stored
 * as base64 XML: `vCard` builds them and `photoOf` reads the photo back.
 */
package org.belrito.iris.fragments;

import static org.belrito.iris.testing.PresenceScreens.list;
import static org.belrito.iris.testing.PresenceScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.crop.ImageCropper;
import org.belrito.iris.testing.AppProcess;
import org.belrito.iris.testing.FakeUmsServer;
import org.belrito.iris.testing.FakeXsiServer;
import org.belrito.iris.testing.PresenceScreens;
import org.belrito.iris.testing.Screen;
import org.belrito.iris.testing.SignIn;
import org.belrito.iris.util.MediaPaths;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * My profile (XSI profile + UMS vCard and presence) with its avatar, and the mood text of
 * my presence, edited from the profile header.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileFragmentTest {
    @Rule
    public final AppProcess process = new AppProcess();
    /**
     * Both servers are created in `start` before any test code runs, so `stop` closes them without
     * a null check.
     */
    private FakeXsiServer fake;
    private FakeUmsServer ums;

    @Before
    public void start() throws Exception {
        fake = new FakeXsiServer().withClientLicence().start();
        ums = PresenceScreens.presenceServer(fake);
    }

    @After
    public void stop() throws Exception {
        fake.close();
        ums.close();
    }

    @Test
    public void aPhotoChosenFromTheGalleryIsCroppedAndPublishedInMyVCard() {
        HomeScreenActivity home = SignIn.home(fake).get();
        home.findViewById(R.id.slider_header).performClick(); // the drawer header
        UserProfileFragment profile = shown(home.getSupportFragmentManager(), UserProfileFragment.TAG);
        RecyclerView rows = list(profile, R.id.profile_list);
        // Waiting for the mood text makes sure the presence data has loaded before the other
        // profile rows are checked.
        SignIn.waitFor(() -> texts(rows).contains("In the office") ? true : null);
        assertTrue(texts(rows).containsAll(java.util.Arrays.asList("Alice Tester", "Available", "2025550101", "alice@example.test")));

        // Tapping the photo in the header row opens a dialog of photo actions, which is picked
        // from by its label.
        Screen.rowWith(rows, "Alice Tester").findViewById(R.id.userPhoto).performClick();
        AppProcess.settle();
        Screen.clickRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Choose from gallery");
        AppProcess.settle();
        ShadowActivity homeShadow = shadowOf(home);
        // No gallery app runs under Robolectric, so the test reads the request the app started and
        // answers it itself.
        ShadowActivity.IntentForResult gallery = homeShadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // the gallery app (outside the app) hands back the picture the user picked
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // A 640×480 PNG is written to the cache and registered for the picked URI, so the app can
        // read it through its content resolver.
        serve(home, picked, picture(640, 480));
        homeShadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        AppProcess.settle();

        // the app's own crop screen squares the picture and returns it
        ShadowActivity.IntentForResult crop = homeShadow.getNextStartedActivityForResult();
        // The crop output URI comes from EXTRA_OUTPUT and is backed by the cache file "cropped",
        // so whatever the crop activity writes lands there.
        serve(home, crop.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT), new File(home.getCacheDir(), "cropped"));
        // The app's crop activity really runs here; once it finishes, its result code and intent
        // are passed back to the home screen as the system would.
        ImageCropper.CropActivity cropper = Robolectric.buildActivity(ImageCropper.CropActivity.class, crop.intent).setup().get();
        SignIn.waitFor(() -> cropper.isFinishing() ? true : null);
        homeShadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // Publishing is a PUT of my vCard to UMS under my id, and the fake keeps the body in
        // `vcards`.
        SignIn.waitFor(() -> ums.answered("PUT", "/gateway/v2/userinfo/vcard/" + fake.user.impId) ? true : null);
        byte[] photo = photoOf(ums.vcards.get(fake.user.impId));
        Bitmap avatar = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // The published photo is square at thumbnail size even though the source was 640×480,
        // which shows it was cropped and scaled.
        assertEquals(MediaPaths.getThumbnailSize(), avatar.getWidth());
        assertEquals(MediaPaths.getThumbnailSize(), avatar.getHeight());
    }

    @Test
    public void theAvatarOfMyServerVCardIsKeptAndRemovePhotoPublishesMyVCardWithoutIt() {
        // A vCard with a 96×96 PNG photo is stored on the server before sign-in, so the app
        // fetches it instead of creating one.
        ums.vcards.put(fake.user.impId, vCard("<PHOTO><TYPE>image/png</TYPE><BINVAL>"
                + Base64.getEncoder().encodeToString(png(picture(96, 96))) + "</BINVAL></PHOTO>"
                + "<CATEGORIES><SIPURI>sip:alice@example.test</SIPURI></CATEGORIES>"));
        HomeScreenActivity home = SignIn.home(fake).get();
        // the user's vCard folder (VCARD_LOC) is made off the main thread, and may come after the
        // sign-in's own vCard fetch; opening the profile fetches my vCard again
        String folder = SignIn.waitFor(() -> PreferenceUtil.getUserString("VCARD_LOC", null));
        // The deep link is the app's URL scheme followed by "://profile", and it opens the same
        // profile screen.
        home.handleDeepLink(Uri.parse(home.getString(R.string.CFBundleURLSchemes) + "://profile"), null);
        UserProfileFragment profile = shown(home.getSupportFragmentManager(), UserProfileFragment.TAG);
        // The server photo is kept locally as `<impId>.png` in the vCard folder; waiting for the
        // file shows it was written.
        File avatar = SignIn.waitFor(() -> {
            File stored = new File(folder, fake.user.impId + ".png");
            return stored.exists() ? stored : null;
        });
        RecyclerView rows = list(profile, R.id.profile_list);
        SignIn.waitFor(() -> texts(rows).contains("Alice Tester") ? true : null);
        Screen.rowWith(rows, "Alice Tester").findViewById(R.id.userPhoto).performClick();
        AppProcess.settle();
        Screen.clickRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Remove photo");

        SignIn.waitFor(() -> ums.answered("PUT", "/gateway/v2/userinfo/vcard/" + fake.user.impId) ? true : null);
        // The stored vCard is decoded from base64. Removing the photo must publish it without a
        // PHOTO element and delete the local file.
        String published = new String(Base64.getDecoder().decode(ums.vcards.get(fake.user.impId)), StandardCharsets.UTF_8);
        assertFalse(published, published.contains("<PHOTO>"));
        assertFalse(avatar.exists());
    }

    @Test
    public void theMoodTextIsSetLeftAloneWhenUnchangedAndCleared() {
        HomeScreenActivity home = SignIn.home(fake).get();
        home.findViewById(R.id.slider_header).performClick();
        UserProfileFragment profile = shown(home.getSupportFragmentManager(), UserProfileFragment.TAG);
        RecyclerView rows = list(profile, R.id.profile_list);
        SignIn.waitFor(() -> texts(rows).contains("In the office") ? true : null);

        editMood(profile, rows, "Working from home");
        SignIn.waitFor(() -> ums.answered("POST", "/gateway/superpresence/freetext/") ? true : null);
        AppProcess.settle();
        // A new mood is POSTed with the text in the JSON field "text", and the row then shows it.
        assertEquals("Working from home", ums.last("POST", "/gateway/superpresence/freetext/").json().get("text").getAsString());
        assertTrue(texts(rows).contains("Working from home"));

        // The count covers every method on the freetext path, so sending the same text again must
        // add no request at all.
        int sent = ums.requests(null, "/superpresence/freetext/").size();
        editMood(profile, rows, "Working from home");
        assertEquals(sent, ums.requests(null, "/superpresence/freetext/").size());

        // An empty mood clears it with a DELETE; the row then shows no text and falls back to the
        // hint.
        editMood(profile, rows, "");
        SignIn.waitFor(() -> ums.answered("DELETE", "/gateway/superpresence/freetext/") ? true : null);
        AppProcess.settle();
        TextView mood = Screen.rowWith(rows, "Alice Tester").findViewById(R.id.mood);
        assertEquals("", String.valueOf(mood.getText()));
        assertEquals(home.getString(R.string.mood_hint), String.valueOf(mood.getHint()));
    }

    /** Every text the profile list shows (laid out on a phone screen). */
    private static java.util.List<String> texts(RecyclerView rows) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        // Rows are read through Screen, and every text of each row is collected into one flat
        // list.
        for (android.view.View row : Screen.rows(rows)) {
            texts.addAll(Screen.texts(row));
        }
        return texts;
    }

    /** Taps the mood under my name, types the text over the old one and taps Done. */
    private static void editMood(UserProfileFragment profile, RecyclerView rows, String text) {
        Screen.rowWith(rows, "Alice Tester").findViewById(R.id.mood).performClick();
        // The mood editor opens in the profile's child fragment manager, not in the activity's.
        EditStatusFragment editor = shown(profile.getChildFragmentManager(), EditStatusFragment.TAG);
        ((EditText) editor.getView().findViewById(R.id.mood)).setText(text);
        editor.getView().findViewById(R.id.done).performClick();
        AppProcess.settle();
    }

    private static Bitmap picture(int width, int height) {
        // eraseColor fills every pixel with one opaque colour, so the PNG has real content to
        // decode and crop.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        return bitmap;
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, and compress ignores the quality value for it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void serve(Activity activity, Uri uri, Bitmap picture) {
        // The file name comes from the URI's last segment; for example ".../images/media/42" gives
        // "gallery-42.png".
        File file = new File(activity.getCacheDir(), "gallery-" + uri.getLastPathSegment() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(picture));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        serve(activity, uri, file);
    }

    /**
     * The content resolver reads and writes this file for the uri. (Robolectric opens file and
     * content uris through a ParcelFileDescriptor whose close Java 17 forbids it; the bytes are the
     * same.)
     */
    private static void serve(Activity activity, Uri uri, File file) {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Each read opens a fresh stream on the file, so the crop screen and the upload can both
        // read it from the start.
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                // The IOException is wrapped as unchecked so the lambda needs no throws clause.
                throw new UncheckedIOException(e);
            }
        });
        // A FileOutputStream opened without append truncates the file, so each write replaces the
        // previous picture.
        resolver.registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** A vcard-temp document as UMS keeps it (base64). */
    private static String vCard(String children) {
        // The children are wrapped in a vcard-temp root with a PRODID element, then the whole XML
        // is base64-encoded the way the UMS fake keeps vCards.
        String xml = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><vCard xmlns=\"vcard-temp\">" + children
                + "<PRODID>test</PRODID></vCard>";
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] photoOf(String vCard) {
        String xml = new String(Base64.getDecoder().decode(vCard), StandardCharsets.UTF_8);
        // Group 1 captures the base64 BINVAL text inside PHOTO. Without DOTALL, `.` does not cross
        // line breaks, so the match needs the PHOTO element on one line.
        Matcher m = Pattern.compile("<PHOTO>.*<BINVAL>([^<]+)</BINVAL>.*</PHOTO>").matcher(xml);
        // A vCard with no photo fails here, with the whole decoded XML as the message.
        assertTrue(xml, m.find());
        return Base64.getDecoder().decode(m.group(1));
    }
}
