package com.zenmevik.drivestrike;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app on its host (Robolectric) against the stand-in server, launches the
 * setup screen as the launcher does and prints what it shows. Run by the README's start command;
 * it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // app() also creates the server, so its url is known here.
        DriveStrikeApp app = TestSupport.app();
        System.out.println("Management server (stand-in): " + TestSupport.server().url());

        // Started with the package's launcher intent, as the home screen would start it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    /**
     * Prints visible views depth first, with the children of a group in order. A hidden group
     * hides everything it holds.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // RadioButton is a Button and Button is a TextView, so the most specific type must be
        // tested first or every button would print as plain text.
        if (view instanceof RadioButton) {
            System.out.println((((RadioButton) view).isChecked() ? "(o) " : "( ) ") + ((TextView) view).getText());
        } else if (view instanceof Button) {
            System.out.println("[ " + ((TextView) view).getText() + " ]");
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
