/*
 * Shows one level's list of Parse "Test" records in pages of 20, with native ad slots mixed in.
 * The records are newest postedDate first and limited to the posts in Util.getPost(). onCreate
 * requests the ads, then loadData("init") fetches the first page. Pull-to-refresh reloads page 0,
 * and the adapter's load-more callback appends a null loading row and fetches the next page two
 * seconds later. Online queries run in the background and pin their results locally under a label
 * picked by level; offline, the same query runs synchronously against the local datastore. Every
 * path ends in bindObject, which updates items, the page counter start and the adapter.
 */
package com.soldalia.learnenglishconversation;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.soldalia.learnenglishconversation.adapter.TestItemAdapter;
import com.soldalia.learnenglishconversation.utilities.OnLoadMoreListener;
import com.soldalia.learnenglishconversation.utilities.Util;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.parse.FindCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SectionActivity extends AppCompatActivity {

    RecyclerView mRecyclerView;
    TestItemAdapter mAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    protected Handler handler;
    /**
     * start is a page index, not a row offset: each query skips start*limit rows, so with limit 20
     * and start 2 it skips 40. Ad rows inserted into items do not change this count.
     */
    int start = 0, limit = 20;
    List<ParseObject> items = new ArrayList<ParseObject>();


    CircularProgressView progressView;
    AdView adView;
    NativeAd nativeAd;
    NativeExpressAdView adNativeExpressView;
    int level=0;
    /**
     * Set false when loadData begins and true whenever bindObject runs.
     */
    Boolean flagLoadMore = false;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void actionBarSetup(){
        // level comes from the launching intent; only 1 to 3 set a title, and any other value
        // leaves the title as it is.
        switch (level){
            case 1:
                getSupportActionBar().setTitle("Level One Stories");
                break;
            case 2:
                getSupportActionBar().setTitle("Level Two Stories");
                break;
            case 3:
                getSupportActionBar().setTitle("Level Three Stories");
                break;


        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section);

        // Ads are requested before the adapter is built because TestItemAdapter takes nativeAd and
        // adNativeExpressView in its constructor; a field still null at that point is passed as
        // null.
        try {
            if(items.isEmpty()){
                loadNativeFbAd();
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            Date date = new Date();
            // The express ad is requested only while the current time is before a fixed cutoff
            // parsed from this literal with Locale.ENGLISH. After the cutoff, adNativeExpressView
            // stays null and bindObject adds no second ad slot.
            Date cutoff = dateFormat.parse("27/02/2018");
            if(date.compareTo(cutoff) < 0){
                if(items.isEmpty()){
                    loadNativeExpressAd();
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // getExtras() must not be null here. level must lie between 1 and the length of
        // R.array.section, since every pin label is read at index level-1; a missing extra gives
        // 0, and that lookup then goes out of bounds.
        level = getIntent().getExtras().getInt("level");
        actionBarSetup();

        // Created on the main thread, so the delayed load-more runnable posted to it also runs
        // there.
        handler = new Handler();


        progressView = findViewById(R.id.progress_view);
        progressView.startAnimation();
        progressView.setVisibility(View.VISIBLE);


        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        // Refresh goes through loadData("refresh"), which resets start to 0 and replaces items
        // only if the fetch returns rows. Success, query error and offline each stop the spinner.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                            try {
                                loadData("refresh");
                            } catch (com.parse.ParseException e) {
                                e.printStackTrace();
                            }
                    }
                }
        );

        mRecyclerView = swipeRefreshLayout.findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));

        if(items.isEmpty()){
            // Online, the fetch is asynchronous and its callback runs after onCreate returns, so
            // mAdapter is assigned below before bindObject needs it.
            if(Util.isOnline(SectionActivity.this)){
                try {
                    loadData("init");
                } catch (com.parse.ParseException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    // Offline, loadData reads the local datastore synchronously, and bindObject
                    // calls mAdapter.notifyDataSetChanged before this method reaches the main
                    // adapter, so a temporary adapter must exist first. It is replaced below with
                    // a new one built on the same list.
                    mAdapter = new TestItemAdapter(items, mRecyclerView, nativeAd, adNativeExpressView, SectionActivity.this);
                    progressView.startAnimation();
                    loadData("init");
                } catch (com.parse.ParseException e) {
                    e.printStackTrace();
                }

            }
        }
        else{
            progressView.setVisibility(View.GONE);
        }

        // Built after the first load so that, in the offline case, it starts with the rows already
        // bound.
        mAdapter = new TestItemAdapter(items, mRecyclerView, nativeAd, adNativeExpressView, SectionActivity.this);
        mRecyclerView.setAdapter(mAdapter);

        if(items.isEmpty()){
            if(Util.isOnline(SectionActivity.this)){
                progressView.startAnimation();
            }
        }

        // The adapter calls this when it wants the next page. A null row is appended as the
        // loading marker, and every "more" outcome in loadData and bindObject removes the last
        // row, which relies on that marker still being last when the delayed fetch ends.
        mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {


                items.add(null);
                mAdapter.notifyItemInserted(items.size()-1);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadData("more");

                        } catch (com.parse.ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }, 2000);

            }
        });

        loadAdGoogle();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the current rows when the screen comes back; the list itself is not reloaded.
        if(mAdapter != null && items.size() > 0){
            mAdapter.notifyDataSetChanged();
        }
    }

    public void loadAdGoogle(){
        Util.loadAdGoogle(findViewById(android.R.id.content), adView);
    }

    /**
     * Applies one fetched page, where type is "init", "refresh" or "more". Non-empty data replaces
     * items (refresh) or extends them, inserts ad slots on init and refresh, and advances start.
     * Empty data changes nothing but the loading state.
     */
    private void bindObject(List<ParseObject> data, String type){
        flagLoadMore = true;
        if(data.size()>0){
            // Clearing happens only once new rows have arrived, so an empty refresh keeps the old
            // list on screen.
            if(type.equals("refresh")){
                items.clear();
            }
            if(type.equals("more")){
                // The loading row is last, so after removal items.size() equals its old index:
                // with 21 rows, the marker at 20 is removed and position 20 is notified.
                items.remove(items.size() - 1);
                mAdapter.notifyItemRemoved(items.size());
            }
            items.addAll(data);
            // The slot is added only if nativeAd finished loading before this bind; if it loads
            // later, no slot appears until the next init or refresh.
            if(nativeAd != null){
                if(nativeAd.isAdLoaded()){
                    if((type.equals("init") || type.equals("refresh")) && items.size() > 1){
                        // Copies the row at index 1 so the list gains one extra slot, only while
                        // the Facebook native ad has already loaded at bind time and there are at
                        // least two rows.
                        items.add(1,items.get(1));
                    }
                }
            }
            // The two copies run in order, so when both ads apply, the second copy reads the row
            // the first one made: [a, b, c] becomes [a, b, b, c], then [a, b, b, b, c]. With only
            // this ad, [a, b, c] becomes [a, b, c, c].
            if(adNativeExpressView != null) {
                if ((type.equals("init") || type.equals("refresh")) && items.size() > 2) {
                    // Copies the row at index 2 for the express ad slot, when there are at least
                    // three rows at this point.
                    items.add(2, items.get(2));
                }
            }
            if(type.equals("more")){
                mAdapter.setLoaded();
            }else{
                mAdapter.notifyDataSetChanged();
            }
            // Advances once per non-empty page: after init start is 1, so the first "more" skips
            // 20 rows. An empty page leaves it unchanged, and the next scroll asks for the same
            // page again.
            start = start + 1;
        }else{
            if(type.equals("more")) {
                items.remove(items.size() - 1);
                mAdapter.notifyItemRemoved(items.size());
                mAdapter.setLoaded();
            }
        }
        // The spinner is hidden after init even when the page came back empty.
        if(type.equals("init")){
            progressView.setVisibility(View.GONE);
        }
        if(type.equals("refresh")){
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Builds the same filtered, paged query for each type and branches on network state. Online
     * branches use findInBackground and finish in a callback. Offline init and more call find()
     * synchronously on the calling thread, and that call is the only source of the declared
     * ParseException. A type other than the three handled strings does nothing.
     */
    private void loadData(final String type) throws com.parse.ParseException {
        flagLoadMore = false;
        if(type.equals("refresh")){
            if(Util.isOnline(SectionActivity.this)){
                // Resetting before the query is built makes the refresh fetch page 0, with skip 0.
                start = 0;

                ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
                query.orderByDescending("postedDate");
                // The level column is matched as text, so the int is converted; level 2 matches
                // "2".
                query.whereEqualTo("level",Integer.toString(level));
                query.whereContainedIn("post", Util.getPost());
                query.setSkip(start*limit);
                query.setLimit(limit);
                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> objects, com.parse.ParseException e) {
                        if (e == null) {
                            // Results are stored in the local datastore under the R.array.section
                            // entry at level-1, so level 1 uses the first entry. The offline
                            // branches read the local datastore with the same filters.
                            ParseObject.unpinAllInBackground(getResources().getStringArray(R.array.section)[level-1], objects);
                            ParseObject.pinAllInBackground(getResources().getStringArray(R.array.section)[level-1], objects);

                            bindObject(objects, type);
                        } else {
                            // On a query error a toast appears and the spinner stops; items and
                            // start stay as they were.
                            Toast.makeText(getApplicationContext(),"Error updating data - please make sure you have internet connection", Toast.LENGTH_LONG).show();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });

            }else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.str_connection), Toast.LENGTH_LONG).show();
                swipeRefreshLayout.setRefreshing(false);
            }
        }
        if(type.equals("init")){
            // init always starts from page 0, whether online or offline.
            start = 0;
            if(Util.isOnline(SectionActivity.this)){


                ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
                query.setSkip(start*limit);
                query.setLimit(limit);
                query.orderByDescending("postedDate");
                query.whereEqualTo("level",Integer.toString(level));
                query.whereContainedIn("post", Util.getPost());
                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> objects, com.parse.ParseException e) {
                        if (e == null) {
                            ParseObject.unpinAllInBackground(getResources().getStringArray(R.array.section)[level-1], objects);
                            ParseObject.pinAllInBackground(getResources().getStringArray(R.array.section)[level-1], objects);


                            bindObject(objects, type);

                        } else {
                            Toast.makeText(getApplicationContext(),"Error updating data - please make sure you have internet connection", Toast.LENGTH_LONG).show();
                            progressView.setVisibility(View.GONE);
                        }
                    }
                });

            }else{
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
                query.setSkip(start*limit);
                query.setLimit(limit);
                query.orderByDescending("postedDate");
                query.whereEqualTo("level",Integer.toString(level));
                query.whereContainedIn("post", Util.getPost());
                // Reads pinned objects with the same filters, paging and order as the online
                // query; no network is used.
                query.fromLocalDatastore();
                List<ParseObject> itemsLocal = query.find();
                // An empty local result skips bindObject, so the toast and the spinner are handled
                // here instead.
                if(itemsLocal.size()>0){
                    bindObject(itemsLocal, type);
                }else{
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.str_connection), Toast.LENGTH_LONG).show();
                    progressView.setVisibility(View.GONE);
                }
            }
        }
        if(type.equals("more")){
            if(Util.isOnline(SectionActivity.this)){

                ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
                query.setSkip(start*limit);
                query.setLimit(limit);
                query.orderByDescending("postedDate");
                query.whereEqualTo("level",Integer.toString(level));
                query.whereContainedIn("post", Util.getPost());
                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> objects, com.parse.ParseException e) {
                        if (e == null) {
                            // An empty online page removes the loading row without calling
                            // bindObject, so start does not advance.
                            if(objects.size() > 0){
                                ParseObject.unpinAllInBackground(getResources().getStringArray(R.array.section)[level-1], objects);
                                ParseObject.pinAllInBackground(getResources().getStringArray(R.array.section)[level-1], objects);

                                bindObject(objects, type);
                            }else{
                                items.remove(items.size() - 1);
                                mAdapter.notifyItemRemoved(items.size());
                                mAdapter.setLoaded();
                            }
                        } else {
                            // The loading row goes, so a later scroll asks for the page again.
                            items.remove(items.size() - 1);
                            mAdapter.notifyItemRemoved(items.size());
                            mAdapter.setLoaded();
                            Toast.makeText(getApplicationContext(),"Error updating data - please make sure you have internet connection", Toast.LENGTH_LONG).show();
                        }
                    }
                });// end online query

            }else{
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
                query.setSkip(start*limit);
                query.setLimit(limit);
                query.orderByDescending("postedDate");
                query.whereEqualTo("level",Integer.toString(level));
                query.whereContainedIn("post", Util.getPost());
                query.fromLocalDatastore();
                // Runs synchronously inside the handler's runnable, so on the main thread.
                List<ParseObject> itemsLocal = query.find();
                if(itemsLocal.size()>0){
                    bindObject(itemsLocal, type);
                }else{
                    items.remove(items.size() - 1);
                    mAdapter.notifyItemRemoved(items.size());
                    mAdapter.setLoaded();
                    Toast.makeText(getApplicationContext(),"Error updating data - please make sure you have internet connection", Toast.LENGTH_LONG).show();
                }
            } // end local query
        } // end if type more
    }


    /**
     * Creates the express ad view at full width and 250 dp high and starts loading it. The
     * listener only logs success or failure, so bindObject decides on the slot from whether this
     * field is non-null, not from whether the ad loaded.
     */
    private void loadNativeExpressAd() {
            adNativeExpressView = new NativeExpressAdView(this);
            adNativeExpressView.setAdUnitId(getResources().getString(R.string.native_ad_unit_id));
            adNativeExpressView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 250));
            adNativeExpressView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    Log.d("Ad load", "Successful");
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("Ad load", "Failed");
                }
            });

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adNativeExpressView.loadAd(adRequest);
    }

    /**
     * Starts loading the native ad. None of the listener methods does anything, and onAdLoaded
     * returns early for an ad other than the current nativeAd; bindObject checks isAdLoaded itself
     * at bind time.
     */
    private void loadNativeFbAd(){
        nativeAd = new NativeAd(this, getResources().getString(R.string.fb_native_ad_unit_id));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        nativeAd.loadAd();

    }

    /**
     * The toolbar's up arrow behaves like the back button; any other item returns false, leaving
     * it to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id= item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }else{
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
