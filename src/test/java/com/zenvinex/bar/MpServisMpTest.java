/*
 * Robolectric tests that start the accessibility service the way Android does and then check the
 * one bar the WindowManager holds. The helpers read that bar, its layout params, its buttons and
 * the resource ids their icons were made from. The tests write settings to shared preferences and
 * then either connect the service or send it a "guncelle" command. They check how those settings
 * change the bar's position, size, order, icons and alpha, and what long presses, notifications
 * and teardown do to it. JUnit makes a new instance for each test, so each test gets its own
 * service.
 */
package com.zenvinex.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Drives MpServisMp as Android does and reads the bar from what the WindowManager holds. */
@RunWith(RobolectricTestRunner.class)
public class MpServisMpTest {

    /**
     * These are the preferences the tests edit with apply() before they connect the service or
     * send it a command, so each new bar is built from these values.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.zenvinex.bar", Context.MODE_PRIVATE);
    /**
     * create() only runs onCreate. Nothing is shown until the test calls onServiceConnected,
     * because a "guncelle" sent before that adds no view.
     */
    private final ServiceController<MpServisMp> controller = Robolectric.buildService(MpServisMp.class).create();
    private final MpServisMp service = controller.get();

    /**
     * These are the views the window manager currently holds. An empty list means the bar has been
     * removed.
     */
    private List<View> shown() {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private LinearLayout bar() {
        // Exactly one view must be shown, so a rebuild that added a second bar without removing
        // the first would fail here.
        assertEquals(1, shown().size());
        return (LinearLayout) shown().get(0);
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) bar().getLayoutParams();
    }

    private ImageButton button(int index) {
        return (ImageButton) bar().getChildAt(index);
    }

    private List<Integer> order() {
        // Reads the ids of the first three children in the order they appear. By default they are
        // recent, home, back.
        return Arrays.asList(button(0).getId(), button(1).getId(), button(2).getId());
    }

    private int icon(int index) {
        // The shadow returns the resource id the drawable was created from, so it can be compared
        // with R.drawable or R.mipmap constants.
        return shadowOf(button(index).getDrawable()).getCreatedFromResId();
    }

    private NotificationManager notifications() {
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void send(String action) {
        // The intent carries only an action. The flags are 0 and the start id is 1.
        controller.withIntent(new Intent(action)).startCommand(0, 1);
    }

    @Test
    public void connectingShowsTheDefaultBarAtTheBottom() {
        service.onServiceConnected();

        assertEquals(Gravity.BOTTOM, params().gravity);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params().width);
        // When nothing is set, the bar is 10 px high, spans the full width at the bottom and is
        // fully opaque (alpha 255).
        assertEquals(10, params().height);
        assertEquals(LinearLayout.HORIZONTAL, bar().getOrientation());
        assertEquals(255, bar().getBackground().getAlpha());
        assertEquals(Arrays.asList(R.id.recent, R.id.home, R.id.back), order());
        assertEquals(R.drawable.ic_sysbar_recent, icon(0));
        assertEquals(R.drawable.ic_sysbar_home, icon(1));
        assertEquals(R.drawable.ic_sysbar_back, icon(2));
    }

    @Test
    public void buttonsPerformBackHomeAndRecents() {
        service.onServiceConnected();

        bar().findViewById(R.id.back).performClick();
        bar().findViewById(R.id.home).performClick();
        bar().findViewById(R.id.recent).performClick();

        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME,
                AccessibilityService.GLOBAL_ACTION_RECENTS), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void guncelleRebuildsTheBarAtEachPosition() {
        service.onServiceConnected();
        // Size 40 becomes the width when the bar is on a side and the height when it is at the top
        // or bottom.
        prefs.edit().putInt("pref_PrefNavSize", 40).apply();
        // Indexed by pref_NavPosition: 0 is bottom, 1 is end, 2 is start and 3 is top.
        int[] gravities = {Gravity.BOTTOM, Gravity.END, Gravity.START, Gravity.TOP};

        for (int position = 0; position < 4; position++) {
            prefs.edit().putInt("pref_NavPosition", position).apply();
            send("guncelle");

            // Positions 1 and 2 are the sides, where the bar is a full-height vertical column.
            boolean side = position == 1 || position == 2;
            assertEquals(gravities[position], params().gravity);
            assertEquals(side ? 40 : WindowManager.LayoutParams.MATCH_PARENT, params().width);
            assertEquals(side ? WindowManager.LayoutParams.MATCH_PARENT : 40, params().height);
            assertEquals(side ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL, bar().getOrientation());
        }
    }

