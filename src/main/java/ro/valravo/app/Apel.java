/*
 * A call comes as a push message with an "apel_url": opened at once, or kept pending and rung.
 */
package ro.valravo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class Apel extends FirebaseMessagingService {
    static final String CANAL = "apel";

    /** Canalul pentru apel: importanță mare, cu tonul de apel al telefonului. */
    static void canal(Context c) {
        NotificationChannel ch = new NotificationChannel(CANAL, "Apeluri", NotificationManager.IMPORTANCE_HIGH);
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), null);
        c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /** Oprește soneria. */
    static void opreste(Context c) {
        c.getSystemService(NotificationManager.class).cancel(1);
    }

    /** Apelul în așteptare, dat o singură dată; null dacă nu e. */
    static String deLasat(Context c) {
        SharedPreferences p = c.getSharedPreferences("valravo-apel", MODE_PRIVATE);
        String u = p.getString("apel_url", null);
        p.edit().remove("apel_url").apply();
        return u;
    }

    @Override
    public void onMessageReceived(RemoteMessage mesaj) {
        String u = mesaj.getData().get("apel_url");
        if (u == null) return;
        Intent i = new Intent(this, MainActivity.class).putExtra("apel_url", u)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (MainActivity.vizibil) { // se deschide pe loc, prin onNewIntent
            startActivity(i);
            return;
        }
        getSharedPreferences("valravo-apel", MODE_PRIVATE).edit().putString("apel_url", u).apply();
        canal(this);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CANAL).setSmallIcon(R.drawable.ic_stat_valravo)
            .setContentTitle("Valravo te sună").setCategory(Notification.CATEGORY_CALL)
            .setFullScreenIntent(pi, true).setContentIntent(pi).build();
        n.flags |= Notification.FLAG_INSISTENT; // sună până se răspunde
        getSystemService(NotificationManager.class).notify(1, n);
    }
}
