/*
 * Holds the sync icon and the notification that a background caching run updates. Every icon
 * method does nothing until the main screen stores the icon, and setNotificationProgress does
 * nothing until showNotification has built the builder. Progress is a percentage from 0 to 100 in
 * both places.
 */
package com.garlalix.defaultapp.ui;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.view.View;
import android.widget.ProgressBar;

/**
 * The application. Shows the progress of a background image caching run in the sync icon of the
 * screen on top and in a notification.
 */
public class BaseApplication extends Application {

    private static final String CHANNEL_ID = "image_caching";
    private static final int NOTIFICATION_ID = 1;
    /** The sync icon; the main screen hands it on when it is created. */
    public ProgressBar mProgressButton;
    private Notification.Builder mNotificationBuilder;

    public void showProgressButton() {
        if (mProgressButton != null) {
            // Reset to 0 before showing, so a new run does not start from the last run's value.
            mProgressButton.setProgress(0);
            mProgressButton.setVisibility(View.VISIBLE);
        }
    }

    public void setProgress(int progress) {
        if (mProgressButton != null) {
            mProgressButton.setProgress(progress);
        }
    }

    public void removeProgressButton() {
        if (mProgressButton != null) {
            mProgressButton.setVisibility(View.GONE);
        }
    }

    public void showNotification(String title, String text, int icon) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists under this id adds no second channel; the title
        // given here also becomes the channel's name.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
        mNotificationBuilder = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon)
                .setOngoing(true)
                .setProgress(100, 0, false);
        // One fixed id, so a second showNotification replaces the first rather than adding
        // another.
        manager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
    }

    public void setNotificationProgress(int progress) {
        if (mNotificationBuilder != null) {
            mNotificationBuilder.setProgress(100, progress, false);
            // Rebuilt and posted again under the same id, which updates the notification's bar.
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }

    public void removeAllNotification() {
        // cancelAll removes every notification of the app, not only this one; clearing the builder
        // stops later progress calls from posting it again.
        getSystemService(NotificationManager.class).cancelAll();
        mNotificationBuilder = null;
    }
}
