/*
 * Robolectric tests drive MainActivity and the Apel service together. Each test starts from an
 * activity built with an "apel_url" extra. It then feeds push messages, new intents or pause and
 * resume steps, and checks the WebView's last loaded URL, started activities, notifications and
 * the static MainActivity.vizibil flag. The helpers idle the main looper first, so queued work
 * runs before results are read.
 */
package ro.valravo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String APEL = "https://app.example/apel/1", ALT = "https://app.example/apel/2";
    /**
     * JUnit makes a new test instance per method, so each test gets its own freshly set up
     * activity.
     */
    final ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).putExtra("apel_url", APEL)).setup();
    final MainActivity a = c.get();
    final ShadowNotificationManager nm = shadowOf(a.getSystemService(NotificationManager.class));

    String incarcat() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a.getBridge().getWebView()).getLastLoadedUrl();
    }

    Intent pornita() {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so a second call with nothing new
        // started gives null.
        return shadowOf(a.getApplication()).getNextStartedActivity();
    }

    static void mesaj(String u) {
        Robolectric.setupService(Apel.class)
            .onMessageReceived(new RemoteMessage(u == null ? Map.of() : Map.of("apel_url", u)));
    }

    @Test
    public void pornireaDeschideApelulDinIntentie() {
        assertEquals(APEL, incarcat());
        assertFalse(a.getBridge().getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel(Apel.CANAL));
    }

    @Test
    public void intentiaNouaDeschideDoarSiteulAppului() {
        // A URL on another host and an intent without the extra both leave APEL loaded, while ALT
        // on the app's host replaces it.
        c.newIntent(new Intent().putExtra("apel_url", "https://alt.example/apel/2")).newIntent(new Intent());
        assertEquals(APEL, incarcat());
        c.newIntent(new Intent().putExtra("apel_url", ALT));
        assertEquals(ALT, incarcat());
        assertFalse(a.getIntent().hasExtra("apel_url"));
    }

    @Test
    public void apelulDeschidePaginaSauSuna() {
        // A message without "apel_url" does nothing; with the activity visible, APEL starts
        // MainActivity directly and posts no notification.
        mesaj(null);
        mesaj(APEL);
        assertEquals(APEL, pornita().getStringExtra("apel_url"));
        assertNull(pornita());
        assertEquals(0, nm.size());
        // Once paused the activity is not visible, so the message rings instead, on the call
        // channel, with the URL in the full-screen intent.
        c.pause();
        mesaj(APEL);
        assertNull(pornita());
        Notification n = nm.getAllNotifications().get(0);
        assertEquals(Apel.CANAL, n.getChannelId());
        assertEquals(APEL, shadowOf(n.fullScreenIntent).getSavedIntent().getStringExtra("apel_url"));
    }

    @Test
    public void reluareaOpresteSoneriaSiDeschideApelulOData() {
        c.pause();
        mesaj(ALT);
        // Resuming cancels the ringing and loads the pending URL; it is handed out only once, so
        // the next resume keeps APEL.
        c.resume();
        assertEquals(0, nm.size());
        assertEquals(ALT, incarcat());
        a.getBridge().getWebView().loadUrl(APEL);
        c.pause().resume();
        assertEquals(APEL, incarcat());
    }

    @Test
    public void pauzaStingeVizibil() {
        c.pause();
        assertFalse(MainActivity.vizibil);
        c.resume();
        assertTrue(MainActivity.vizibil);
    }

    @Test
    public void permisiuneaSeCereOSinguraData() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent s = pornita();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, s.getAction());
        assertEquals("package:ro.valravo.app", s.getDataString());
        // Fără pagina de ecran complet, încearcă detaliile app-ului
        shadowOf(a.getApplication()).checkActivities(true);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            assertThrows(ActivityNotFoundException.class, this::pornita).getMessage());
        ShadowAlertDialog.reset();
        // After the dialog is cleared, a resume must not ask again.
        c.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
