/*
 * Wraps a NotificationCompat builder bound to a single notification channel. The constructor
 * registers the channel when the SDK level allows and creates the builder. createNotification and
 * the optional setters fill in the builder; showNotification posts it under a new id and returns
 * that id. The progress methods repost the same builder under an id the caller passes, and since
 * every post builds from this one shared builder, settings carry over between posts.
 */
package com.dordanor.Utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class Notification {
    private Context mContext;

    /**
     * Used both as the channel id and as the user-visible channel name.
     */
    private CharSequence mChannelId = "";
    private String mDescription = "";
    private int mImportance = NotificationManager.IMPORTANCE_DEFAULT;

    private NotificationCompat.Builder mBuilder = null;
    private NotificationManagerCompat mNotificationManager;
    /**
     * Id of the last post. Starting at -1 makes the first showNotification use 0.
     */
    private int mNotificationId = -1;

    private int PROGRESS_MAX = 100;
    private int PROGRESS_CURRENT = 0;


    //Constructor with channel name and channel description
    public Notification(Context context, CharSequence channelId, String description) {
        this(context, channelId, description, NotificationManager.IMPORTANCE_DEFAULT );
    }

    //Constructor with channel name, channel description and importance of notifications
    public Notification(Context context, CharSequence channelId, String description, int importance) {
        mChannelId = channelId;
        mDescription = description;
        mImportance = importance;
        mContext = context;

        createNotificationChannel();

        mBuilder = new NotificationCompat.Builder(context, channelId.toString());
        mNotificationManager = NotificationManagerCompat.from(context);
    }


    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if(mImportance == -1){
                mImportance = NotificationManager.IMPORTANCE_DEFAULT;
            }
            NotificationChannel channel = new NotificationChannel(mChannelId.toString(), mChannelId, mImportance);
            channel.setDescription(mDescription);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void createNotification(int smallIcon, CharSequence title, CharSequence text, int priority) {
        mBuilder.setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(priority);
    }

    public void setLongText(CharSequence text) {
        mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(text));
    }

    public void setNotificationIntent(Intent intent) {
        // Starts the activity in a fresh task and clears any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The request code mNotificationId + 1 is the id that the next showNotification will use,
        // for example 0 before the first show. Each shown notification therefore gets its own
        // PendingIntent instead of updating the previous one's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mNotificationId + 1, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent).setAutoCancel(true);
    }

    public void setAutoCancel() {
        mBuilder.setAutoCancel(true);
    }

    public void addProgressBar() {
        // Starts the bar at 0 of 100, as a determinate bar.
        mBuilder.setProgress(PROGRESS_MAX, PROGRESS_CURRENT, false);
    }

    public void updateProgressBar(int notificationId, int progress) {
        // progress is read against a maximum of 100, so 50 shows the bar half full. The id must be
        // one returned by showNotification so that the existing notification is updated instead of
        // a new one being posted.
        mBuilder.setProgress(PROGRESS_MAX, progress, false);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    public void endProgressBar(int notificationId, CharSequence text) {
        // A maximum of 0 removes the bar and leaves the new text in its place.
        mBuilder.setContentText(text)
                .setProgress(0,0,false);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    public int showNotification() {
        // The id is incremented before posting, so successive calls on one instance use ids 0, 1,
        // 2.
        mNotificationId++;
        mNotificationManager.notify(mNotificationId, mBuilder.build());
        return mNotificationId;
    }

    public void removeNotification(int notificationId) {
        mNotificationManager.cancel(notificationId);
    }
}
