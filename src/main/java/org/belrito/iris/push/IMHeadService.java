package org.belrito.iris.push;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.core.PermissionManager;
import org.belrito.iris.customviews.StyledTextFactory;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * "Chat head": a floating avatar of the last sender drawn over other apps (SYSTEM_ALERT_WINDOW)
 * while the app is in the background, with the unread count as a badge. Started with a chat push
 * bundle to show or update the head, or with the imhead_update_unreadcount action to update only
 * the badge. It can be dragged; a tap opens the conversation and removes it. Stopping the service
 * removes it too.
 */
public class IMHeadService extends Service {

    private static final String TAG = IMHeadService.class.getSimpleName();

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View headView;
    private ImageView avatarView;
    private TextView badgeView;
    private Bundle lastMessage;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing can be drawn without the overlay permission, so the service ends at once.
        if (intent == null || !PermissionManager.hasOverlayPermission(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (getString(R.string.imhead_update_unreadcount).equals(intent.getAction())) {
            int unreadCount = PreferenceUtil.getUserInt("notification_unread_count", 0);
            // Only a head already on screen is updated; once nothing is unread it goes away.
            if (headView == null || unreadCount <= 0) {
                stopSelf();
            } else {
                updateBadge(unreadCount);
            }
            return START_NOT_STICKY;
        }

        // Push data without extras leaves the head as it is.
        Bundle data = intent.getExtras();
        if (data == null) {
            return START_NOT_STICKY;
        }
        // Kept for openConversation, which reads the thread and message ids of the latest push.
        lastMessage = data;
        // The view is created only by the first push; later pushes reuse it and only change the
        // avatar and the badge.
        showHead();
        String sender = data.getString("sender");
        Bitmap photo = IrisUtils.loadVCardPhoto(sender);
        if (photo != null) {
            avatarView.setImageBitmap(IrisUtils.cropToCircle(photo));
        } else {
            String displayName = data.getString("display-name", sender);
            avatarView.setImageDrawable(new StyledTextFactory(this).createStyledText(
                    getResources().getDimensionPixelSize(R.dimen.FixedXLargeStyle),
                    IrisUtils.getInitialsFromNames(displayName, null), -1, 2));
        }
        // The count carried by the push wins; the stored count is only the fallback.
        updateBadge(data.getInt("unreadcount", PreferenceUtil.getUserInt("notification_unread_count", 0)));
        return START_NOT_STICKY;
    }

    private void showHead() {
        if (headView != null) {
            return;
        }
        int size = getResources().getDimensionPixelSize(R.dimen.FixedXLargeStyle);
        FrameLayout head = new FrameLayout(this);
        avatarView = new ImageView(this);
        head.addView(avatarView, new FrameLayout.LayoutParams(size, size));
        badgeView = new TextView(this);
        badgeView.setBackgroundResource(R.drawable.roundcorner_light_blue);
        badgeView.setTextColor(0xFFFFFFFF);
        badgeView.setGravity(Gravity.CENTER);
        head.addView(badgeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        head.setOnTouchListener(new HeadTouchListener());

        // From Android O apps may add overlays only as TYPE_APPLICATION_OVERLAY; TYPE_PHONE is the
        // type for older releases.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves the keyboard and the back key to the app underneath.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // TOP|LEFT makes x and y offsets from the top-left corner, which the drag listener changes
        // directly.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        // Starts two head sizes below the top edge.
        layoutParams.y = size * 2;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        try {
            // headView is set only once the window is added, so onDestroy removes only an attached
            // view. addView throws when the system refuses the overlay.
            windowManager.addView(head, layoutParams);
            headView = head;
        } catch (RuntimeException e) {
            AppLogger.logException(TAG, e.getMessage(), e);
            stopSelf();
        }
    }

    private void updateBadge(int unreadCount) {
        if (badgeView == null) {
            return;
        }
        badgeView.setText(String.valueOf(unreadCount));
        // Zero or less hides the badge but keeps the head.
        badgeView.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the conversation of the last message, the way its notification does.
     */
    private void openConversation() {
        Intent intent = new Intent(this, SplashActivity.class);
        // A service context needs NEW_TASK to start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (lastMessage != null) {
            // Falls back to the sender when the push has no thread id.
            String threadId = lastMessage.getString("threadId", lastMessage.getString("sender"));
            if (!TextUtils.isEmpty(threadId)) {
                intent.putExtra("threadId", threadId);
            }
            String msgId = lastMessage.getString("msgId");
            if (!TextUtils.isEmpty(msgId)) {
                intent.putExtra("msgId", msgId);
            }
            String msgType = lastMessage.getString("msg-type");
            if (msgType != null) {
                intent.putExtra("launch-type", msgType);
            }
        }
        startActivity(intent);
        // Stopping removes the head through onDestroy.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (headView != null) {
            try {
                // Removing can throw when the window is already gone; the service is destroyed
                // either way.
                windowManager.removeView(headView);
            } catch (RuntimeException e) {
                AppLogger.logException(TAG, e.getMessage(), e);
            }
            headView = null;
        }
        super.onDestroy();
    }

    /**
     * Drags the head with the finger; a touch that does not move is a tap.
     */
    private class HeadTouchListener implements View.OnTouchListener {
        /**
         * Distance in pixels a finger must move before the touch counts as a drag.
         */
        private final int touchSlop = ViewConfiguration.get(IMHeadService.this).getScaledTouchSlop();
        private int startX, startY;
        private float downX, downY;
        private boolean moved;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the view moves under the finger,
                    // which would shift view-relative ones.
                    startX = layoutParams.x;
                    startY = layoutParams.y;
                    downX = event.getRawX();
                    downY = event.getRawY();
                    moved = false;
                    // Returning true for DOWN is what delivers the MOVE and UP events that follow.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int dx = (int) (event.getRawX() - downX);
                    int dy = (int) (event.getRawY() - downY);
                    // Once past the slop the drag goes on, even if the finger comes back near its
                    // start.
                    if (moved || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        moved = true;
                        layoutParams.x = startX + dx;
                        layoutParams.y = startY + dy;
                        windowManager.updateViewLayout(view, layoutParams);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // Only a touch that never left the slop opens the conversation.
                    if (!moved) {
                        openConversation();
                    }
                    return true;
                default:
                    return false;
            }
        }
    }
}
