/*
 * Lists Parse "Test" objects in a RecyclerView through a DownloadsAdapter. Rows are filtered by
 * title keys chosen from the first "type" argument, and by level and post lists. onCreateView
 * builds the views and starts a load only when the items list is empty; swipe-to-refresh and
 * onResume load again. loadData reads the local datastore first and otherwise runs a background
 * server query whose results are pinned locally. bindObject then adds the rows to items, the list
 * given to the adapter, and stops whichever indicator the state string names.
 */
package com.soldalia.learnenglishconversation;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.soldalia.learnenglishconversation.adapter.DownloadsAdapter;
import com.soldalia.learnenglishconversation.utilities.Util;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class BaseDownloadFragment extends Fragment {

    RecyclerView mRecyclerView;
    AdView adView;

    SwipeRefreshLayout swipeRefreshLayout;
    View rootView;
    CircularProgressView progressView;
    DownloadsAdapter mAdapter;
    Handler handler;

    /**
     * Filled from the "type" argument; only element 0 is read, to pick the title keys and the
     * adapter mode.
     */
    public ArrayList<String> mType;

    int start = 0;

    /**
     * Created with the fragment rather than the view, so it keeps its rows when the view is
     * rebuilt; onCreateView then skips loading and hides the spinner.
     */
    List<ParseObject> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_test, container, false);
        handler = new Handler();

        Bundle args = getArguments();
        // The arguments must hold a "type" list with at least one element, since mType.get(0) is
        // read without a check.
        mType = args.getStringArrayList("type");
        progressView = rootView.findViewById(R.id.progress_view);
        progressView.startAnimation();
        progressView.setVisibility(View.VISIBLE);

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Refresh items
                start = 0;
                try {
                    // A refresh never uses the local rows, because loadData skips the cached
                    // branch when the state is "refresh".
                    loadData("refresh");
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        });

        mRecyclerView = swipeRefreshLayout.findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));

        if(items.isEmpty()){
            try {
                loadData("init");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }else{
            progressView.setVisibility(View.GONE);
        }


        // "f_downloads" selects adapter mode 1; any other type selects mode 2.
        if(mType.get(0).equals("f_downloads")){
            mAdapter = new DownloadsAdapter(items, getActivity(), 1);
        }else{
            mAdapter = new DownloadsAdapter(items, getActivity(), 2);
        }


        mRecyclerView.setAdapter(mAdapter);

        Util.loadAdGoogle(rootView, adView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mAdapter != null){
            // Clearing first makes the reload rebuild the list instead of appending duplicates.
            // Only a non-empty list is reloaded, so an empty one stays as it is.
            if(items.size() > 0){
                    items.clear();
                    try {
                        loadData("init");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The local read is synchronous, so cached rows are already in items here; a
                    // server load notifies again in its callback.
                    mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void bindObject(List<ParseObject> post, String state){


        // An empty result leaves items untouched and shows a toast. A refresh clears the old rows
        // only when new ones arrived, so a refresh that finds nothing keeps the current list.
        if (post.size() > 0) {

            if(state.equals("refresh")){
                items.clear();
            }
            items.addAll(post);
        }else{
            Toast.makeText(rootView.getContext().getApplicationContext(),
                    "No Downloads", Toast.LENGTH_LONG).show();
        }

        // "init" hides the progress view and "refresh" stops the swipe spinner, so each caller's
        // indicator ends.
        if(state.equals("init")){
            progressView.setVisibility(View.GONE);
        }
        if(state.equals("refresh")){

            swipeRefreshLayout.setRefreshing(false);
        }


    }

    /**
     * Reads the local datastore synchronously first and queries the server only when that returns
     * no rows, or for a refresh; the state string is passed through so bindObject knows which
     * indicator to stop.
     */
    private void loadData(final String state) throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
        query.whereContainedIn("title", Util.getListKey(getActivity(), mType.get(0)));
        query.orderByDescending("postedDate");
        query.whereContainedIn("level", Util.getLevel());
        query.whereContainedIn("post", Util.getPost());
        query.fromLocalDatastore();
        // find() runs on the calling thread and throws ParseException, which callers catch and
        // print.
        List<ParseObject> posts = query.find();
        // For example, an init that finds 3 cached rows binds them right away, while an init that
        // finds 0 rows, or any refresh, goes to the server.
        if(posts.size() > 0 && !state.equals("refresh")){
                bindObject(posts, state);
        }else{
            ParseQuery<ParseObject> serverQuery = ParseQuery.getQuery("Test");
            serverQuery.whereContainedIn("title", Util.getListKey(getActivity(), mType.get(0)));
            serverQuery.orderByDescending("postedDate");
            serverQuery.whereContainedIn("level", Util.getLevel());
            serverQuery.whereContainedIn("post", Util.getPost());
            serverQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> tests, ParseException e) {
                    if (e == null) {
                        // Both calls use the same label, so later local reads see these rows in
                        // place of the earlier ones.
                        ParseObject.unpinAllInBackground("BBCLessons_Downloads");
                        ParseObject.pinAllInBackground("BBCLessons_Downloads", tests);
                        bindObject(tests, state);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // On failure the items are left as they were and the caller's indicator
                        // stops.
                        if(state.equals("init")){
                            progressView.setVisibility(View.GONE);
                        }
                        // Runs for both states, because the swipe indicator may be active either
                        // way.
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(rootView.getContext(),
                                "Error updating data - please make sure you have internet connection",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
