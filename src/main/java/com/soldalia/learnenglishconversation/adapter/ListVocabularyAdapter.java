/*
 * Lists vocabulary entries from the parallel arrays mTitle and mDetail, which must share indexes
 * and length. Both are rendered as HTML, and CustomSpanWordUtils makes their words tappable. A
 * tapped word reaches translateWord, which opens the lookup in a DictionaryDialogGlobe. The
 * bookmark icon pins the entry to the local Parse class "Vocabularies_Local" unless a pinned
 * record already has that title. When online, it also saves the entry to the remote class
 * "Vocabularies" unless one already has the trimmed title.
 */
package com.soldalia.learnenglishconversation.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.soldalia.learnenglishconversation.R;
import com.soldalia.learnenglishconversation.dictionary.CustomSpanWordUtils;
import com.soldalia.learnenglishconversation.dictionary.DictionaryDialogGlobe;
import com.soldalia.learnenglishconversation.dictionary.TranslateWordListenner;
import com.soldalia.learnenglishconversation.utilities.AppHelper;
import com.soldalia.learnenglishconversation.utilities.Util;
import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ListVocabularyAdapter extends RecyclerView.Adapter<ListVocabularyAdapter.ViewHolder> implements TranslateWordListenner {

    String[] mTitle;
    String[] mDetail;
    Activity mContext;
    RecyclerView recyclerView;
    AppHelper helper;
    DictionaryDialogGlobe dicDialog;
    /**
     * At -1, no row gets the green background.
     */
    int selected_position = -1;

    public ListVocabularyAdapter(String[] titles, String[] details, Activity context, RecyclerView recyclerView) {
        mTitle = titles;
        mDetail = details;
        mContext = context;
        this.recyclerView = recyclerView;
        if (helper == null)
            helper = new AppHelper(mContext);

        // One dialog per adapter, sharing the adapter's AppHelper.
        dicDialog = new DictionaryDialogGlobe(context, helper);
    }

    @Override
    public void translateWord(String word) {
        // Makes the hardware volume keys adjust the music stream while the dictionary is in use.
        mContext.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        dicDialog.translate(word);
        // Records that a lookup has happened, each time a word is translated.
        helper.setBoolPref("remind_lookup", true);
    }

    /**
     * Applies the same word-span setup to each given view, with this adapter as the listener.
     */
    private void initSpanClickDictionary(List<HtmlTextView> title) {
        for (TextView textView : title) {
            CustomSpanWordUtils.init(textView, this);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_vocabulary_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = mTitle[position];
        holder.mTitleView.setHtml(mTitle[position]);
        holder.mDetailView.setHtml(mDetail[position]);
        // Both fields pass this adapter as the listener, so a tapped word in either one reaches
        // translateWord.
        CustomSpanWordUtils.init(holder.mTitleView, this);
        CustomSpanWordUtils.init(holder.mDetailView, this);
        holder.itemView.setBackgroundColor(selected_position == position ? Color.GREEN : Color.TRANSPARENT);
        holder.mTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        holder.position = position;
        holder.imageViewBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ParseQuery<ParseObject> query = ParseQuery.getQuery("Vocabularies_Local");
                try {
                    // count() runs synchronously against the local datastore and compares the
                    // untrimmed title. A ParseException is only printed, so neither toast appears.
                    if (query.whereEqualTo("title", mTitle[position]).fromLocalDatastore().count() == 0) {
                        ParseObject item = new ParseObject("Vocabularies_Local");
                        item.put("title", mTitle[position]);
                        item.put("des", mDetail[position]);
                        // The pin finishes in the background, so the toast can show before the
                        // record is stored.
                        item.pinInBackground();
                        Toast.makeText(mContext.getApplicationContext(), "Added successfully.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mContext.getApplicationContext(), "Already exists.", Toast.LENGTH_LONG).show();
                    }
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }

                // The remote copy is made only when online, under the trimmed title its duplicate
                // check compares. The check runs in the background, so the tap does not wait.
                if (Util.isOnline(mContext)) {
                    ParseQuery<ParseObject> queryRemote = ParseQuery.getQuery("Vocabularies");
                    queryRemote.whereEqualTo("title", mTitle[position].trim()).countInBackground(new CountCallback() {
                        @Override
                        public void done(int count, ParseException ex) {
                            // The remote copy is created only on a successful zero count; a failed
                            // query is just printed.
                            if (ex == null && count == 0) {
                                ParseObject item = new ParseObject("Vocabularies");
                                item.put("title", mTitle[position].trim());
                                item.put("des", mDetail[position]);
                                item.saveInBackground();
                            } else if (ex != null) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // mDetail is indexed with the same positions, so it must be at least this long.
        return mTitle.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        HtmlTextView mTitleView;
        HtmlTextView mDetailView;
        public String mItem;
        public int position;
        AppCompatImageView imageViewBookmark;
        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
            mDetailView = view.findViewById(R.id.detail);
            imageViewBookmark = view.findViewById(R.id.imageViewBookmark);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }
}
