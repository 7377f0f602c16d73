/*
 * Handles incoming push messages. A message is acted on only when its data payload carries a
 * non-empty KeyCroll string. That string goes to sendNotification, together with any notification
 * title and body, and then to MainActivity.updateMyActivity. sendNotification splits it on ¶ and
 * takes the first field as a command. RONDA posts a high-importance notification that opens
 * MainActivity with the full string, and CR_SOS starts MainActivity at once with it. Other
 * commands post nothing. Errors in either method are caught and logged through tools.log_croll
 * under their own EX code.
 */
package com.evdetor.controlrollapp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "TAG:";
    private static final String CANAL = "rondas";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            String from = remoteMessage.getFrom();
            // Stays empty when the data map is empty or lacks the key, and an empty key skips all
            // further handling.
            String keyCroll = "";

            if( remoteMessage.getData().isEmpty() == false ) {
                keyCroll = remoteMessage.getData().getOrDefault("KeyCroll", "");
            }

            // For data-only messages the title and body stay empty strings.
            String cuerpoNoti = "";
            String tituloNoti = "";
            if( remoteMessage.getNotification() != null) {
                cuerpoNoti = remoteMessage.getNotification().getBody();
                tituloNoti = remoteMessage.getNotification().getTitle();
            }

            // CARGAR NOTIFICACION
            if( !keyCroll.isEmpty() ) {
                // sendNotification catches its own errors, so a failure there still lets the
                // MainActivity update run.
                sendNotification(cuerpoNoti, tituloNoti, keyCroll);

                MainActivity.updateMyActivity(getApplicationContext(), keyCroll, tools.activityMain);
            }
        } catch (Exception e) {
            tools.log_croll(getApplicationContext(), "EX 0001-" + e.getMessage());
        }
    }

    private void sendNotification(String messageBody, String titulo, String dataNoti) {

        try {

            if (dataNoti.isEmpty()) {
                return;
            }

            // Campos separados por ¶; el primero es el comando
            String[] campos = dataNoti.split("\\¶");

            String comando = campos[0];

            if( comando.equals("RONDA") ) {

                // This keeps the low 8 bits of the time, so ids range over 0–255. For example, a
                // time ending in 0x1234 gives 52. Notifications that land on the same id replace
                // each other. The id is also the request code, so each one keeps its own data.
                int intentId = (int) (System.currentTimeMillis() & 0xFFL);

                Intent intent;

                intent = new Intent(this, MainActivity.class);

                // The whole KeyCroll string travels in the extra, not just the command field.
                intent.putExtra("KeyCroll", dataNoti);

                PendingIntent pendingIntent;

                // From Android 12 (API S) every PendingIntent must declare its mutability;
                // FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent that
                // already exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent =
                            PendingIntent.getActivity(this,
                                    intentId, intent,
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                } else {
                    pendingIntent =
                            PendingIntent.getActivity(this,
                                    intentId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Creating a channel whose id already exists keeps the existing channel, so
                // repeating this for each message does not reset user settings.
                notificationManager.createNotificationChannel(new NotificationChannel(CANAL, "Rondas", NotificationManager.IMPORTANCE_HIGH));

                Notification notification =
                        new Notification.Builder (getApplicationContext(), CANAL)
                                .setContentTitle(titulo)
                                .setContentText(messageBody)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentIntent(pendingIntent).build();

                // 0x10 is autocancel
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                notificationManager.notify(intentId , notification);
            } else if (campos[0].equals("CR_SOS")) {
                Intent intent;

                intent = new Intent(this, MainActivity.class);
                // Starting an activity from a service context requires NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("KeyCroll", dataNoti);

                startActivity(intent);
            }
        } catch (Exception e) {
            tools.log_croll(getApplicationContext(), "EX 0002-" + e.getMessage());
        }
    }

}
