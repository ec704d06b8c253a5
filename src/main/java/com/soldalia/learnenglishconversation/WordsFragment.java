/*
 * Lists "Vocabularies_Local" objects read from the local datastore, ordered ascending by title.
 * Every load is a synchronous query on the calling thread that feeds bindObject, which adds rows
 * to items. The first load runs in onCreateView before the adapter is built, pull-to-refresh
 * replaces the rows, and onResume clears and reloads them once the adapter exists and holds rows.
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

import com.soldalia.learnenglishconversation.adapter.WordsAdapter;
import com.soldalia.learnenglishconversation.utilities.Util;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdView;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class WordsFragment extends Fragment {

    RecyclerView mRecyclerView;
    WordsAdapter mAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    Handler handler;
    int start = 0;
    List<ParseObject> items = new ArrayList<ParseObject>();
    View rootView;
    CircularProgressView progressView;
    AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_words, container, false);

        handler = new Handler();

        progressView = rootView.findViewById(R.id.progress_view);
        progressView.startAnimation();
        progressView.setVisibility(View.VISIBLE);


        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        start = 0;
                        try {
                           loadData("refresh");
                           // loadData is synchronous, so items has already changed when the
                           // adapter is told to redraw.
                           mAdapter.notifyDataSetChanged();
                        } catch (ParseException e) {
                            e.printStackTrace();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
        );

        mRecyclerView = swipeRefreshLayout.findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));

        if(items.isEmpty()){
            try {
                // This first load fills items before the adapter exists. That works because
                // bindObject here only changes the list and never calls the adapter.
                loadData("init");
            } catch (ParseException e) {
                e.printStackTrace();
                progressView.setVisibility(View.GONE);
            }

        }
        else{
            progressView.setVisibility(View.GONE);
        }

        mAdapter = new WordsAdapter(items, mRecyclerView,getActivity());
        mRecyclerView.setAdapter(mAdapter);

// ========================= load advertising ================================================
        Util.loadAdGoogle(rootView, adView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // items is cleared first because bindObject's init path appends without clearing; without
        // the clear, each resume would double the rows. An empty list skips the reload.
        if(mAdapter != null && items.size() > 0){
            items.clear();
            try {
                loadData("init");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            mAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Empty data shows a toast and leaves items as they were. A refresh clears the old rows only
     * when new ones have arrived.
     */
    private void bindObject(List<ParseObject> data, String type){
        if(data.size()>0){
            if(type.equals("refresh")){
                items.clear();
            }
            items.addAll(data);

        }else{
            // getActivity() must return the host here, so this runs only while the fragment is
            // attached.
            Toast.makeText(getActivity().getApplicationContext(),"No Words", Toast.LENGTH_LONG).show();

        }
        if(type.equals("init")){
            progressView.setVisibility(View.GONE);
        }

        if(type.equals("refresh")){
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * type only steers bindObject, since the query is the same for all types. A failing find() on
     * the local datastore throws ParseException to the caller.
     */
    private void loadData(final String type) throws ParseException {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Vocabularies_Local");
            query.fromLocalDatastore();
            query.orderByAscending("title");
            List<ParseObject> words = query.find();
            bindObject(words, type);
    }
}
