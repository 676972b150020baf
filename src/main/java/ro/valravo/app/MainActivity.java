/*
 * Hosts the app's web content in a Capacitor WebView and loads call pages into it. Each launch or
 * new intent carrying an "apel_url" extra on the app's site opens that page. Each resume sets the
 * static vizibil flag, calls Apel.opreste and loads any URL returned by Apel.deLasat. On Android
 * 14+ it asks once for full-screen notification permission.
 */
package ro.valravo.app;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    // Dacă activitatea e în prim-plan (setat în onResume, șters în onPause).
    static volatile boolean vizibil = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ecran de margine la margine
        EdgeToEdge.enable(this);
        // Poate porni sunetul fără gest al utilizatorului
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv != null) wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Canalul pentru apel, creat din timp
        Apel.canal(this);
        // Handles the launch intent; an ordinary start from the icon has no extra and changes
        // nothing.
        deschide(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Aducerea app-ului în față lovește aceeași instanță → cheia apelului vine prin intenția proaspătă
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent rather than the one the activity was
        // first created with.
        setIntent(intent);
        deschide(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        vizibil = true;
        Apel.opreste(this); // app-ul e pe ecran ⇒ apelul a fost văzut
        String de = Apel.deLasat(this); // apel rămas în așteptare — îl deschidem acum
        if (de != null) incarca(de);
        cerePermisiune(); // ca să sune apelul lui și cu telefonul blocat
    }

    @Override
    public void onPause() {
        vizibil = false;
        super.onPause();
    }

    /** Deschide pagina de apel primită prin intenție (doar adrese de pe site-ul app-ului).
     *  Orice altceva (boot normal din iconiță) trece netulburat. */
    private void deschide(Intent intent) {
        if (intent == null) return;
        String u = intent.getStringExtra("apel_url");
        if (u == null || !u.startsWith("https://app.example/")) return;
        intent.removeExtra("apel_url"); // livrată o singură dată
        incarca(u);
    }

    private void incarca(String url) {
        // Loads nothing if the bridge or its WebView is not available yet.
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        // Pe firul UI
        if (wv != null) wv.post(() -> wv.loadUrl(url));
    }

    /** Permisiunea „notificări pe ecran complet” (Android 14+). Cerută o singură dată,
     *  deschizând pagina de setări potrivită. */
    private void cerePermisiune() {
        // API level 34 is Android 14, where canUseFullScreenIntent exists; older versions skip the
        // prompt entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null || nm.canUseFullScreenIntent()) return;
        SharedPreferences p = getSharedPreferences("valravo-apel-setari", MODE_PRIVATE);
        if (p.getBoolean("intrebat", false)) return; // o singură întrebare
        // The flag is saved before the dialog appears, so closing it or choosing "later" still
        // counts as the single ask.
        p.edit().putBoolean("intrebat", true).apply();
        new AlertDialog.Builder(this)
            .setTitle("Lasă-l pe Valravo să te sune")
            .setMessage("Ca apelul lui să apară pe tot ecranul (și cu telefonul blocat), pornește „Notificări pe ecran complet” pentru Valravo.")
            .setPositiveButton("Deschide setările", (d, w) -> {
                // If the dedicated full-screen-intent settings screen cannot be started, the catch
                // falls back to the app's general details settings page.
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + getPackageName())));
                } catch (Exception e) {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
                }
            })
            .setNegativeButton("Mai târziu", null)
            .show();
    }
}
