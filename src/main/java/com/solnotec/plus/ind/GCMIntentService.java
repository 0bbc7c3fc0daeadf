/*
 * Turns incoming GCM push messages into status-bar notifications that open the Jinhua activity.
 * onMessage branches on the "type" extra: a type ending in "2" becomes a table invitation, built
 * on a background thread from a downloaded picture and a custom layout, whose tap intent carries
 * the room ID and table type that Jinhua.onCreate reads back into Helper. Any other type is passed
 * to CommonUtilities.displayMessage and shown as a plain text notification. onRegistered stores
 * the registration ID in Helper.gcm_reg_id, the same static field Jinhua.onCreate fills at
 * startup.
 */
package com.solnotec.plus.ind;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.solnotec.jinhua.Helper;
import com.solnotec.jinhua.Jinhua;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onError(Context context, String errorId) {

    }

    /**
     * One fixed ID serves every invitation, so a new invitation replaces the one still showing
     * instead of stacking beside it.
     */
    private static int notifyId=101;

    @Override
    protected String[] getSenderIds(Context context) {
        // Must name the same sender that Jinhua.onCreate passes to GCMRegistrar.register, or
        // messages sent to that registration are not matched to this app.
        return new String[] { "YOUR_GCM_SENDER_ID" };
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i("GCMBaseIntentService", "Received message");

        String message = intent.getStringExtra("message");

        final String type=intent.getStringExtra("type");
        // For example, "2" or "12" takes the invitation branch, while "1" or "3" falls through to
        // the plain text message.
        if(type.endsWith("2")) {
            String pic = intent.getStringExtra("pic");
            String uname = intent.getStringExtra("uname");
            String roomid = intent.getStringExtra("roomid");
            String ttype = intent.getStringExtra("ttype");
            generateNotification(context, pic, uname, roomid, ttype);
        } else {
            CommonUtilities.displayMessage(context, message);

            // Posted under ID 0, so each plain message replaces the previous one, while
            // invitations keep their own ID of 101 and can show at the same time.
            messageNotification(context, message);
        }
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // Overwrites the empty ID that Jinhua.onCreate stored when the device had no registration
        // yet.
        Helper.gcm_reg_id = registrationId;
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {

    }

    private static void messageNotification(Context context, String message) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence title = context.getString(R.string.app_name);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentText(message);
        builder.setContentTitle(title);
        builder.setSmallIcon(R.drawable.icon);
        builder.setTicker("");
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        Intent intent = new Intent(context, Jinhua.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This intent carries no extras, so Jinhua.onCreate finds no bundle and leaves the room ID
        // and table type in Helper unchanged.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();

        nm.notify(0, notification);
    }

    public static void generateNotification(final Context context, final String pic,
                                            final String uname, final String roomid, final String ttype) {

        // the picture is downloaded, so the notification is built off the calling thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                final RemoteViews view_custom = new RemoteViews(context.getPackageName(), R.layout.my_notification);

                // A bad URL or a failed download is only logged, and the notification is still
                // posted, just without the downloaded image.
                try {
                    URL picURL = new URL(pic);
                    InputStream picStream = picURL.openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(picStream);
                    picStream.close();
                    view_custom.setImageViewBitmap(R.id.custom_icon, bitmap);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                view_custom.setTextViewText(R.id.tv_custom_title, uname
                        + " join the table,play now!");

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                        context);

                mBuilder.setContent(view_custom)
                        .setContentIntent(getDefaultIntent(context,roomid,ttype))
                        .setWhen(System.currentTimeMillis())
                        .setTicker("new msg")
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setOngoing(false).setSmallIcon(R.drawable.icon);

                Notification notify = mBuilder.build();
                notify.contentView = view_custom;
                // Assigning rather than OR-ing replaces any flags the builder set, leaving only
                // auto-cancel so that a tap dismisses the notification.
                notify.flags = Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(notifyId, notify);
            }
        }).start();
    }

    protected static PendingIntent getDefaultIntent(Context context,String roomid,String ttype) {
        Intent mIntent = new Intent(context, Jinhua.class);
        Bundle b = new Bundle();
        b.putString("game_roomid", roomid);
        b.putString("ttype", ttype);
        mIntent.putExtras(b);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and overwrites its
        // extras, so a tap always opens the room from the latest invitation.
        return PendingIntent.getActivity(context, 1,
                mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
