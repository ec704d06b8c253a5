/*
 * Shows search results as Parse records, each with its title, its level label and a button showing
 * the title's first letter. Tapping a row wraps the record in a ParseProxyObject, stores it in
 * SingletonItem and passes it as "testObject" to DetailActivity. The add, clear and replace
 * helpers change the list the caller passed in and send RecyclerView notifications that match the
 * exact rows affected, so only those rows are redrawn or animated.
 */
package com.soldalia.learnenglishconversation.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldalia.learnenglishconversation.DetailActivity;
import com.soldalia.learnenglishconversation.R;
import com.soldalia.learnenglishconversation.SingletonItem;
import com.soldalia.learnenglishconversation.utilities.ParseProxyObject;
import com.parse.ParseObject;

import java.util.Collection;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder> {
    private Context mContext;
    /**
     * The caller's list object itself, so the helpers below also change the caller's list.
     */
    private List<ParseObject> mItemList;

    public SearchResultAdapter(List<ParseObject> itemList, Context context) {
        this.mItemList = itemList;
        this.mContext = context;
    }

    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_search_result, parent, false);

        return new SearchResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchResultViewHolder holder, int position) {
        final ParseObject result = mItemList.get(position);

        holder.mTitleTextView.setText(result.getString("title"));
        // The level is a 1-based index into R.array.levels: "1" reads element 0.
        holder.mDescriptionTextView.setText(mContext.getResources().getStringArray(R.array.levels)[Integer.parseInt(result.getString("level"))-1]);
        // Apostrophes are stripped before the first character is taken, so "'Hello" gives "H". A
        // title that is empty after stripping throws StringIndexOutOfBoundsException.
        String btnTitle=result.getString("title").replace("'","").substring(0,1);
        holder.mButtonTitle.setText(btnTitle);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseProxyObject itemProxy = new ParseProxyObject(result);
                Context context = v.getContext();
                Intent intent = new Intent(context, DetailActivity.class);
                SingletonItem.Instance().setObjectItem(itemProxy);
                intent.putExtra("testObject", itemProxy);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    public void addAll(Collection<ParseObject> data) {
        // The old size is captured before adding so the inserted range starts at the old end: 3
        // items plus 2 new ones notifies rows 3 and 4.
        int start = mItemList.size();
        mItemList.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    /**
     * Add a collection of items to the collection at the specified index.
     */
    public void addAll(int index, Collection<ParseObject> data) throws IndexOutOfBoundsException {
        // index equal to size is allowed and appends. A negative index is left to List.addAll,
        // which throws IndexOutOfBoundsException.
        if (index > mItemList.size())
            throw new IndexOutOfBoundsException();

        mItemList.addAll(index, data);
        notifyItemRangeInserted(index, data.size());
    }

    public void replaceWith(Collection<ParseObject> data) {
        // Defaults to a single in-place replacement with change, remove and insert notifications
        // rather than clear then add.
        replaceWith(data, false);
    }

    /**
     * Removes all elements and notifies the recycler view of the removed range.
     */
    public void clear() {
        // The size is read before clearing, since afterwards it is zero.
        int size = mItemList.size();
        mItemList.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Remove all elements and replace them with a new collection.
     *
     * @param data    the one to replace with
     * @param inChunk true to clear the list and then add the new items as separate notifications
     */
    public void replaceWith(Collection<ParseObject> data, boolean inChunk) {
        if (inChunk) {
            // Chunk mode sends a full removal followed by a full insertion.
            clear();
            addAll(data);
            return;
        }

        int oldSize = mItemList.size();
        int newSize = data.size();
        // Old 5 and new 3 give 2: rows 0 to 2 change and rows 3 to 4 are removed. Old 2 and new 4
        // give -2: rows 0 to 1 change and rows 2 to 3 are inserted.
        int sizeChange = oldSize - newSize;

        mItemList.clear();
        mItemList.addAll(data);

        if (sizeChange > 0) {
            notifyItemRangeChanged(0, newSize);
            notifyItemRangeRemoved(newSize, sizeChange);
        } else if (sizeChange < 0) {
            notifyItemRangeChanged(0, oldSize);
            notifyItemRangeInserted(oldSize, -sizeChange);
        } else {
            notifyItemRangeChanged(0, newSize);
        }
    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    public static class SearchResultViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitleTextView;
        private TextView mDescriptionTextView;
        private ImageView mIconImageView;
        public Button mButtonTitle;

        public SearchResultViewHolder(View itemView) {
            super(itemView);

            this.mTitleTextView = itemView.findViewById(R.id.textview_title);
            this.mDescriptionTextView = itemView.findViewById(R.id.textview_description);
            this.mButtonTitle = itemView.findViewById(R.id.imageview_icon);
        }
    }
}
