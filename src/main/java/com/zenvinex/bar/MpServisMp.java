/*
 * Runs as an accessibility service that draws a floating bar of back, home and recent buttons over
 * other apps and forwards each tap to the matching global system action. onServiceConnected
 * inflates the bar, wires the tap handlers and calls applyNavSettings, which reads the shared
 * preferences and rebuilds and re-adds the overlay. Long presses either move the bar, writing a
 * new position and rebuilding, or hide it and post a notification. Tapping that notification sends
 * the "guncelle" action back to onStartCommand, which rebuilds the bar. The overlayShown flag is
 * the state shared across these paths, so the view is never added or removed twice.
 */
package com.zenvinex.bar;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicInteger;

public class MpServisMp extends AccessibilityService {

    /**
     * Icon sets for the back button, indexed by the stored "pref_IconPosition" style. homeIcons
     * and recentIcons use the same order, so one index picks a matching trio. Each array holds 29
     * entries, so valid styles are 0 to 28.
     */
    public static int[] backIcons = {
            R.drawable.ic_sysbar_back,
            R.drawable.ic_nugat_back,
            R.drawable.ic_rect2_back,
            R.drawable.ic_rect3_back,
            R.drawable.ic_bar_back,
            R.drawable.ic_boder_back,
            R.drawable.ic_cdote_back,
            R.drawable.ic_circle2_back,
            R.drawable.ic_circle3_back,
            R.drawable.ic_circle_back,
            R.drawable.ic_curve2_back,
            R.drawable.ic_curve_back,
            R.drawable.ic_ldote_back,
            R.drawable.ic_line2_back,
            R.drawable.ic_line_back,
            R.drawable.ic_mark_back,
            R.drawable.ic_mg_back,
            R.drawable.ic_prohibition_back,
            R.drawable.ic_rect_back,
            R.drawable.ic_shape2_back,
            R.drawable.ic_smile_back,
            R.drawable.ic_square_back,
            R.drawable.ic_star_back,
            R.drawable.ic_talk_back,
            R.drawable.ic_text2_back,
            R.drawable.ic_tilde_back,
            R.drawable.ic_tree_back,
            R.drawable.ic_tryangle_back,
            R.drawable.ic_wry_back
    };
    public static int[] homeIcons = {
            R.drawable.ic_sysbar_home,
            R.drawable.ic_nugat_home,
            R.drawable.ic_rect2_home,
            R.drawable.ic_rect3_home,
            R.drawable.ic_bar_home,
            R.drawable.ic_boder_home,
            R.drawable.ic_cdote_home,
            R.drawable.ic_circle2_home,
            R.drawable.ic_circle3_home,
            R.drawable.ic_circle_home,
            R.drawable.ic_curve2_home,
            R.drawable.ic_curve_home,
            R.drawable.ic_ldote_home,
            R.drawable.ic_line2_home,
            R.drawable.ic_line_home,
            R.drawable.ic_mark_home,
            R.drawable.ic_mg_home,
            R.drawable.ic_prohibition_home,
            R.drawable.ic_rect_home,
            R.drawable.ic_shape2_home,
            R.drawable.ic_smile_home,
            R.drawable.ic_square_home,
            R.drawable.ic_star_home,
            R.drawable.ic_talk_home,
            R.drawable.ic_text2_home,
            R.drawable.ic_tilde_home,
            R.drawable.ic_tree_home,
            R.drawable.ic_tryangle_home,
            R.drawable.ic_wry_home
    };

