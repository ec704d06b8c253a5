/*
 * Shows lesson rows in a RecyclerView grouped into three level sections, with a Facebook native ad
 * at row 1 of each section and per-row favourite, audio download and detail actions. onCreateView
 * builds the adapter and sections, starts the ad load, then calls loadNews1 for level 1, which
 * goes on to load levels 2 and 3 through loadNews. Each level's rows live in one of the fragment's
 * three lists. loadData fills that list from the Parse local datastore or, failing that, from a
 * background server query. Each section is handed the same list object, so rows added later show
 * up after notifyDataSetChanged. When the ad loads, each list gets a copy of its row 1 inserted,
 * so the ad can take position 1 without hiding a lesson.
 */
package com.soldalia.learnenglishconversation;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ayz4sci.androidfactory.DownloadProgressView;
import com.soldalia.learnenglishconversation.utilities.ParseProxyObject;
import com.soldalia.learnenglishconversation.utilities.PermissionsHelper;
import com.soldalia.learnenglishconversation.utilities.Util;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.ads.AdView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The three row lists are fields of the fragment instance. When the view is rebuilt on the same
 * instance, rows already fetched are reused, and neither a new query nor a new ad load is started.
 */
public class Example3Fragment extends Fragment {

    // Root Section
    NewsSection level1, level2, level3;

    // Parse
    int limit = 4;
    /**
     * Rows for level 1. Once setList runs, the level1 section holds this list by reference.
     * Whether it is empty decides if onCreateView starts a new ad load.
     */
    List<ParseObject> items1 = new ArrayList<>();
    /**
     * Rows for level 2, held by reference by level2. Both the ad callback and the background query
     * insert into it.
     */
    List<ParseObject> items2 = new ArrayList<>();
    /**
     * Rows for level 3, held by reference by level3 and changed in the same two places as the
     * other lists.
     */
    List<ParseObject> items3 = new ArrayList<>();


    /**
     * Created anew in each onCreateView. Every load path and click handler redraws through
     * notifyDataSetChanged on it rather than through item-level updates.
     */
    private SectionedRecyclerViewAdapter sectionAdapter;

    // Pull to refresh
    SwipeRefreshLayout swipeRefreshLayout;

    // Handler
    private Handler mHandler = new Handler();

    // Ads
    NativeAd nativeAdFb;
    /**
     * Handed to Util.loadAdGoogle together with the root view at the end of onCreateView.
     */
    AdView bannerAdAdmob;

    //Context
    Context mContext;

