/*
 * Shows transcript lines as HTML rows tied to a JcPlayerView, with mSeekTo giving each line's
 * start time in whole seconds. A seconds string becomes milliseconds by appending "000" before
 * parsing. Tapping a line seeks the player there and highlights it, first calling continueAudio
 * when the play button's tag is the play drawable. The constructor registers the adapter as the
 * player's status listener, and each time-change report moves the highlight to the line whose time
 * range contains the playback position. selected_position is the single highlighted row, shared by
 * taps and playback updates.
 */
package com.soldalia.learnenglishconversation.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.soldalia.learnenglishconversation.R;
import com.soldalia.learnenglishconversation.jcplayer.JcPlayerView;
import com.soldalia.learnenglishconversation.jcplayer.JcStatus;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ListTransciptAdapter extends RecyclerView.Adapter<ListTransciptAdapter.ViewHolder> implements JcPlayerView.JcPlayerViewStatusListener {
    private String[] mValues;
    private String[] mSeekTo;
    private Context mContext;
    private JcPlayerView player;
    /**
     * Index of the highlighted row. It stays -1 until a tap or a playback update selects one.
     */
    private int selected_position = -1;
    private RecyclerView recyclerView;


    public ListTransciptAdapter(String[] items, String[] seek, Context context, JcPlayerView player, RecyclerView recyclerView) {
        mValues = items;
        mSeekTo = seek;
        mContext = context;
        this.player = player;
        // From here on, the player holds a reference to this adapter and calls it back.
        player.registerStatusListener(this);
        this.recyclerView = recyclerView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listtranscript_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        holder.mItem = mValues[position];
        holder.mTitleView.setHtml(mValues[position]);
        // Both colours are set on every bind because recycled views would otherwise keep an old
        // highlight.
        holder.itemView.setBackgroundColor(selected_position == position ? Color.GRAY : Color.TRANSPARENT);
        holder.mTitleView.setTextColor(selected_position == position ? Color.WHITE : Color.BLACK);
        holder.mTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(player.btnPlay.getTag().equals(R.drawable.ic_play_black)){
                    player.continueAudio();
                    // "12" becomes "12000", so the seek goes to 12000 ms. holder.position is the
                    // value stored at the end of the last bind.
                    player.setSeekto(Integer.parseInt(mSeekTo[holder.position].trim()+"000"));
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // The old row is redrawn first so it loses its highlight, then the new row
                    // gains it.
                    notifyItemChanged(selected_position);
                    selected_position = holder.getAdapterPosition();
                    notifyItemChanged(selected_position);
                }else{
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    notifyItemChanged(selected_position);
                    selected_position = holder.getAdapterPosition();
                    notifyItemChanged(selected_position);
                    player.setSeekto(Integer.parseInt(mSeekTo[holder.position].trim()+"000"));
                }
            }
        });
        // The click handler reads this to index mSeekTo.
        holder.position=position;
    }

    @Override
    public int getItemCount() {
        return mValues.length;
    }

    /**
     * The prepared, completed and playing callbacks do nothing here; only time changes move the
     * highlight.
     */
    @Override
    public void onPreparedAudioStatus(JcStatus jcStatus) {

    }

    @Override
    public void onCompletedAudioStatus(JcStatus jcStatus) {

    }

    @Override
    public void onPlayingStatus(JcStatus jcStatus) {

    }

    @Override
    public void onPausedStatus(JcStatus jcStatus) {
        Log.d("ContentValues", "song position = " + jcStatus.getCurrentPosition());

    }

    @Override
    public void onStopedStatus(JcStatus jcStatus) {
        Log.d("ContentValues", "song position = " + jcStatus.getCurrentPosition());
    }

    @Override
    public void onContinueAudioStatus(JcStatus jcStatus) {
        Log.d("ContentValues", "song position = " + jcStatus.getCurrentPosition());
    }

    @Override
    public void onTimeChangedStatus(JcStatus jcStatus) {
        updateProgress(jcStatus);
    }

    private void updateProgress(final JcStatus jcStatus) {
        // The player reports on the main thread, the only one where the rows may be changed.
        changePosition(jcStatus.getCurrentPosition());
    }

    // Highlights the transcript line whose time range contains the current playback position
    private void changePosition(long currentPos) {
        // The loop stops one short because each line ends where the next begins, so playback never
        // highlights the last line. With seek {"0","5","12"} and position 7000, i is 1, since 5000
        // <= 7000 < 12000.
        for (int i = 0; i < (mSeekTo.length-1); i++) {
            long startPos = Integer.parseInt(mSeekTo[i].trim()+"000");
            long endPos = Integer.parseInt(mSeekTo[i+1].trim()+"000");
            // Skipping the row that is already selected avoids a redraw and a scroll on every time
            // tick.
            if (currentPos>=startPos && currentPos < endPos && selected_position != i ) {
                notifyItemChanged(selected_position);
                selected_position= i;
                notifyItemChanged(selected_position);
                recyclerView.scrollToPosition(selected_position);
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final HtmlTextView mTitleView;
        public String mItem;
        public int position;
        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
        }
        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }
}
