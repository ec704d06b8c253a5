// Small replacement for the SectionedRecyclerViewAdapter library: a RecyclerView adapter that shows its sections one after another.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Row kinds; a view type is sectionIndex * KINDS + kind.
    private static final int HEADER = 0, ITEM = 1, LOADING = 2, FAILED = 3, FOOTER = 4, KINDS = 5;

    private final List<Section> sections = new ArrayList<>();

    /**
     * Unlike the library, whose addSection returns a generated tag for the section, this stub
     * returns nothing, so a section can only be reached through the caller's own reference to it.
     */
    public void addSection(Section section) {
        sections.add(section);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            count += section.rowCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] row = locate(position);
        return row[0] * KINDS + row[1];
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section section = sections.get(viewType / KINDS);
        SectionParameters p = section.parameters;
        int kind = viewType % KINDS;
        int layout;
        switch (kind) {
            case HEADER: layout = p.headerResourceId; break;
            case LOADING: layout = p.loadingResourceId; break;
            case FAILED: layout = p.failedResourceId; break;
            case FOOTER: layout = p.footerResourceId; break;
            default: layout = p.itemResourceId;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        switch (kind) {
            case HEADER: return section.getHeaderViewHolder(view);
            case LOADING: return section.getLoadingViewHolder(view);
            case FAILED: return section.getFailedViewHolder(view);
            case FOOTER: return section.getFooterViewHolder(view);
            default: return section.getItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] row = locate(position);
        Section section = sections.get(row[0]);
        switch (row[1]) {
            case HEADER: section.onBindHeaderViewHolder(holder); break;
            case ITEM: section.onBindItemViewHolder(holder, row[2]); break;
            case FAILED: section.onBindFailedViewHolder(holder); break;
            case FOOTER: section.onBindFooterViewHolder(holder); break;
            default: // the loading row needs no binding
        }
    }

    /** Returns {section index, row kind, position within the section's items}. */
    private int[] locate(int position) {
        int row = position;
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            int rows = section.rowCount();
            if (row < rows) {
                if (section.showsHeader()) {
                    if (row == 0) {
                        return new int[]{i, HEADER, 0};
                    }
                    row--;
                }
                if (row >= section.bodyRows()) {
                    return new int[]{i, FOOTER, 0};
                }
                int kind = section.state == Section.State.LOADED ? ITEM
                        : section.state == Section.State.LOADING ? LOADING : FAILED;
                return new int[]{i, kind, row};
            }
            row -= rows;
        }
        throw new IndexOutOfBoundsException("No row at position " + position);
    }
}
