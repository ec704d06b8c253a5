/*
 * Shows a list of Parse records as cards, each with a trimmed title, a level label, an optional
 * cover image and a red delete icon. Tapping a card checks Util.checkPermission. If it passes, the
 * record is wrapped in a ParseProxyObject and opened in DetailActivity; otherwise
 * PermissionsHelper.show is called. The delete icon depends on mType, fixed at construction: 1
 * offers to delete the downloaded audio file and its "f_downloads" key, 2 offers to remove the
 * "f_favorites" key, and any other value makes the tap do nothing. A confirmed delete removes the
 * record from the list passed in and redraws every row.
 */
package com.soldalia.learnenglishconversation.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.soldalia.learnenglishconversation.DetailActivity;
import com.soldalia.learnenglishconversation.R;
import com.soldalia.learnenglishconversation.SingletonItem;
import com.soldalia.learnenglishconversation.utilities.ParseProxyObject;
import com.soldalia.learnenglishconversation.utilities.PermissionsHelper;
import com.soldalia.learnenglishconversation.utilities.Util;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.parse.ParseObject;

import java.io.File;
import java.util.List;

public class DownloadsAdapter extends RecyclerView.Adapter {
    /**
     * This is the caller's list object itself, so rows removed here also disappear from the
     * caller's list.
     */
    private List<ParseObject> testList;
    Context mContext;
    /**
     * getItemViewType returns this for every position, so onCreateViewHolder only ever needs to
     * build a TestViewHolder.
     */
    private final int VIEW_ITEM = 1;
    /**
     * Chooses what the delete icon removes: 1 for downloads, 2 for favorites.
     */
    int mType;

    /**
     * Holds the CircularProgressView found as progressBar1 in its view.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public CircularProgressView progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    public DownloadsAdapter(List<ParseObject> itemList, Context context,int type) {
        this.testList = itemList;
        this.mContext = context;
        this.mType=type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_home_item, parent, false);

        TestViewHolder vh = new TestViewHolder(view);
        // The holder is stored as the view's tag so code holding only the view can reach it.
        view.setTag(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof TestViewHolder) {
            // Declared final so the click listeners below capture the record bound to this row.
            final ParseObject test = testList.get(position);
            TestViewHolder testViewHolder = (TestViewHolder) holder;
            testViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Util.checkPermission(mContext)) {
                        // Start DetailActivity
                        ParseProxyObject itemProxy = new ParseProxyObject(test);
                        Context context = v.getContext();

                        Intent intent = new Intent(context, DetailActivity.class);
                        // The proxy goes both into SingletonItem and into the intent as
                        // "testObject", so it can be reached either way once DetailActivity
                        // starts.
                        SingletonItem.Instance().setObjectItem(itemProxy);

                        intent.putExtra("testObject", itemProxy);
                        context.startActivity(intent);

                    } else {
                        PermissionsHelper.show(mContext,"");
                    }
                }
            });
            testViewHolder.sectionTextView.setText(test.getString("title").trim());
            // The level string is a 1-based index into R.array.levels: "2" reads element 1. "0"
            // gives index -1 and throws, and non-numeric text throws NumberFormatException.
            testViewHolder.levelTextView.setText(mContext.getResources().getStringArray(R.array.levels)[Integer.parseInt(test.getString("level")) - 1]);
            // When there is no image URL, the recycled view keeps whatever controller and picture
            // it was last given.
            if (test.getString("image") != null) {
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(test.getString("image")))
                        .setResizeOptions(new ResizeOptions(250, 250))
                        .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(testViewHolder.coverImageView.getController())
                        .setImageRequest(request)
                        .build();
                testViewHolder.coverImageView.setController(controller);
            }

            // The like icon is repurposed as a red delete button on this screen.
            testViewHolder.likeImageView.setImageResource(R.drawable.ic_delete_black_24dp);
            testViewHolder.likeImageView.setColorFilter(Color.parseColor("#ff0000"));
            testViewHolder.likeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mType == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("WARNING");
                        builder.setMessage("Are you sure you want delete audio this?");
                        builder.setIcon(R.drawable.ic_delete_black_24dp);
                        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The file name comes from the audio URL. It is deleted from
                                // AUDIO_FOLDER on external storage only if Util.checkFile reports
                                // it and the file still exists.
                                if (Util.checkFile(Util.getFileNameFromUrl(test.getString("audio")))) {
                                    File fRoot = new File(Environment.getExternalStorageDirectory() + "/" + Util.AUDIO_FOLDER);
                                    File file = new File(fRoot, Util.getFileNameFromUrl(test.getString("audio")));
                                    if (file.exists()) file.delete();
                                }
                                // The saved key is the trimmed title, the same text shown in
                                // sectionTextView.
                                Util.removeKey(mContext,"f_downloads",test.getString("title").trim());
                                // Uses the position captured when this row was bound.
                                testList.remove(position);
                                notifyDataSetChanged();
                            }
                        });
                        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builder.show();
                    }
                    if (mType == 2) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("WARNING");
                        builder.setMessage("Are you sure you want delete favorite this?");
                        builder.setIcon(R.drawable.ic_delete_black_24dp);
                        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Util.removeKey(mContext,"f_favorites",test.getString("title").trim());
                                testList.remove(position);
                                notifyDataSetChanged();
                            }
                        });
                        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builder.show();
                    }

                }
            });


            // Keeps the last record bound to this holder.
            testViewHolder.test = test;
        }
    }
    /**
     * Removes one row and notifies both the removal and the shifted range, so later rows rebind
     * with their new positions.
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

    @Override
    public int getItemViewType(int position) {
        return VIEW_ITEM;
    }

    /**
     * Non-static, so each holder keeps a reference to its adapter.
     */
    public class TestViewHolder extends RecyclerView.ViewHolder {

        public ParseObject test;
        public TextView titleTextView;
        public TextView sectionTextView;
        private TextView dateTextView;
        TextView levelTextView;
        public SimpleDraweeView coverImageView;
        public ImageView likeImageView;
        public ImageView downloadImageView;

        public TestViewHolder(View v) {
            super(v);
            titleTextView = v.findViewById(R.id.titleTextView);
            sectionTextView = v.findViewById(R.id.sectionTextView);
            dateTextView = v.findViewById(R.id.date_textView);
            levelTextView = v.findViewById(R.id.textViewLevel);
            coverImageView = v.findViewById(R.id.coverImageView);
            likeImageView = v.findViewById(R.id.likeImageView);
            downloadImageView = v.findViewById(R.id.downloadImageView);
        }
    }


}