    /**
     * Order matters here. The ad object must exist before loadNews1 runs, because setList copies
     * nativeAdFb into each section at that moment. The sections must be in the adapter before
     * loading, because every state change notifies the adapter.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the swipe layout and RecyclerView are looked up from this
        // view.
        View view = inflater.inflate(R.layout.fragment_ex3, container, false);

        // Swipe refresh
        swipeRefreshLayout =  view.findViewById(R.id.swipeRefresh);
        // Disabled, so the swipe gesture never starts a refresh.
        swipeRefreshLayout.setEnabled(false);

        // Kept for loadData, whose online check and toasts use the host activity.
        mContext  = getActivity();
        // -----------------------------------------
        // Initialize sectionAdapter
        // -----------------------------------------
        sectionAdapter = new SectionedRecyclerViewAdapter();

        // -----------------------------------------
        // Ads Facebook
        if (items1.isEmpty()) {
            // On a fresh fragment instance items1 is always empty here. A view rebuilt after rows
            // were fetched keeps the earlier NativeAd instead.
            loadNativeFbAd();
        }

        // -----------------------------------------
        // Create sections
        // -----------------------------------------
        level1 = new NewsSection(NewsSection.LEVEL1, getActivity());
        // Each section gets the activity context, which it also uses to obtain the DownloadManager
        // service.
        level2 = new NewsSection(NewsSection.LEVEL2, getActivity());
        level3 = new NewsSection(NewsSection.LEVEL3, getActivity());

        // -----------------------------------------
        // Add sections to adapter
        // -----------------------------------------
        sectionAdapter.addSection(level1);
        // Sections appear in the order they are added: level 1, then 2, then 3.
        sectionAdapter.addSection(level2);
        sectionAdapter.addSection(level3);

        // -----------------------------------------
        // Load Data
        // -----------------------------------------

        loadNews1(level1);


        // -----------------------------------------
        // Let's focus on the RecyclerView
        // -----------------------------------------

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // -----------------------------------------
        // And finally, set the adapter
        // -----------------------------------------
        recyclerView.setAdapter(sectionAdapter);

        // -----------------------------------------
        // Ads Google
        Util.loadAdGoogle(view, bannerAdAdmob);

        return view;
    }

    /**
     * Resets the action bar title. When level 1 already has rows, it redraws the list so every row
     * rereads its favourite and download keys.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The title is set only when the host is an AppCompatActivity that has a support action
        // bar.
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            if (appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().setTitle(R.string.app_name);
            }
        }

        if(sectionAdapter!=null && items1.size() > 0) {
            sectionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDetach() {
        // Drops any callbacks or messages still queued on mHandler before the fragment leaves its
        // activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDetach();
    }

    /**
     * Accepts only the level 1 section and throws for any other topic. Level 2 and level 3 are
     * loaded after level 1, whether it loaded or failed.
     */
    private void loadNews1(final NewsSection section) {
        // The section shows its loading layout with no footer until the list is set.
        section.setState(Section.State.LOADING);
        section.setHasFooter(false);
        // A full redraw is needed because the section's row count changes with its state.
        sectionAdapter.notifyDataSetChanged();

        // perform your api request and fetch the items that should be loaded
        switch (section.getTopic()) {
            case NewsSection.LEVEL1:
                try {
                    // Empty means nothing was fetched yet for this fragment instance. A non-empty
                    // list is reused without any query.
                    if(items1.isEmpty()) {
                        loadData("init", "1", items1);
                        // The section keeps this same list object, so rows the background query
                        // adds later appear on the next notify.
                        section.setList(items1, nativeAdFb);
                    }
                    else {
                        section.setList(items1, nativeAdFb);
                    }

                    // update the state and view
                    section.setState(Section.State.LOADED);
                    // The loaded state and footer are set even when the list is still empty
                    // because the server query is still running. The section then shows no rows
                    // until that callback fills the shared list and notifies.
                    section.setHasFooter(true);
                    sectionAdapter.notifyDataSetChanged();

                    // Levels 2 and 3 are loaded in turn on this thread, after level 1's rows are
                    // set.
                    loadNews(level2);
                    loadNews(level3);
                } catch (ParseException e) {
                    // Only the local datastore query inside loadData can throw here. Server
                    // failures are reported by toast in its callback instead.
                    e.printStackTrace();
                    // The failed row offers a retry; levels 2 and 3 load on their own.
                    section.setState(Section.State.FAILED);
                    sectionAdapter.notifyDataSetChanged();
                    loadNews(level2);
                    loadNews(level3);
                }
                break;

            default:
                throw new IllegalStateException("Invalid topic");
        }
    }

