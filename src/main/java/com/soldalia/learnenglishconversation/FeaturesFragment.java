/*
 * Shows a scrolling list of feature titles. When the view is created it reads the titles from a
 * string-array resource if none are held yet, and gives them with the hosting activity to a
 * FeaturesAdapter on a vertical RecyclerView. It then asks Util to load a banner ad into the view
 * and to run its rating prompt.
 */
package com.soldalia.learnenglishconversation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldalia.learnenglishconversation.adapter.FeaturesAdapter;
import com.soldalia.learnenglishconversation.utilities.Util;
import com.google.android.gms.ads.AdView;

public class FeaturesFragment extends Fragment {

    String[] mTitles = new String[]{};
    FeaturesAdapter mAdapter;
    View rootView;
    AdView adView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(
                R.layout.fragment_features, container, false);
        // mTitles starts as an empty array, so the resource is read on the first view creation and
        // the same array is reused if this fragment instance builds its view again.
        if (mTitles.length == 0) {
            mTitles = getResources().getStringArray(R.array.features);
        }
        final RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // Each view creation gets a new adapter over the same title array.
        mAdapter = new FeaturesAdapter(mTitles, this.getActivity(),false);
        recyclerView.setAdapter(mAdapter);
        Util.loadAdGoogle(rootView,adView);
        Util.ratingApp(this.getActivity());
        return rootView;


    }


}