    public static int[] recentIcons = {
            R.drawable.ic_sysbar_recent,
            R.drawable.ic_nugat_recent,
            R.drawable.ic_rect2_recent,
            R.drawable.ic_rect3_recent,
            R.drawable.ic_bar_recent,
            R.drawable.ic_boder_recent,
            R.drawable.ic_cdote_recent,
            R.drawable.ic_circle2_recent,
            R.drawable.ic_circle3_recent,
            R.drawable.ic_circle_recent,
            R.drawable.ic_curve2_recent,
            R.drawable.ic_curve_recent,
            R.drawable.ic_ldote_recent,
            R.drawable.ic_line2_recent,
            R.drawable.ic_line_recent,
            R.drawable.ic_mark_recent,
            R.drawable.ic_mg_recent,
            R.drawable.ic_prohibition_recent,
            R.drawable.ic_rect_recent,
            R.drawable.ic_shape2_recent,
            R.drawable.ic_smile_recent,
            R.drawable.ic_square_recent,
            R.drawable.ic_star_recent,
            R.drawable.ic_talk_recent,
            R.drawable.ic_text2_recent,
            R.drawable.ic_tilde_recent,
            R.drawable.ic_tree_recent,
            R.drawable.ic_tryangle_recent,
            R.drawable.ic_wry_recent
    };

    /**
     * Inflated once in onServiceConnected and reused. Every rebuild reorders this one view's
     * children and re-adds it to the window manager.
     */
    LinearLayout navLayout;
    ImageButton backButton;
    ImageButton recentButton;
    ImageButton homeButton;

    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    /**
     * True only while navLayout is attached to the window manager. Every removal checks it first,
     * because removing a view that is not attached throws.
     */
    boolean overlayShown = false;

    /**
     * Set once setup has begun. onStartCommand checks it so that a rebuild is not attempted before
     * prefs, windowManager and navLayout exist.
     */
    boolean serviceConnected = false;
    SharedPreferences prefs;
    /**
     * Evaluated once when the class loads and always equals 1. Every notification posted by
     * showUpdateNotification therefore replaces the previous one instead of stacking.
     */
    private static final int notificationId =
            new AtomicInteger(0).incrementAndGet();


