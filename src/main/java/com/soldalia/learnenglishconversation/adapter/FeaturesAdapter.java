package com.soldalia.learnenglishconversation.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The features list: one plain text row per title.
 */
public class FeaturesAdapter extends RecyclerView.Adapter<FeaturesAdapter.ViewHolder> {

    String[] mTitles;

    /**
     * The list needs only the titles; the activity and the flag that FeaturesFragment passes are
     * not used by its rows.
     */
    public FeaturesAdapter(String[] titles, Activity context, boolean flag) {
        mTitles = titles;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mTitleView.setText(mTitles[position]);
    }

    @Override
    public int getItemCount() {
        return mTitles.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleView;

        public ViewHolder(View view) {
            super(view);
            mTitleView = view.findViewById(android.R.id.text1);
        }
    }
}
