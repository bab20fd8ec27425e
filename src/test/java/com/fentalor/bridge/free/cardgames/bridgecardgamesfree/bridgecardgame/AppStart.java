package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its Android host here, and prints what the screen holds. Not a
 * test: the README's start command runs it. The launcher intent starts the app; -Dactivity=NAME
 * starts that activity of the app by an explicit intent instead, as `am start -n` would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost.installFirebase();
        String name = System.getProperty("activity");
        Intent intent = name == null
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(AppHost.PACKAGE)
                : new Intent().setClassName(AppHost.PACKAGE, AppHost.PACKAGE + "." + name);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.runFor(3000);
        System.out.println("Screen of " + type.getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
    }

    /** One line for each view with an id or a text: its id, class, visibility, text or page. */
    private static void print(View view, String indent) {
        String line = "";
        if (view.getId() != View.NO_ID) {
            try {
                line = view.getResources().getResourceEntryName(view.getId()) + " ";
            } catch (Resources.NotFoundException e) {
                // An id made at run time has no name: the view is printed only for its text.
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += "\"" + ((TextView) view).getText() + "\" ";
        }
        if (view instanceof WebView) {
            line += "page " + ((WebView) view).getUrl() + " ";
        }
        if (!line.isEmpty()) {
            String shown = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
            System.out.println(indent + line + "(" + view.getClass().getSimpleName() + ", " + shown + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
