package com.zenvinex.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.zenvinex.bar", Context.MODE_PRIVATE);
    private final ServiceController<MpServisMp> controller = Robolectric.buildService(MpServisMp.class).create();
    private final MpServisMp service = controller.get();

    private List<View> shown() {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private LinearLayout bar() {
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
        return Arrays.asList(button(0).getId(), button(1).getId(), button(2).getId());
    }

    private int icon(int index) {
        return shadowOf(button(index).getDrawable()).getCreatedFromResId();
    }

    private void send(String action) {
        controller.withIntent(new Intent(action)).startCommand(0, 1);
    }

    @Test
    public void connectingShowsTheDefaultBarAtTheBottom() {
        service.onServiceConnected();

        assertEquals(Gravity.BOTTOM, params().gravity);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params().width);
        assertEquals(10, params().height);
        assertEquals(LinearLayout.HORIZONTAL, bar().getOrientation());
        assertEquals(255, bar().getBackground().getAlpha());
        assertEquals(Arrays.asList(R.id.recent, R.id.home, R.id.back), order());
        assertEquals(R.drawable.ic_sysbar_recent, icon(0));
        assertEquals(R.drawable.ic_sysbar_home, icon(1));
        assertEquals(R.drawable.ic_sysbar_back, icon(2));
    }
}