    /**
     * Runs the same steps as loadNews1 for any of the three levels, but does not load other levels
     * afterwards. This lets the failed layout's retry reload just its own section, level 1
     * included.
     */
    private void loadNews(final NewsSection section) {
        section.setState(Section.State.LOADING);
        section.setHasFooter(false);
        sectionAdapter.notifyDataSetChanged();

        // perform your api request and fetch the items that should be loaded
        switch (section.getTopic()) {
            // Each case pairs a topic with its own list and query level: LEVEL1 (0) with items1
            // and "1", LEVEL2 (1) with items2 and "2", LEVEL3 (2) with items3 and "3".
            case NewsSection.LEVEL1:
                try {
                    if(items1.isEmpty()) {
                        loadData("init", "1", items1);
                        section.setList(items1, nativeAdFb);
                    }
                    else {
                        section.setList(items1, nativeAdFb);
                    }

                    // update the state and view
                    section.setState(Section.State.LOADED);
                    section.setHasFooter(true);
                    sectionAdapter.notifyDataSetChanged();
                } catch (ParseException e) {
                    e.printStackTrace();
                    // A failed section shows its failed layout, and a tap on it calls loadNews
                    // again.
                    section.setState(Section.State.FAILED);
                    sectionAdapter.notifyDataSetChanged();
                }
                break;
            case NewsSection.LEVEL2:
                try {
                    if(items2.isEmpty()) {
                        loadData("init", "2", items2);
                        section.setList(items2, nativeAdFb);
                    }
                    else {
                        section.setList(items2, nativeAdFb);
                    }

                    // update the state and view
                    section.setState(Section.State.LOADED);
                    section.setHasFooter(true);
                    sectionAdapter.notifyDataSetChanged();
                } catch (ParseException e) {
                    e.printStackTrace();
                    section.setState(Section.State.FAILED);
                    sectionAdapter.notifyDataSetChanged();
                }
                break;
            case NewsSection.LEVEL3:
                try {
                    if(items3.isEmpty()) {
                        loadData("init", "3", items3);
                        section.setList(items3, nativeAdFb);
                    }
                    else {
                        section.setList(items3, nativeAdFb);
                    }

                    // update the state and view
                    section.setState(Section.State.LOADED);
                    section.setHasFooter(true);
                    sectionAdapter.notifyDataSetChanged();
                } catch (ParseException e) {
                    e.printStackTrace();
                    section.setState(Section.State.FAILED);
                    sectionAdapter.notifyDataSetChanged();
                }
                break;
            default:
                throw new IllegalStateException("Invalid topic");
        }
    }

    /**
     * Creates the native ad and starts its load. The callbacks arrive later, so when onAdLoaded
     * runs, the rows may already be in the lists or may still be on their way from the server.
     */
    private void loadNativeFbAd(){
        nativeAdFb = new NativeAd(getActivity(), getResources().getString(R.string.fb_native_ad_unit_id));
        nativeAdFb.setAdListener(new NativeAdListener() {
            @Override public void onMediaDownloaded(Ad ad) {}

            @Override
            public void onError(Ad ad, AdError error) {
                // On error isAdLoaded stays false, so the redraw binds position 1 as an ordinary
                // lesson row.
                Log.d("Ad load Facebook", error.getErrorMessage());
                sectionAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ignores callbacks from an earlier NativeAd once nativeAdFb has been replaced by
                // a newer one.
                if (ad != nativeAdFb) {
                    return;
                }

                // Inserting a copy of row 1 at index 1 shifts the real rows down so the ad can
                // occupy position 1. For example, [A, B, C, D] becomes [A, B, B, C, D]: position 1
                // renders the ad and position 2 shows B. Lists with fewer than two rows get no
                // copy here.
                if(items1.size() > 1)
                    items1.add(1, items1.get(1));
                if(items2.size() > 1)
                    items2.add(1, items2.get(1));
                if(items3.size() > 1)
                    items3.add(1, items3.get(1));

                sectionAdapter.notifyDataSetChanged();
            }

            @Override public void onAdClicked(Ad ad){}

            @Override
            public void onLoggingImpression(Ad ad) {
                // The rows are redrawn when the impression is logged as well.
                sectionAdapter.notifyDataSetChanged();
            }
        });
        // Results arrive only through the listener set above, which is why it is attached before
        // loadAd.
        nativeAdFb.loadAd();
    }

