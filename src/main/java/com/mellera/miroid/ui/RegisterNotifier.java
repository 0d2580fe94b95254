/*
 * Keeps one ongoing status bar notification for the registration state, with title and icon from
 * RegisterStatus and text naming the current account. When the application's MiroidService exists,
 * the first notification makes the service foreground and later ones replace it under the same
 * shared id. Without the service, the notification manager posts it under the status's own id.
 * notify is synchronized and uses currentStatus_ and lastNotifyUsesService to remove a directly
 * posted previous notification before posting the next. Tapping it brings MainActivity to the
 * front.
 */
package com.mellera.miroid.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.MiroidService;
import com.mellera.miroid.R;

/**
 * Centralizes the registration status notifications shown in the notification bar.
 */
public class RegisterNotifier {
    private final String TAG = "Miroid.RegisterNotifier";

    /*exposed entities*/
    public enum RegisterStatus {
        /**
         * id doubles as the notification id when posting without the service; OK_NO_GK reuses the
         * not-registered title and icon under its own id.
         */
        NOT_REGISTERED (0, R.string.notify_registration_status_not_registered_title, R.drawable.stat_notify_registering ),
        REGISTERING (   1, R.string.notify_registration_status_registering_title,     R.drawable.stat_notify_registering ),
        REGISTERED (    2, R.string.notify_registration_status_registered_title,      R.drawable.stat_notify_registered ),
        ERROR (         3, R.string.notify_registration_status_error_title,           R.drawable.stat_notify_error ),
		OK_NO_GK(       4, R.string.notify_registration_status_not_registered_title,  R.drawable.stat_notify_registering );

        public int id;
        public int titleId;
        public int iconId;

        RegisterStatus(int _id, int _titleId, int _iconId ) {
            id = _id;
            titleId = _titleId;
            iconId = _iconId;
        }
    }

    /*non-exposed entities*/
    private MiroidApplication app_;
    /**
     * Status last posted, or null before the first post and briefly while notify replaces it.
     */
    private RegisterStatus currentStatus_;
    private NotificationManager notificationManager_;
	/**
	 * Records whether the last post went through the service, so later calls update the shared id
	 * instead of calling startForeground again.
	 */
	private boolean lastNotifyUsesService = false;

    public RegisterNotifier(MiroidApplication app) {
        app_ = app;
        notificationManager_ = (NotificationManager) app_.getSystemService( Context.NOTIFICATION_SERVICE);
        // Starts with no notifications from this app showing.
        notificationManager_.cancelAll();
    }

    public void clear() {
        notificationManager_.cancelAll();
    }

    //hybrid approach - if the service is available, it is set to foreground and the notification
    //is updated through it, otherwise the notification manager is used directly.
    public synchronized void notify( final RegisterStatus newStatus ) {
        if (newStatus == null) {
            Log.w(TAG, "Requested notification of incorrect status (null), no notification will be changed.");
            return;
        }

        MiroidService miroidSrvc = app_.getMiroidService();

		if (currentStatus_ != null) {
			//should we clear using the service or with the notificationManager
			if (lastNotifyUsesService && miroidSrvc != null) {
				// A service-posted notification is not cancelled here, because the next post
				// reuses its id and replaces it.
				Log.d(TAG, "Clear previous notification using MiroidService (" + currentStatus_+ ").");
			} else {
				notificationManager_.cancel(currentStatus_.id);
				Log.d(TAG, "Clear previous notification using notificationManager_ (" + currentStatus_ + ").");
			}
			//flag it as being cleared
			currentStatus_ = null;
		}


        CharSequence contentText = "";
		// The alias is empty if absent. CSDVRS shows only the part before the last '@'
		// ("user@host" gives "user"), or nothing when '@' is missing or first. Other builds show
		// "sip:" plus the alias, or a guest label when it contains __guest__.
		String sip_alias = app_.getCoreSettings().optString("sip_alias","");
		if (app_.isCSDVRSBuild()) {
			int emailAtIdx = sip_alias.lastIndexOf('@');
			if (emailAtIdx > 0)
				contentText = sip_alias.substring( 0, emailAtIdx );
		}
		else {
			boolean isGuest = sip_alias.contains("__guest__");
			if (isGuest)
				contentText = "sip:" + app_.getString(R.string.guestcall_guest_user_notification);
			else if (sip_alias.length() > 0) {
				contentText = "sip:" + sip_alias;
			}
		}

        // The PendingIntent to launch our activity if the user selects this notification
        int noResultFlags = 0;
        int noRequestCode = 0;
        Intent notificationIntent = new Intent(app_, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
        notificationIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
        PendingIntent contentIntent = PendingIntent.getActivity( app_,
                noRequestCode, notificationIntent, noResultFlags );

        Notification notification = new Notification(newStatus.iconId, "", System.currentTimeMillis());
        // Ongoing, so the user cannot clear it from the notification bar.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.setLatestEventInfo( app_, app_.getString(R.string.app_name) + ": " + app_.getString(newStatus.titleId),
                contentText, contentIntent );

        if (miroidSrvc != null) {
			//notification id shared with the foreground service
			if (lastNotifyUsesService) {
				// Later updates post under the service's id, so the foreground notification is
				// replaced in place.
				notificationManager_.notify(1001337, notification);
			}
			else {
                lastNotifyUsesService = true;
				// First post while the service exists: making it foreground also shows this
				// notification.
				miroidSrvc.startForeground( 1001337, notification);
			}
            Log.d( TAG, "Notification of new status ("+newStatus+") will be displayed in the notification bar [MiroidService]" );
        } else {
			// Without the service, the notification is posted under the status's own id, which the
			// next call cancels through currentStatus_.id.
			lastNotifyUsesService = false;
			notificationManager_.notify( newStatus.id, notification);

            Log.d( TAG, "Notification of new status ("+newStatus+") will be displayed in the notification bar [notificationManager_]" );
        }
        currentStatus_ = newStatus;
    }
}