    /**
     * The tap handlers are attached here once, because they never change. Long-press handlers
     * depend on the preferences and are reset on every applyNavSettings call.
     */
    @Override
    protected void onServiceConnected() {
        try {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With no parent given, the inflated bar has no layout params of its own. Its size and
            // placement come only from the WindowManager.LayoutParams built in applyNavSettings.
            navLayout = (LinearLayout) inflater.inflate(R.layout.mpservis_layoutmp, null);
            serviceConnected = true;
            prefs = getApplicationContext().getSharedPreferences("com.zenvinex.bar", MODE_PRIVATE);


            // The three buttons are children of the inflated layout. applyNavSettings later
            // detaches and re-adds these same instances in a chosen order.
            backButton = navLayout.findViewById(R.id.back);
            homeButton = navLayout.findViewById(R.id.home);
            recentButton = navLayout.findViewById(R.id.recent);

            // Any failure from the global action is shown as a toast, so a tap never crashes the
            // service.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        performGlobalAction(GLOBAL_ACTION_BACK);
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }

                }
            });

            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        performGlobalAction(GLOBAL_ACTION_HOME);
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }

                }
            });

            recentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        performGlobalAction(GLOBAL_ACTION_RECENTS);
                    } catch (Exception e) {
                        showToast(e.getMessage());
                    }

                }
            });
            // Shows the bar for the first time, using whatever is stored in the preferences.
            applyNavSettings();
        } catch (Exception e) {
            showToast(e.getMessage());
        }
        // Called after the try block, so it runs even when setup threw and only a toast was shown.
        super.onServiceConnected();
    }

    /**
     * Rebuilds the overlay from the current preferences. It removes the old view, picks icons,
     * sets long-press handlers, orders the buttons, builds window params for the stored position
     * and adds the view again. Any exception, such as an out-of-range style index, is caught and
     * shown as a toast, and the bar then stays hidden.
     */
    void applyNavSettings() {
        try {
            // A view can be added to the window manager only once, so the old attachment has to go
            // before the addView at the end.
            if (overlayShown)
                windowManager.removeViewImmediate(navLayout);
            // Cleared before anything below can throw, so a failed rebuild leaves no detached view
            // to remove on the next call.
            overlayShown = false;

            // Position codes: 0 is bottom, 1 is END, 2 is START and 3 is top. Missing keys fall
            // back to the defaults given here.
            int NavPosition = prefs.getInt("pref_NavPosition", 0);
            int buttonStyle = prefs.getInt("pref_IconPosition", 0);
            // Thickness of the bar in pixels. It is the height when the bar is horizontal and the
            // width when vertical, and defaults to 10.
            int NavSize = prefs.getInt("pref_PrefNavSize", 10);
            int NavTransparency = prefs.getInt("pref_PrefNavTransparency", 0);
            boolean NavLongPressPos = prefs.getBoolean("pref_PrefLongPress_Location", false);
            boolean NavLongPressToggle = prefs.getBoolean("pref_PrefLongPress_Hide", false);
            boolean BackButtonPos = prefs.getBoolean("pref_BackButtonPos", false);
            boolean NavColored = prefs.getBoolean("pref_NavIcon", false);



            // When this is on, a fixed set of mipmap icons is used and the stored style index is
            // ignored.
            if (NavColored){
                backButton.setImageResource(R.mipmap.mpic_ucgen);
                homeButton.setImageResource(R.mipmap.mpic_yuvarlak);
                recentButton.setImageResource(R.mipmap.ic_kare);

            }else {
                // All three arrays share one index, so a style of 4 gives the fifth icon of each
                // set.
                backButton.setImageResource(backIcons[buttonStyle]);
                homeButton.setImageResource(homeIcons[buttonStyle]);
                recentButton.setImageResource(recentIcons[buttonStyle]);
            }

            ImageButton firstButton, lastButton;

            // firstButton goes first in the bar (left or top), lastButton goes last, and home always
            // stays in the middle.
            if (BackButtonPos) {
                firstButton = backButton;
                lastButton = recentButton;
            } else {
                firstButton = recentButton;
                lastButton = backButton;
            }


            // Position mode takes priority over hide mode when both are enabled. In this mode
            // firstButton moves the bar to START, lastButton moves it to END, and home toggles between
            // bottom and top.
            if (NavLongPressPos) {

                firstButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Each position handler writes the preference and then rebuilds right
                        // away. The rebuild reads the new value back, so the bar moves
                        // immediately.
                        prefs.edit().putInt("pref_NavPosition", 2).apply();
                        applyNavSettings();
                        return true;
                    }
                });


                homeButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Home toggles between bottom and top. Any value other than 0, including a
                        // side position, goes back to 0, so from END (1) one long press moves the
                        // bar to the bottom.
                        if (prefs.getInt("pref_NavPosition", 0) == 0) {
                            prefs.edit().putInt("pref_NavPosition", 3).apply();
                        } else
                            prefs.edit().putInt("pref_NavPosition", 0).apply();

                        applyNavSettings();
                        return true;
                    }
                });

                lastButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        prefs.edit().putInt("pref_NavPosition", 1).apply();
                        applyNavSettings();
                        return true;
                    }
                });
            } else if (NavLongPressToggle) {

                // In hide mode all three buttons do the same thing: they remove the bar and leave
                // the notification as the way to restore it.
                firstButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showUpdateNotification();
                        return true;
                    }
                });


                homeButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showUpdateNotification();
                        return true;
                    }
                });

                lastButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showUpdateNotification();
                        return true;
                    }
                });
            } else {
                // Clearing the handlers matters because the same button instances persist across
                // rebuilds. Without this, handlers from an earlier mode would keep firing.
                firstButton.setOnLongClickListener(null);
                homeButton.setOnLongClickListener(null);
                lastButton.setOnLongClickListener(null);
            }

            // A view can have only one parent, so the buttons are detached before being re-added
            // in the order chosen above.
            navLayout.removeAllViews();
            navLayout.addView(firstButton);
            navLayout.addView(homeButton);
            navLayout.addView(lastButton);


            // Only codes 0 to 3 build new params. Any other value leaves layoutParams as set by an
            // earlier call.
            switch (NavPosition) {
                case 0:
                    // Not focusable, so key input keeps going to the app underneath. The
                    // translucent pixel format allows the background alpha set below to show
                    // through.
                    layoutParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            NavSize,
                            WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
                    layoutParams.gravity = Gravity.BOTTOM;
                    navLayout.setOrientation(LinearLayout.HORIZONTAL);
                    break;

                // END and START produce vertical bars that span the full screen height, with
                // NavSize as their width.
                case 1:
                    layoutParams = new WindowManager.LayoutParams(
                            NavSize,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
                    layoutParams.gravity = Gravity.END;
                    navLayout.setOrientation(LinearLayout.VERTICAL);
                    break;

                case 2:
                    layoutParams = new WindowManager.LayoutParams(
                            NavSize,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
                    layoutParams.gravity = Gravity.START;
                    navLayout.setOrientation(LinearLayout.VERTICAL);
                    break;

                // Same shape as case 0, anchored at the top instead of the bottom.
                case 3:
                    layoutParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            NavSize,
                            WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);
                    layoutParams.gravity = Gravity.TOP;
                    navLayout.setOrientation(LinearLayout.HORIZONTAL);
                    break;
            }

            // A drawable's alpha runs from 0 to 255, so the transparency is subtracted from full
            // opacity. A setting of 0 gives 255, fully opaque, and 100 gives 155.
            int alpha = 255 - NavTransparency;
            navLayout.getBackground().setAlpha(alpha);
            windowManager.addView(navLayout, layoutParams);
            // Set only after addView succeeds, so a failed add leaves the flag false.
            overlayShown = true;
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * Shows error messages raised anywhere in the service. It uses the application context, so it
     * works from listeners and lifecycle callbacks alike.
     */
    void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The service reacts to no accessibility events. It uses its connection only to draw the
     * overlay and perform global actions.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {

    }

    /**
     * Both flags are cleared only when the overlay was shown. If it was already hidden,
     * serviceConnected keeps its value.
     */
    @Override
    public void onInterrupt() {
        try {
            if (overlayShown) {
                windowManager.removeViewImmediate(navLayout);
                overlayShown = false;
                serviceConnected = false;
            }
        } catch (Exception e) {
            showToast(e.getLocalizedMessage());
        }
    }

    /**
     * Detaches the overlay before the service goes away, so the view is not left attached to the
     * window manager.
     */
    @Override
    public void onDestroy() {
        try {
            if (overlayShown) {
                windowManager.removeViewImmediate(navLayout);
                overlayShown = false;
                serviceConnected = false;
            }
        } catch (Exception e) {
            showToast(e.getLocalizedMessage());
        }
        super.onDestroy();
    }


    /**
     * Handles the intent sent when the hide notification is tapped. A null intent throws in
     * getAction, and the exception is only logged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String actionName = intent.getAction();

            if (actionName != null) {
                // The rebuild runs only after onServiceConnected has set up the fields it uses.
                // Otherwise the request is dropped.
                if (actionName.equals("guncelle"))
                    if (serviceConnected) applyNavSettings();
            }

        } catch (Exception e) {
            Log.d(e.getLocalizedMessage(), e.getLocalizedMessage());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Hides the bar and posts a notification whose tap sends the "guncelle" action to bring it back.
    void showUpdateNotification() {
        try {
            // Removal follows the same rule as in applyNavSettings. The flag is cleared even when
            // nothing was attached.
            if (overlayShown)
                windowManager.removeViewImmediate(navLayout);
            overlayShown = false;

            // An explicit intent back to this same service, so the tap reaches onStartCommand with
            // the "guncelle" action.
            Intent guncelle = new Intent(this, MpServisMp.class);
            guncelle.setAction("guncelle");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across repeated
            // hides instead of creating a new one each time.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, guncelle, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.str14))
                    .setContentIntent(pendingIntent)
                    .build();
            // Ongoing keeps the notification from being swiped away. Auto-cancel removes it once
            // it is tapped and the bar is restored.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Reusing the fixed id replaces any earlier notification, so repeated hides leave only
            // one entry.
            notificationManager.notify(notificationId, notification);
        } catch (Exception e) {
            showToast(e.getLocalizedMessage());
        }
    }
}
