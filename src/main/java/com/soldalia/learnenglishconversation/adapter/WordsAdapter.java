/*
 * Shows saved vocabulary words from a list of Parse objects and renders each title and description
 * as HTML. CustomSpanWordUtils makes the words in both views tappable, with this adapter as the
 * listener. A tap calls translateWord, which opens the shared dictionary dialog and sets the
 * remind_lookup preference. The delete icon asks for confirmation, deletes the object in the
 * background and drops its row through removeAt.
 */
package com.soldalia.learnenglishconversation.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.soldalia.learnenglishconversation.R;
import com.soldalia.learnenglishconversation.dictionary.CustomSpanWordUtils;
import com.soldalia.learnenglishconversation.dictionary.DictionaryDialogGlobe;
import com.soldalia.learnenglishconversation.dictionary.TranslateWordListenner;
import com.soldalia.learnenglishconversation.utilities.AppHelper;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class WordsAdapter extends RecyclerView.Adapter implements TranslateWordListenner {

    Activity mContext;
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    private List<ParseObject> testList;
    DictionaryDialogGlobe dicDialog;
    AppHelper helper;

    /**
     * The AppHelper and the dictionary dialog are built once here and shared by every row and
     * lookup.
     */
    public WordsAdapter(List<ParseObject> ownItems, RecyclerView recyclerView, Activity context) {
        this.testList = ownItems;
        mContext = context;
        if (helper == null) {
            helper = new AppHelper(mContext);
        }
        dicDialog = new DictionaryDialogGlobe(context, helper);
    }

    @Override
    public void translateWord(String word) {
        // Routes the activity's volume keys to the music stream before the dictionary lookup
        // starts.
        mContext.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        dicDialog.translate(word);
        helper.setBoolPref("remind_lookup", true);
    }
    /**
     * Applies the same word-tap setup to each view in the list.
     */
    private void initSpanClickDictionary(List<HtmlTextView> mTv) {
        for (TextView textView : mTv) {
            CustomSpanWordUtils.init(textView, this);
        }
    }
    @Override
    public int getItemViewType(int position) {
        // Null entries report VIEW_PROG, but onCreateViewHolder inflates the word layout for every
        // view type.
        return testList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_word_item, parent, false);
        viewHolder = new TestViewHolder(view);
        view.setTag(viewHolder);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof TestViewHolder) {
            final ParseObject test = testList.get(position);

            ((TestViewHolder) holder).mTitleView.setHtml(test.getString("title").trim());
            ((TestViewHolder) holder).mDetailView.setHtml(test.getString("des").trim());
            // Both views get the word-tap setup on every bind, with this adapter as the listener.
            CustomSpanWordUtils.init(((TestViewHolder) holder).mTitleView, this);
            CustomSpanWordUtils.init(((TestViewHolder) holder).mDetailView, this);

            ((TestViewHolder) holder).imageViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("WARNING");
                    builder.setMessage("Are you sure you want delete word this?");
                    builder.setIcon(R.drawable.ic_delete_black_24dp);
                    builder.setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // Reads only the local datastore, so no network is needed. The
                                    // tapped word is deleted.
                                    ParseQuery<ParseObject> query = new ParseQuery<>("Vocabularies_Local");
                                    query.fromLocalDatastore();
                                    // The callback reads neither the query's result nor its error;
                                    // it only deletes the tapped item and removes its row.
                                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                                        public void done(ParseObject object, ParseException e) {
                                            test.deleteInBackground();
                                            // Uses the holder's current position rather than the
                                            // one from binding, because earlier removals may have
                                            // shifted the rows.
                                            removeAt(holder.getAdapterPosition());
                                        }
                                    });
                                }
                            });
                    builder.setNegativeButton("NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();

                }
            });


        }
    }
    /**
     * Example: removing index 1 of five items leaves four, and the range change rebinds the item
     * that was at 2 so it shows at 1.
     */
    public void removeAt(int position) {
        testList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, testList.size());
    }

    @Override
    public int getItemCount() {
        return testList.size();
    }

    public class TestViewHolder extends RecyclerView.ViewHolder {
        HtmlTextView mTitleView;
        HtmlTextView mDetailView;
        AppCompatImageView imageViewDelete;
        public String mItem;
        public int position;
        View mView;

        public TestViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
            mDetailView = view.findViewById(R.id.detail);
            imageViewDelete = view.findViewById(R.id.imageViewDelete);
        }

    }

}
