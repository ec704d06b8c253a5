/*
 * Shows a paged, pull-to-refresh list of Test lessons fetched with Parse, with Facebook and Google
 * ad objects handed to TestItemAdapter. On first creation while online, it requests a Facebook
 * native ad, and that ad's loaded or error callback starts the first page load. Offline, it reads
 * the first page synchronously from the Parse local datastore. Every page goes through loadData,
 * which builds one filtered, date-ordered query, and then bindObject, which merges the rows into
 * the shared items list, advances the page counter and clears the spinner or refresh indicator.
 */
package com.soldalia.learnenglishconversation;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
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
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeFragment extends Fragment {
    /**
     * This is a page counter, not a row offset. Each query skips start * limit rows, and
     * bindObject adds one after every non-empty page. With limit 20 and start 2, the query skips
     * 40 rows and returns rows 41 to 60.
     */
    int start = 0;
    int limit = 20;
    RecyclerView mRecyclerView;
    TestItemAdapter mAdapter;
    /**
     * Backing list shared with the adapter. It can hold a null loading row at the end and
     * duplicated lessons at indexes 1 and 2. It is a field, so it outlives the view, and a rebuilt
     * view reuses lessons already loaded.
     */
    List<ParseObject> items = new ArrayList<ParseObject>();
    Handler handler;
    /**
     * Set false when loadData starts and true on entry to bindObject.
     */
    Boolean flagLoadMore = false;
    Context mContext;
    View rootView ;
    CircularProgressView progressView;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Both ad fields stay null unless their load methods ran, which happens only when items was
     * empty and the device was online.
     */
    NativeAd nativeAd;
    NativeExpressAdView adNativeExpressView;
    AdView adView;


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(
                R.layout.fragment_test, container, false);
        mContext = this.getActivity();
        // Created on the main thread in onCreateView; it delays the load-more request.
        handler = new Handler();
        progressView = rootView.findViewById(R.id.progress_view);
        progressView.startAnimation();
        progressView.setVisibility(View.VISIBLE);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefresh);
        // A pull reloads page one from the network and replaces the list; loadData or bindObject
        // stops the indicator on every outcome.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    loadData("refresh");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        mRecyclerView = swipeRefreshLayout.findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
        // An empty list means nothing has been loaded for this fragment yet; a non-empty list,
        // kept from an earlier view, only needs the spinner hidden.
        if(items.isEmpty()){
            if (Util.isOnline(mContext)) {
                // Online, the first page is not requested here: the Facebook ad callbacks call
                // loadData("init") whether the ad loads or fails.
                loadNativeFbAd();
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                    Date date = new Date();
                    Date stop = sdf.parse("27/02/2018");

                    // The express ad is requested only while the current time is before the fixed
                    // stop date; if the date fails to parse, the ad is skipped.
                    if(date.compareTo(stop) < 0 ){
                        loadNativeExpressAd();
                    }
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    // Offline, an adapter must exist before loadData runs, because the local query
                    // is synchronous and bindObject notifies mAdapter at once. The adapter built
                    // below then replaces it over the same list.
                    mAdapter = new TestItemAdapter(items, mRecyclerView,nativeAd ,adNativeExpressView,mContext);
                    progressView.startAnimation();
                    loadData("init");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        } else {
            progressView.setVisibility(View.GONE);
        }
        // Built on each view creation with whatever ad objects exist at this moment. The adapter
        // receives the NativeAd object itself, which may still be loading.
        mAdapter = new TestItemAdapter(items, mRecyclerView,nativeAd, adNativeExpressView,mContext);
        mAdapter.notifyDataSetChanged();
        mRecyclerView.setAdapter(mAdapter);
        if(items.isEmpty()) {
            progressView.startAnimation();
        }
        // The null entry is the loading row. It must stay the last element, because loadData and
        // bindObject remove the last element to take it out.
        mAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                //add progress item
                items.add(null);
                mAdapter.notifyItemInserted(items.size() - 1);
                // The page request waits 2000 ms, so the loading row stays visible for at least
                // that long.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadData("more");
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }, 2000);


            }
        });
        loadAdGoogle();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows on return to the fragment, but only when an adapter exists and
        // something is loaded.
        if(mAdapter !=null && items.size()>0){
            mAdapter.notifyDataSetChanged();
        }
    }

    /*ads*/
    public void loadAdGoogle() {
        Util.loadAdGoogle(rootView, adView);
    }

    /**
     * Builds a full-width Google native express ad view 250 dp tall. Its listener only logs, so
     * the lesson list never waits for this ad.
     */
    private void loadNativeExpressAd() {
        adNativeExpressView = new NativeExpressAdView(this.getActivity());
        adNativeExpressView.setAdUnitId(getResources().getString(R.string.native_ad_unit_id));
        adNativeExpressView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 250));
        adNativeExpressView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("Ad load","Successful");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.d("Ad load","Failed");
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adNativeExpressView.loadAd(adRequest);
    }

    private void loadNativeFbAd() {
        nativeAd = new NativeAd(this.getActivity(),getResources().getString(R.string.fb_native_ad_unit_id));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d("Ad load Facebook",adError.getErrorMessage());
                try {
                    loadData("init");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // nativeAd is replaced on each call, so this check ignores load callbacks from an
                // earlier instance.
                if (ad != nativeAd) {
                    return;
                }
                try {
                    loadData("init");
                } catch (ParseException e) {
                    e.printStackTrace();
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
     * Merges one page into items by type: refresh clears the list first, more drops the trailing
     * loading row, and init just appends. The init spinner and the refresh indicator are cleared
     * at the end whether or not rows arrived.
     */
    private void bindObject(List<ParseObject> lessons , final String type){
        flagLoadMore = true;

        if(lessons.size() > 0){
            if(type.equals("refresh")){
                items.clear();
            }
            if(type.equals("more")){
                // After the null at the last index is removed, the size equals that old index. For
                // example, with 21 entries the null sits at 20; removal leaves 20 entries and
                // notifies position 20.
                items.remove(items.size() - 1);
                mAdapter.notifyItemRemoved(items.size());
            }
            items.addAll(lessons);

            if(nativeAd !=null){
                // With a loaded Facebook ad on init or refresh, the entry at index 1 is
                // duplicated, so that lesson sits at both index 1 and 2, when there are at least
                // two items.
                if(nativeAd.isAdLoaded()){
                    if((type.equals("init") || type.equals("refresh")) && items.size() > 1){
                        items.add(1,items.get(1));
                    }
                }
            }
            if(adNativeExpressView !=null){
                // Does the same at index 2 when an express ad exists, after any index-1 insert
                // above, when there are at least three items.
                if((type.equals("init") || type.equals("refresh")) && items.size() > 2){
                    items.add(2,items.get(2));
                }
            }
            if(type.equals("more")){
                mAdapter.setLoaded();
            } else {
                mAdapter.notifyDataSetChanged();
            }
            // Counting pages rather than rows means the inserted duplicate lessons do not shift
            // the next skip. After init, start is 1 and the next page skips 20.
            start += 1;
        }else{
            // An empty page leaves items and start unchanged, so a later request asks for the same
            // page; only a more request has a loading row to remove.
            if(type.equals("more")){
                items.remove(items.size() - 1);
                mAdapter.notifyItemRemoved(items.size());
                mAdapter.setLoaded();
            }
        }
        if(type.equals("init")){
            progressView.setVisibility(View.GONE);
        }
        if(type.equals("refresh")){
            swipeRefreshLayout.setRefreshing(false);
        }

    }


    /**
     * Runs one load of kind init, refresh or more; any other string does nothing. All kinds query
     * Test with newest postedDate first, level and post limited to Util's lists, skipping start *
     * limit rows and taking limit. Online results arrive later in a findInBackground callback.
     * Offline init and more read the local datastore synchronously and can throw ParseException to
     * the caller.
     */
    private void loadData(final String type) throws ParseException {
        flagLoadMore = false;
        if(type.equals("refresh")){
            if (Util.isOnline(mContext)) {
                // Refresh returns to page one before querying, so the skip is 0.
                start = 0;
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
                query.orderByDescending("postedDate");
                query.whereContainedIn("level",Util.getLevel());
                query.whereContainedIn("post",Util.getPost());
                query.setSkip(start * limit);
                query.setLimit(limit);
                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            // The fetched rows are unpinned and pinned again under one label,
                            // keeping a local copy that the offline queries read.
                            ParseObject.unpinAllInBackground("BBCLessons",objects);
                            ParseObject.pinAllInBackground("BBCLessons",objects);
                            bindObject(objects,type);
                        } else {
                            Toast.makeText(mContext, "Error updating data - please make sure you have internet connection", Toast.LENGTH_LONG).show();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.str_connection), Toast.LENGTH_LONG).show();
                swipeRefreshLayout.setRefreshing(false);
            }
        }
        if (type.equals("init")){
            // Init always starts at page one, so a repeated init reloads the first page.
            start = 0;
            if(Util.isOnline(mContext)){

                ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
                query.setSkip(start * limit);
                query.setLimit(limit);
                query.orderByDescending("postedDate");
                query.whereContainedIn("level",Util.getLevel());
                query.whereContainedIn("post",Util.getPost());
                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e==null) {
                            ParseObject.unpinAllInBackground("BBCLessons",objects);
                            ParseObject.pinAllInBackground("BBCLessons",objects);
                            bindObject(objects,type);
                        } else {
                            Toast.makeText(mContext, "Error updating data - please make sure you have internet connection", Toast.LENGTH_LONG).show();
                            progressView.setVisibility(View.GONE);
                        }
                    }
                });
            } else {

                // Offline, the same query reads only the pinned local copy. An empty result shows
                // the connection message and hides the spinner instead of binding.
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
                query.setSkip(start * limit);
                query.setLimit(limit);
                query.orderByDescending("postedDate");
                query.whereContainedIn("level",Util.getLevel());
                query.whereContainedIn("post",Util.getPost());
                query.fromLocalDatastore();
                // find() blocks the calling thread until the local read returns.
                List<ParseObject> itemsLocal = query.find();
                if(itemsLocal.size() > 0){
                    bindObject(itemsLocal, type);
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.str_connection), Toast.LENGTH_LONG).show();
                    progressView.setVisibility(View.GONE);
                }

            }

        }

        // Every outcome of a more load takes out the trailing loading row, either here or in
        // bindObject, and calls setLoaded on the adapter.
        if(type.equals("more")) {
            if (Util.isOnline(mContext)) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
                query.setSkip(start * limit);
                query.setLimit(limit);
                query.orderByDescending("postedDate");
                query.whereContainedIn("level",Util.getLevel());
                query.whereContainedIn("post",Util.getPost());
                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            // An empty page is handled here and never reaches bindObject, so start
                            // stays the same and the next request uses the same skip.
                            if (objects.size() > 0) {
                                ParseObject.unpinAllInBackground("BBCLessons", objects);
                                ParseObject.pinAllInBackground("BBCLessons", objects);
                                bindObject(objects,type);

                            } else {
                                // remove the progress item from the fragment's list
                                items.remove(items.size() - 1);
                                mAdapter.notifyItemRemoved(items.size());
                                mAdapter.setLoaded();

                            }

                        } else {
                            // The loading row goes, so a later scroll asks for the page again.
                            items.remove(items.size() - 1);
                            mAdapter.notifyItemRemoved(items.size());
                            mAdapter.setLoaded();
                            Toast.makeText(mContext, "Error updating data - please make sure you have internet connection", Toast.LENGTH_LONG).show();

                        }
                    }
                });
            } else {
                // Offline paging uses the same skip against pinned rows, so it finds only lessons
                // that earlier online loads stored.
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
                query.setSkip(start * limit);
                query.setLimit(limit);
                query.orderByDescending("postedDate");
                query.whereContainedIn("level",Util.getLevel());
                query.whereContainedIn("post",Util.getPost());
                query.fromLocalDatastore();
                List<ParseObject> itemsLocal = query.find();
                if(itemsLocal.size() > 0){
                    bindObject(itemsLocal,type);
                } else {
                    items.remove(items.size() - 1);
                    mAdapter.notifyItemRemoved(items.size());
                    mAdapter.setLoaded();
                    Toast.makeText(mContext, "Error updating data - please make sure you have internet connection", Toast.LENGTH_LONG).show();
                }

            }
        }
    }
}
