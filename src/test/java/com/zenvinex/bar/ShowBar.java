package com.zenvinex.bar;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start under Robolectric, which plays Android: it creates the service and connects it, as Android
 * does once the user turns it on under Settings > Accessibility, then prints the bar that the
 * WindowManager shows. Its name keeps it out of the test run; start it with mvn test -Dtest=ShowBar.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowBar {

    @Test
    public void start() {
        MpServisMp service = Robolectric.buildService(MpServisMp.class).create().get();
        service.onServiceConnected();

        WindowManager windowManager = (WindowManager) service.getSystemService(MpServisMp.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            LinearLayout bar = (LinearLayout) view;
            StringBuilder buttons = new StringBuilder();
            for (int i = 0; i < bar.getChildCount(); i++)
                buttons.append(i == 0 ? "" : " - ").append(bar.getChildAt(i).getContentDescription());
            System.out.println("Bar shown: " + side(params.gravity)
                    + ", width " + size(params.width) + ", height " + size(params.height)
                    + ", alpha " + bar.getBackground().getAlpha() + "; buttons " + buttons);
        }
        if (ShadowToast.getLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static String side(int gravity) {
        switch (gravity) {
            case Gravity.BOTTOM: return "bottom";
            case Gravity.END: return "end side";
            case Gravity.START: return "start side";
            case Gravity.TOP: return "top";
        }
        return "gravity " + gravity;
    }

    private static String size(int size) {
        return size == ViewGroup.LayoutParams.MATCH_PARENT ? "full" : size + " px";
    }
}
