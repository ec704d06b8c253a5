package com.soldalia.learnenglishconversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTestBase {

    @Test
    public void launcherShowsHomeFirstAndReachesEveryScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(6, tabs.getTabCount());
        assertEquals(0, pager.getCurrentItem());

        List<Class<?>> shown = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            waitFor(() -> true);
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) shown.add(f.getClass());
        }
        assertTrue(shown.contains(Example3Fragment.class));
        assertTrue(shown.contains(HomeFragment.class));
        assertTrue(shown.contains(WordsFragment.class));
        assertTrue(shown.contains(Dow_Fav_Fragment.class));
        assertTrue(shown.contains(FeaturesFragment.class));
    }
}
