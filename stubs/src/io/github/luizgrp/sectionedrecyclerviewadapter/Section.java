// Small replacement for the SectionedRecyclerViewAdapter library: one section (header, rows or a loading/failed row, footer).
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Section {

    public enum State { LOADING, LOADED, FAILED }

    final SectionParameters parameters;
    State state = State.LOADED;
    boolean hasFooter;

    public Section(SectionParameters parameters) {
        this.parameters = parameters;
        this.hasFooter = parameters.footerResourceId != null;
    }

    public void setState(State state) {
        this.state = state;
    }

    /** The footer row shows only when this is true and a footer layout was given. */
    public void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** position is counted within this section's items. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) { };
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) { };
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFailedViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) { };
    }

    public void onBindFailedViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getLoadingViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) { };
    }

    // Layout used by the adapter

    boolean showsHeader() {
        return parameters.headerResourceId != null;
    }

    boolean showsFooter() {
        return hasFooter && parameters.footerResourceId != null;
    }

    /** Rows between header and footer: the items when loaded, else one loading or failed row. */
    int bodyRows() {
        switch (state) {
            case LOADING:
                return parameters.loadingResourceId != null ? 1 : 0;
            case FAILED:
                return parameters.failedResourceId != null ? 1 : 0;
            default:
                return getContentItemsTotal();
        }
    }

    int rowCount() {
        return (showsHeader() ? 1 : 0) + bodyRows() + (showsFooter() ? 1 : 0);
    }
}
