/*
 * Sets up the main screen: a toolbar whose search box queries lessons, and a ViewPager of
 * fragments whose tabs come from the R.array.tabs strings. A submitted query builds a Parse query
 * in search(), and its callback fills the shared SearchResultAdapter and shows the searchResults
 * list over the pager. Clearing the search text or pressing back hides that list again. onCreate
 * must run before the menu callbacks because they use searchResults and searchAdapter.
 */
package com.soldalia.learnenglishconversation;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.soldalia.learnenglishconversation.adapter.SearchResultAdapter;
import com.soldalia.learnenglishconversation.utilities.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Launcher: a toolbar with the lesson search, and tabs over the app's screens, Home first. Search
 * results cover the tabs until the search is closed.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The list of search hits; it stays hidden until a search completes and is hidden again by
     * back or an empty query.
     */
    RecyclerView searchResults;
    /**
     * One adapter is reused for every search, and each result replaces the previous hits through
     * replaceWith.
     */
    SearchResultAdapter searchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        // The tabs array sets both the page count and the titles, so a sixth entry or more would
        // open a FeaturesFragment page for each extra position.
        final String[] tabs = getResources().getStringArray(R.array.tabs);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new Example3Fragment();
                    case 1:
                        return new HomeFragment();
                    case 2:
                        return new WordsFragment();
                    case 3:
                        // Downloads and favourites share one fragment class, and a one-element
                        // list tells each page which set to show.
                        return Dow_Fav_Fragment.newInstance(new ArrayList<>(Arrays.asList("f_downloads")));
                    case 4:
                        return Dow_Fav_Fragment.newInstance(new ArrayList<>(Arrays.asList("f_favorites")));
                    default:
                        return new FeaturesFragment();
                }
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabs[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        searchResults = findViewById(R.id.search_results);
        searchResults.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty, so the list has nothing to show before the first search.
        searchAdapter = new SearchResultAdapter(new ArrayList<ParseObject>(), this);
        searchResults.setAdapter(searchAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The query is trimmed, so surrounding spaces do not become part of the title
                // match.
                search(query.trim());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only an emptied box hides the results; typing alone does not search, and
                // returning false leaves the SearchView's own handling in place.
                if (newText.isEmpty()) {
                    searchResults.setVisibility(View.GONE);
                }
                return false;
            }
        });
        return true;
    }

    /**
     * Lessons whose title holds the text, in any case, with the lists' level and post filters;
     * offline from the local datastore.
     */
    void search(String text) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
        // Pattern.quote makes the user's text match literally, so "a.b" finds only titles
        // containing "a.b", and the "i" option ignores case.
        query.whereMatches("title", Pattern.quote(text), "i");
        query.whereContainedIn("level", Util.getLevel());
        query.whereContainedIn("post", Util.getPost());
        query.orderByDescending("postedDate");
        // Offline, the same query runs against the local datastore, so only lessons pinned there
        // can be found.
        if (!Util.isOnline(this)) {
            query.fromLocalDatastore();
        }
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> lessons, ParseException e) {
                if (e == null) {
                    // An empty result still replaces the old hits and shows the list, with a toast
                    // added to explain the blank list.
                    searchAdapter.replaceWith(lessons);
                    searchResults.setVisibility(View.VISIBLE);
                    if (lessons.isEmpty()) {
                        Toast.makeText(MainActivity.this, "No lessons found", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Error updating data - please make sure you have internet connection", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While results are showing, back closes them instead of leaving the activity.
        if (searchResults.getVisibility() == View.VISIBLE) {
            searchResults.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
