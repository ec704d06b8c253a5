package com.soldalia.learnenglishconversation;

import android.content.Intent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: launches the app through its launcher Intent, as a phone does, waits
 * until the home sections have loaded from the backend, and prints what the home screen shows. Not
 * part of the test run (surefire's default names leave it out).
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Example3Fragment homeScreen = (Example3Fragment) activity.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> !homeScreen.items1.isEmpty() && !homeScreen.items2.isEmpty() && !homeScreen.items3.isEmpty());
        RecyclerView home = homeScreen.getView().findViewById(R.id.recyclerview);
        home.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100000, MeasureSpec.AT_MOST));
        home.layout(0, 0, 1080, home.getMeasuredHeight());

        StringBuilder screen = new StringBuilder(activity.getTitle() + "\n");
        for (int i = 0; i < home.getChildCount(); i++) {
            View row = home.getChildAt(i);
            TextView header = row.findViewById(R.id.tvTitle);
            TextView lesson = row.findViewById(R.id.sectionTextView);
            if (header != null) screen.append("\n").append(header.getText()).append("\n");
            if (lesson != null) screen.append("  - ").append(lesson.getText()).append("\n");
        }
        System.out.println(screen);
    }
}
