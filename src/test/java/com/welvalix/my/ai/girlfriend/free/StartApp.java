/*
 * Boots the app under Robolectric from SplashNewActivity and builds each activity it starts, until
 * one starts nothing. It then prints that screen's class, action bar title and visible texts.
 */
package com.welvalix.my.ai.girlfriend.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of starting the app (README's start command, left out of the test run): launches the
 * manifest's launcher activity, follows where it routes, and prints the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server is started before any screen is built, so requests made during setup have
        // something to reach.
        StubServer.ensureStarted();
        Activity activity = Robolectric.buildActivity(SplashNewActivity.class).setup().get();
        Intent next;
        // Each step builds the next screen from the recorded intent, so extras carry over.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Reached: " + activity.getClass().getName());
        // The cast assumes the last screen is an AppCompatActivity with a support action bar.
        // Otherwise this line throws.
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in brackets. With no hint that gives "[null]",
            // which is dropped.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.equals("[null]")) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