    /**
     * Only the "init" mode does anything; any other mode leaves the list unchanged. level is
     * the value matched in the "level" field, "1" to "3". Rows come from the local datastore
     * first, and the network is asked only when no local rows match.
     */
    private void loadData(final String mode, String level, final List<ParseObject> items) throws ParseException {
        // Any other mode skips all work, so no rows are added and nothing is thrown.
        if(mode.equals("init")) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
            query.orderByDescending("postedDate");
            // limit is 4, so each level gets at most four rows, or five entries once the ad copy
            // is inserted.
            query.setLimit(limit);
            // A one-element list makes this an equality match on the level field.
            query.whereContainedIn("level", new ArrayList<>(Arrays.asList(level)));
            query.whereContainedIn("post", Util.getPost());
            // find() below runs on the calling thread, and its ParseException is the one callers
            // catch.
            query.fromLocalDatastore();
            List<ParseObject> itemsLocal = query.find();
            // Any local rows are used as they are, even fewer than limit, and the server is not
            // asked.
            if (itemsLocal.size() > 0) {
                items.addAll(itemsLocal);
            } else {
                // Offline with no local rows, the list stays empty and only a toast is shown.
                if (Util.isOnline(mContext)) {
                    // Uses the same filter, order and limit as the local query, but without
                    // fromLocalDatastore. It runs in the background, so results arrive after the
                    // caller has already marked the section loaded.
                    ParseQuery<ParseObject> serverQuery = ParseQuery.getQuery("Test");
                    serverQuery.orderByDescending("postedDate");
                    serverQuery.setLimit(limit);
                    serverQuery.whereContainedIn("level", new ArrayList<>(Arrays.asList(level)));
                    serverQuery.whereContainedIn("post", Util.getPost());
                    serverQuery.findInBackground(new FindCallback<ParseObject>() {
                        // Runs after loadData has returned, once the server query completes.
                        public void done(List<ParseObject> objects, ParseException e) {
                            if (e == null) {
                                if (objects.size() > 0) {
                                    // cache the fetched objects in the local datastore
                                    ParseObject.unpinAllInBackground("BBCLessons", objects);
                                    // Pinning under the "BBCLessons" label is what lets the next
                                    // local query find these rows and skip the network.
                                    ParseObject.pinAllInBackground("BBCLessons", objects);
                                    // Adds into the same list the section holds, so the notify
                                    // below shows the rows without another setList.
                                    items.addAll(objects);
                                    // An ad that loaded before these rows gets its row 1 copy now.
                                    if (nativeAdFb != null && nativeAdFb.isAdLoaded() && items.size() > 1)
                                        items.add(1, items.get(1));
                                    sectionAdapter.notifyDataSetChanged();

                                } else {
                                    // An empty server result leaves the list empty, so the section
                                    // shows no rows.
                                    Toast.makeText(mContext, "No data", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // A query error also leaves the list unchanged.
                                Toast.makeText(mContext, "Error updating data - please make sure you have internet connection", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    // Without a connection no query is made and only the str_connection message is
                    // shown.
                    Toast.makeText(mContext, getResources().getString(R.string.str_connection), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * One section per level. It holds a reference to its fragment list and the shared NativeAd,
     * and maps item positions straight to list indexes. It relies on the fragment's adapter and
     * loadNews for redraws and retries.
     */
    private class NewsSection extends Section{
        static final int LEVEL1 = 0;
        static final int LEVEL2 = 1;
        static final int LEVEL3 = 2;
        /**
         * One of LEVEL1, LEVEL2 or LEVEL3; loadNews switches on it to pick the list and the query
         * level.
         */
        final int topic;

        // Ads
        NativeAd nativeAd;
        Context mContext;

        /**
         * Besides the header text, the header and footer clicks compare this with the level string
         * resources to choose which level to open.
         */
        String title;
        /**
         * Empty until setList, which replaces it with the fragment's own list rather than a copy.
         */
        List<ParseObject> list;
        /**
         * One slot per item position, holding the object id of an audio being downloaded, or an
         * empty string once that download ends. Rebinding a position uses it to show or hide the
         * progress view. There are 20 slots, indexed directly by position.
         */
        private String[] listDownload = new String[20];

        // Download manager
        private DownloadManager downloadManager;

        NewsSection(int topic, Context mContext) {
            // call constructor with layout resources for this Section header, footer and loading
            super(new SectionParameters.Builder(R.layout.fragment_home_item)
                    .headerResourceId(R.layout.section_ex5_header)
                    .footerResourceId(R.layout.section_ex3_footer)
                    .failedResourceId(R.layout.section_ex3_failed)
                    .loadingResourceId(R.layout.section_ex3_loading)
                    .build());

            this.topic = topic;
            // Starting empty lets getContentItemsTotal return 0 before any load.
            this.list = Collections.emptyList();
            this.mContext = mContext;

            // Download manager
            downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

            // A topic outside the three constants leaves title null.
            switch (topic) {
                case NewsSection.LEVEL1:
                    title = getString(R.string.level1);
                    break;
                case NewsSection.LEVEL2:
                    title = getString(R.string.level2);
                    break;
                case NewsSection.LEVEL3:
                    title = getString(R.string.level3);
                    break;
            }
        }

        int getTopic(){
            return topic;
        }

        /**
         * Stores both references as given, so later changes to the list or to the ad's load state
         * are seen on the next bind.
         */
        public void setList(List<ParseObject> newNews, NativeAd nativeAd){
            this.list = newNews;
            this.nativeAd = nativeAd;
        }

        @Override
        public int getContentItemsTotal() {
            // Includes the ad's placeholder copy when one was inserted, so a loaded ad adds one
            // row.
            return list.size();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // Position 1 shows the native ad only when the ad object exists and has loaded.
            // Otherwise position 1 is bound as an ordinary lesson row, the same as every other
            // position. An ad from an earlier bind of this holder is removed first.
            itemHolder.native_ad_container.removeAllViews();
            if(nativeAd!= null && position==1 && nativeAd.isAdLoaded()){
                View adView = NativeAdView.render(mContext, nativeAd, NativeAdView.Type.HEIGHT_300);
                itemHolder.native_ad_container.addView(adView);
            }
            else{
                // position indexes the list directly. When the ad is loaded, position 1 holds the
                // copy of row 1 and is never read here.
                final ParseObject item = this.list.get(position);

                itemHolder.titleTextView.setText(item.getString("title"));
                // level is stored as "1" to "3" and shifted to a zero-based index into
                // R.array.levels; for example, "2" picks index 1.
                itemHolder.levelTextView.setText(mContext.getResources().getStringArray(R.array.levels)[Integer.parseInt(item.getString("level")) - 1]);

                if(item.getString("image")!=null){
                    // The image is decoded at no more than 250 by 250. The old controller is
                    // passed so Fresco can reuse it for this recycled view.
                    final ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getString("image")))
                            .setResizeOptions(new ResizeOptions(250, 250))
                            .build();
                    final PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                            .setOldController(itemHolder.imgItem.getController())
                            .setImageRequest(imageRequest);
                    itemHolder.imgItem.setController(controllerBuilder.build());
                }
                // Add to favourites and remove
                if(Util.checkKey(mContext, "f_favorites", item.getString("title").trim())){
                    // Favourites are keyed by trimmed title under "f_favorites": red marks a
                    // favourite, grey anything else. Both branches set the icon, so a recycled
                    // holder is reset.
                    itemHolder.likeImageView.setImageResource(R.drawable.ic_favorite_black_24dp);
                    itemHolder.likeImageView.setColorFilter(Color.parseColor("#ff0000"));
                }
                else{
                    itemHolder.likeImageView.setImageResource(R.drawable.ic_favorite_black_24dp); // reset your image
                    itemHolder.likeImageView.setColorFilter(Color.parseColor("#827f93"));
                }
                // Download and remove
                if(Util.checkKey(mContext, "f_downloads", item.getString("title").trim())){
                    // A title stored under "f_downloads" shows the delete icon; any other title
                    // shows the download icon.
                    itemHolder.downloadImageView.setImageResource(R.drawable.ic_delete_black_24dp);
                    itemHolder.downloadImageView.setColorFilter(Color.parseColor("#ff0000"));
                }
                else{
                    itemHolder.downloadImageView.setImageResource(R.drawable.ic_cloud_download_black_24dp);
                    itemHolder.downloadImageView.setColorFilter(Color.parseColor("#827f93"));
                }

                // Toggles the favourite key and recolours only this holder, without notifying the
                // adapter.
                itemHolder.likeImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        if(Util.checkKey(NewsSection.this.mContext,"f_favorites", item.getString("title").trim())){
                            // Delete
                            Util.removeKey(NewsSection.this.mContext, "f_favorites", item.getString("title").trim());
                            itemHolder.likeImageView.setColorFilter(Color.parseColor("#827f93"));
                        }
                        else {
                            Util.addKey(NewsSection.this.mContext, "f_favorites", item.getString("title").trim());
                            itemHolder.likeImageView.setColorFilter(Color.parseColor("#ff0000"));
                        }
                    }
                });
                if(listDownload.length > 0 ) {
                    // Shows the progress view only when this position's slot holds this item's
                    // object id, so a holder recycled to another position hides it.
                    if (listDownload[position] == item.getObjectId()) {
                        itemHolder.downloadProgressView.setVisibility(View.VISIBLE);
                    } else {
                        itemHolder.downloadProgressView.setVisibility(View.GONE);
                    }
                }
                itemHolder.downloadImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // An existing audio file, named from the audio URL, sends the tap to the
                        // delete flow. A missing file sends it to the download flow.
                        if(Util.checkFile(Util.getFileNameFromUrl(item.getString("audio")))){
                            // Delete
                            itemHolder.downloadImageView.setImageResource(R.drawable.ic_delete_black_24dp);
                            itemHolder.downloadImageView.setColorFilter(Color.parseColor("#ff0000"));
                            // The downloads key is recorded here, so a file that exists on disk
                            // counts as downloaded even if its key was missing.
                            Util.addKey(NewsSection.this.mContext, "f_downloads", item.getString("title").trim());

                            //pop the notification to confirm their choice
                            AlertDialog.Builder builder = new AlertDialog.Builder(NewsSection.this.mContext);

                            // The file is deleted only after the user confirms with YES.
                            builder.setTitle("Warning");
                            builder.setMessage("Are you sure you want delete audio this?");
                            builder.setIcon(R.mipmap.ic_launcher);
                            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // downloadID is 0 unless this holder's download is running.
                                    // While it is positive, deleting is refused and a toast is
                                    // shown instead.
                                    if(itemHolder.downloadID > 0){
                                        Toast.makeText(NewsSection.this.mContext.getApplicationContext(), "Downloading...", Toast.LENGTH_LONG).show();
                                    }
                                    else{
                                        if(Util.checkPermission(NewsSection.this.mContext)){
                                            // The path is the external storage root plus
                                            // Util.AUDIO_FOLDER and the file name taken from the
                                            // audio URL, the same path the download writes to.
                                            File dir = new File(Environment.getExternalStorageDirectory() + "/" + Util.AUDIO_FOLDER);
                                            File file = new File(dir, Util.getFileNameFromUrl(item.getString("audio")));
                                            file.delete();
                                            // The key is removed after the delete call, and the
                                            // row's icon goes back to the download icon.
                                            Util.removeKey(NewsSection.this.mContext, "f_downloads", item.getString("title").trim());
                                            itemHolder.downloadImageView.setImageResource(R.drawable.ic_cloud_download_black_24dp);
                                            itemHolder.downloadImageView.setColorFilter(Color.parseColor("#827f93"));
                                            Toast.makeText(NewsSection.this.mContext.getApplicationContext(), "Deleted", Toast.LENGTH_LONG).show();
                                            // Redraws so every row rereads its download key.
                                            sectionAdapter.notifyDataSetChanged();
                                        }
                                        else{
                                            // Without storage permission nothing is deleted and
                                            // the permission prompt is shown.
                                            PermissionsHelper.show(NewsSection.this.mContext, "");
                                        }
                                    }

                                }
                            });
                            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        }
                        else {
                            // The icon stays the download icon until the success callback adds the
                            // key and the adapter redraws.
                            itemHolder.downloadImageView.setImageResource(R.drawable.ic_cloud_download_black_24dp);
                            itemHolder.downloadImageView.setColorFilter(Color.parseColor("#827f93"));
                            // Inside this branch the file is already known to be missing, so the
                            // test turns on the connection alone.
                            if(!Util.checkConnect(NewsSection.this.mContext) && !Util.checkFile(Util.getFileNameFromUrl(item.getString("audio")))) {
                                // has no connection and no download file
                                Toast.makeText(NewsSection.this.mContext.getApplicationContext(), NewsSection.this.mContext.getResources().getString(R.string.str_connection), Toast.LENGTH_LONG).show();
                            }
                            else {
                                // has connection

                                if(Util.checkPermission(NewsSection.this.mContext)) {
                                    // The progress view is shown and the position's slot filled
                                    // before enqueueing, so a rebind during the download keeps the
                                    // progress view visible.
                                    itemHolder.downloadProgressView.setVisibility(View.VISIBLE);
                                    // save item is downloading to list
                                    listDownload[position] = item.getObjectId();

                                    itemHolder.downloadProgressView.setVisibility(View.VISIBLE);
                                    // The same audio URL is both the download source and the
                                    // source of the saved file name.
                                    String url = item.getString("audio");
                                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                    request.setTitle(item.getString("title"));
                                    request.setDescription(item.getString("des"));
                                    // The system notification stays visible while the download
                                    // runs.
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                                    File folder = new File(Environment.getExternalStorageDirectory() + "/" + Util.AUDIO_FOLDER);
                                    // Creates the audio folder when absent, so the destination
                                    // path exists.
                                    folder.mkdirs();
                                    // Writing to the folder and file name that checkFile and the
                                    // delete flow use is what makes the finished file count as
                                    // downloaded.
                                    request.setDestinationUri(Uri.fromFile(new File(folder, Util.getFileNameFromUrl(url))));
                                    // Let the media scanner index the downloaded file
                                    request.allowScanningByMediaScanner();
                                    //Enqueue download and save its id
                                    itemHolder.downloadID = downloadManager.enqueue(request);
                                    // Specify an optional status listener
                                    itemHolder.downloadProgressView.show(itemHolder.downloadID, new DownloadProgressView.DownloadStatusListener() {
                                        // All three outcomes reset downloadID to 0, which lets the
                                        // delete flow proceed again, and clear this position's
                                        // slot so the progress view hides on the next bind.
                                        @Override
                                        public void downloadFailed(int error) {
                                            // not downloading
                                            itemHolder.downloadID = 0;
                                            listDownload[position] = "";
                                            sectionAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void downloadSuccessful() {
                                            itemHolder.downloadID = 0;
                                            // Only success records the downloads key; failure and
                                            // cancel leave the row showing the download icon.
                                            Util.addKey(NewsSection.this.mContext, "f_downloads", item.getString("title").trim());
                                            Toast.makeText(NewsSection.this.mContext.getApplicationContext(), "Downloaded", Toast.LENGTH_LONG).show();
                                            sectionAdapter.notifyDataSetChanged();
                                            listDownload[position] = "";
                                        }

                                        @Override
                                        public void downloadCancelled() {
                                            itemHolder.downloadID = 0;
                                            listDownload[position] = "";
                                            sectionAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                                else{
                                    itemHolder.downloadProgressView.setVisibility(View.GONE);
                                    PermissionsHelper.show(NewsSection.this.mContext, "");
                                }
                            }
                        }
                    }
                });

                // Opens DetailActivity only with storage permission. The item is passed both
                // through SingletonItem and as the "testObject" extra.
                itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(Util.checkPermission(NewsSection.this.mContext)) {
                            ParseProxyObject proxy = new ParseProxyObject(item);
                            Context context = v.getContext();
                            Intent intent = new Intent(context, DetailActivity.class);
                            SingletonItem.Instance().setObjectItem(proxy);
                            intent.putExtra("testObject", proxy);
                            context.startActivity(intent);
                        }
                        else{
                            PermissionsHelper.show(NewsSection.this.mContext, "");
                        }
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * The More button opens SectionActivity for this section's level, chosen by comparing
         * title with the three level strings. For example, a title equal to R.string.level2 sends
         * level 2.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(title.equals(getString(R.string.level1)))
                    {
                        Context context = v.getContext();
                        Intent intent = new Intent(context, SectionActivity.class);
                        intent.putExtra("level", 1);
                        context.startActivity(intent);
                    }
                    if(title.equals(getString(R.string.level2)))
                    {
                        Context context = v.getContext();
                        Intent intent = new Intent(context, SectionActivity.class);
                        intent.putExtra("level", 2);
                        context.startActivity(intent);
                    }
                    if(title.equals(getString(R.string.level3)))
                    {
                        Context context = v.getContext();
                        Intent intent = new Intent(context, SectionActivity.class);
                        intent.putExtra("level", 3);
                        context.startActivity(intent);
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        /**
         * A tap anywhere on the footer opens SectionActivity in the same way as the header's More
         * button.
         */
        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(title.equals(getString(R.string.level1)))
                    {
                        Context context = v.getContext();
                        Intent intent = new Intent(context, SectionActivity.class);
                        intent.putExtra("level", 1);
                        context.startActivity(intent);
                    }
                    if(title.equals(getString(R.string.level2)))
                    {
                        Context context = v.getContext();
                        Intent intent = new Intent(context, SectionActivity.class);
                        intent.putExtra("level", 2);
                        context.startActivity(intent);
                    }
                    if(title.equals(getString(R.string.level3)))
                    {
                        Context context = v.getContext();
                        Intent intent = new Intent(context, SectionActivity.class);
                        intent.putExtra("level", 3);
                        context.startActivity(intent);
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getFailedViewHolder(View view) {
            return new FailedViewHolder(view);
        }

        @Override
        public void onBindFailedViewHolder(RecyclerView.ViewHolder holder) {
            final FailedViewHolder failedHolder = (FailedViewHolder) holder;
            // Retries only this section through loadNews, which also handles level 1, so the other
            // levels are not reloaded.
            failedHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadNews(NewsSection.this);
                }
            });
        }
    }

    /**
     * Holds one row's views. The same holder can show either a lesson or the native ad, depending
     * on the position it is bound to.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final SimpleDraweeView imgItem;
        private ImageView likeImageView, downloadImageView;
        TextView titleTextView, levelTextView;

        /**
         * Visible while a download started from this holder runs, hidden otherwise.
         */
        private DownloadProgressView downloadProgressView;
        /**
         * Set by enqueue and reset to 0 when that download ends.
         */
        private long downloadID;

        // ads
        LinearLayout native_ad_container;

        ItemViewHolder(View view) {
            super(view);
            rootView = view;

            titleTextView = view.findViewById(R.id.sectionTextView);
            levelTextView = view.findViewById(R.id.textViewLevel);

            imgItem = view.findViewById(R.id.coverImageView);

            likeImageView = view.findViewById(R.id.likeImageView);
            downloadImageView = view.findViewById(R.id.downloadImageView);

            // Download file
            downloadProgressView = view.findViewById(R.id.downloadProgressView);

            // Ads
            native_ad_container = view.findViewById(R.id.native_ad_container);
        }
    }

    /**
     * Binds the section title and the More button that opens the full level list.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public int position;
        private final TextView tvTitle;
        private final Button btnMore;

        HeaderViewHolder(View view) {
            super(view);

            tvTitle = view.findViewById(R.id.tvTitle);
            btnMore = view.findViewById(R.id.btnMore);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;

        FooterViewHolder(View view) {
            super(view);
            rootView = view;
        }
    }

    private class FailedViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;

        FailedViewHolder(View view) {
            super(view);
            // Only the child view with id rootView inside the failed layout carries the retry
            // listener, so taps elsewhere in that layout do nothing.
            rootView = view.findViewById(R.id.rootView);
        }
    }
}