    @Test
    public void guncelleAppliesStyleTransparencyOrderAndColouredIcons() {
        service.onServiceConnected();
        prefs.edit().putInt("pref_IconPosition", 5).putInt("pref_PrefNavTransparency", 100)
                .putBoolean("pref_BackButtonPos", true).apply();
        send("guncelle");

        assertEquals(Arrays.asList(R.id.back, R.id.home, R.id.recent), order());
        assertEquals(R.drawable.ic_boder_back, icon(0));
        assertEquals(R.drawable.ic_boder_home, icon(1));
        assertEquals(R.drawable.ic_boder_recent, icon(2));
        // A transparency of 100 gives an alpha of 255 − 100 = 155. Setting pref_BackButtonPos
        // reverses the buttons so that back comes first.
        assertEquals(155, bar().getBackground().getAlpha());

        // pref_NavIcon swaps in the mipmap icons and keeps the reversed order.
        prefs.edit().putBoolean("pref_NavIcon", true).apply();
        send("guncelle");

        assertEquals(R.mipmap.mpic_ucgen, icon(0));
        assertEquals(R.mipmap.mpic_yuvarlak, icon(1));
        assertEquals(R.mipmap.ic_kare, icon(2));
    }

    @Test
    public void guncelleBeforeConnectingAndOtherActionsAreIgnored() {
        send("guncelle");
        assertTrue(shown().isEmpty());
        // Before the service is connected, "guncelle" neither shows a bar nor raises a toast.
        assertNull(ShadowToast.getLatestToast());

        service.onServiceConnected();
        prefs.edit().putInt("pref_NavPosition", 3).apply();
        send("other");

        // Position 3 was saved, but an unknown action does nothing, so the bar stays at the
        // bottom.
        assertEquals(Gravity.BOTTOM, params().gravity);
    }

    @Test
    public void longPressMovesTheBarAndSavesThePosition() {
        prefs.edit().putBoolean("pref_PrefLongPress_Location", true).putBoolean("pref_PrefLongPress_Hide", true).apply();
        service.onServiceConnected();

        button(0).performLongClick();
        assertEquals(Gravity.START, params().gravity);
        assertEquals(2, prefs.getInt("pref_NavPosition", -1));

        button(1).performLongClick();
        assertEquals(Gravity.BOTTOM, params().gravity);
        button(1).performLongClick();
        assertEquals(Gravity.TOP, params().gravity);

        button(2).performLongClick();
        assertEquals(Gravity.END, params().gravity);
        assertEquals(1, prefs.getInt("pref_NavPosition", -1));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void longPressHidesTheBarUntilTheNotificationIsTapped() {
        prefs.edit().putBoolean("pref_PrefLongPress_Hide", true).apply();
        service.onServiceConnected();

        // With only the hide flag set, a long press removes the bar and posts one notification,
        // titled with app_name and showing str14.
        button(1).performLongClick();

        assertTrue(shown().isEmpty());
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(service.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(service.getString(R.string.str14), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notification's intent targets the service. Delivering it through startCommand brings
        // the bar back at the bottom, the position that was saved.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        controller.withIntent(tap).startCommand(0, 2);

        assertEquals(MpServisMp.class.getName(), tap.getComponent().getClassName());
        assertEquals(Gravity.BOTTOM, params().gravity);
    }

    @Test
    public void interruptAndDestroyTakeTheBarAway() {
        service.onServiceConnected();
        service.onInterrupt();
        assertTrue(shown().isEmpty());

        // After onInterrupt, "guncelle" does not restore the bar. Only a new onServiceConnected
        // does.
        send("guncelle");
        assertTrue(shown().isEmpty());

        service.onServiceConnected();
        controller.destroy();
        assertTrue(shown().isEmpty());
    }

    @Test
    public void aBadStyleShowsAToastAndAFixedOneBringsTheBarBack() {
        service.onServiceConnected();
        // Style 29 is rejected: no bar is shown, and the toast text contains the bad number.
        // Changing to style 2 and sending "guncelle" again rebuilds the bar with the ic_rect2
        // icons.
        prefs.edit().putInt("pref_IconPosition", 29).apply();
        send("guncelle");

        assertTrue(shown().isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("29"));

        prefs.edit().putInt("pref_IconPosition", 2).apply();
        send("guncelle");

        assertEquals(R.drawable.ic_rect2_home, icon(1));
    }
}
