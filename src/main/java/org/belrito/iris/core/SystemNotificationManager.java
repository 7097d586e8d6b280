/*
 * Keeps the app's list of raised system notifications, tells one listener about each raise or
 * clear, and tells registered ContentObservers when the list changes. raise either appends a new
 * notification, playing a sound and notifying both sides, or copies the time and tag onto an equal
 * one already stored. Equality is whatever Notification2.equals defines; getNotification relies on
 * it by probing with new Notification2(id). setListener replays every stored notification to the
 * new listener. The list is static and is created again whenever getInstance builds a new
 * instance, for example after destroy.
 */
package org.belrito.iris.core;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callback.DataModelCallback;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.util.IrisUtils;

public class SystemNotificationManager {

    private final Context context;

    private SystemNotificationManager(Context mContext) {
        this.context = mContext;
        observers = new ArrayList<ContentObserver>();
    }

    private static SystemNotificationManager instance;

    /**
     * The new listener immediately receives every stored notification through notifyPending.
     * Passing null just stops the callbacks.
     */
    public void setListener(DataModelCallback systemNotificationListener) {
        this.listener = systemNotificationListener;
        notifyPending();
    }

    private DataModelCallback listener;
    /**
     * Static, but replaced with a new empty list each time getInstance creates an instance.
     */
    private static ArrayList<Notification2> notifications;
    private List<ContentObserver> observers;

    public static SystemNotificationManager getInstance() {
        if (instance == null) {
            instance = new SystemNotificationManager(IrisUtils.getContext());
            notifications = new ArrayList<Notification2>();
        }
        return instance;
    }

    /**
     * Returns the live list itself, so changes made by a caller change this manager's state.
     */
    public ArrayList<Notification2> getNotifications() {
        return notifications;
    }

    /**
     * 
     * This method will add System Notification Bean object in notifications
     * List. If the notification is already in the List then it will just update it.
     * 
     * @param systemNotificationBean
     */
    public void raise(Notification2 systemNotificationBean) {
        if (systemNotificationBean != null && !TextUtils.isEmpty(systemNotificationBean.getMessage())) {
            AppLogger.logVerbose("SystemNotificationManager", "Raised System Notification with the message : "
                    + systemNotificationBean.getMessage());
            Analytics.getInstance().getInternalEvents().logNotification(systemNotificationBean.getMessage(), "raise");

            // A notification with id 1018 first clears any stored notification with that id. That
            // clear logs an event, notifies observers and sends null to the listener before the
            // lookup below runs.
            if (1018 == systemNotificationBean.getId()) {
                Notification2 bean = getNotification(1018);
                if (bean != null) {
                    clearNotification(1018, false);
                }
            }
            // indexOf uses Notification2.equals. A hit means this is an update; a miss means this
            // is a new notification.
            int idx = notifications.indexOf(systemNotificationBean);
            if (idx == -1) {
                // A sound plays only for new notifications: failed_message for id 1004,
                // system_notification for every other id.
                IrisUtils.playNotificationSound(systemNotificationBean.getId() == 1004 ? R.raw.failed_message
                        : R.raw.system_notification);
                notifications.add(systemNotificationBean);
                if (listener != null) {
                    listener.onItemSelected(systemNotificationBean);
                }
                // Observers hear only about additions. An update of an existing entry notifies the
                // listener but not the observers.
                notifyObservers();
            } else {
                // update notification here
                Notification2 tempBean = notifications.get(idx);
                tempBean.setTime(systemNotificationBean.getTime());
                tempBean.setTag(systemNotificationBean.getTag());
                if (listener != null) {
                    listener.onItemSelected(tempBean);
                }
            }
        }
    }

    /**
     * 
     * Remove notification from notifications List. Also call listener.onItem
     * selected(null) if listener is not null. This will inform other
     * subscriber.
     * 
     */
    public void clearNotification(int id, boolean userRemoved) {
        // First check if notifications was already removed.
        Notification2 bean = getNotification(id);
        // Does nothing when the id is not stored, so a second clear of the same id has no effect.
        if (bean != null) {
            // Remove the earlier notifications here
            Analytics.getInstance().getInternalEvents().logNotification(bean.getMessage(), "clear");
            notifications.remove(bean);
            notifyObservers();
            if (listener != null) {
                // The listener receives null to signal that a notification was removed, not the
                // removed object.
                listener.onItemSelected(null);
            }
        }
    }

    /**
     * 
     * @param id
     * @return null If notification is not raised. 
     */
    public Notification2 getNotification(int id) {
        Notification2 bean;
        if (notifications != null) {
            // The probe is built from the id alone, so a match depends on Notification2.equals
            // comparing ids.
            bean = new Notification2(id);
            int idx = notifications.indexOf(bean);
            if (idx != -1) {
                return notifications.get(idx);
            }
        }
        return null;
    }
    public int getCount() {
        return notifications != null ? notifications.size() : 0;
    }

    /**
     * Empties the list without notifying the listener or the observers.
     */
    public void clearAll() {
        notifications.clear();
    }

    public void resetIds() {
        if (notifications != null) {
            for (Notification2 n : notifications) {
                // Sets the total-lines value to -1 on every stored notification, without notifying
                // anyone.
                n.setTotalLines(-1);
            }
        }
    }

    /**
     * The list is emptied and the singleton dropped. The listener and observers stay attached to
     * the old instance.
     */
    public void destroy() {
        clearAll();
        instance = null;
    }

    // Notify pending notifications to the listener. But do not remove the item from
    // pending List.
    public void notifyPending() {
        if (notifications != null && notifications.size() > 0) {
            AppLogger.logVerbose("SystemNotificationManager", "notify pending message");
            for (Notification2 bean : notifications) {
                if (listener != null) {
                    listener.onItemSelected(bean);
                }
            }
        }
    }

    /**
     * Each registered observer gets dispatchChange with selfChange true and the
     * "update_system_notification" URI.
     */
    public void notifyObservers() {
        if (observers != null) {
            for (ContentObserver observer : observers) {
                observer.dispatchChange(true, Uri.parse("update_system_notification"));
            }
        }
    }

    /**
     * Repeated registration of the same observer is ignored, so each observer is dispatched once
     * per change.
     */
    public void registerObserver(ContentObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterObserver(ContentObserver observer) {
        if (observers.contains(observer)) {
            observers.remove(observer);
        }
    }

}
