/*
 * Feeds a RecyclerView with a list of Parse lesson objects and builds three kinds of rows: lesson
 * rows, optional ad rows at positions 1 and 3, and spinner rows for null list entries. The
 * constructor adds a scroll listener. When the user nears the end of the list, it asks the
 * OnLoadMoreListener for more data, then blocks further requests until setLoaded is called. A tap
 * on a lesson row opens DetailActivity, the heart toggles a favorite flag kept through Util keys,
 * and the download icon fetches or deletes the lesson's audio through the system DownloadManager.
 * A running download is tracked per position in listDownload and per holder in downloadID, and the
 * progress listener clears both when the download ends.
 */
package com.soldalia.learnenglishconversation.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ayz4sci.androidfactory.DownloadProgressView;
import com.soldalia.learnenglishconversation.DetailActivity;
import com.soldalia.learnenglishconversation.R;
import com.soldalia.learnenglishconversation.SingletonItem;
import com.soldalia.learnenglishconversation.utilities.OnLoadMoreListener;
import com.soldalia.learnenglishconversation.utilities.ParseProxyObject;
import com.soldalia.learnenglishconversation.utilities.PermissionsHelper;
import com.soldalia.learnenglishconversation.utilities.Util;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.parse.ParseObject;

import java.io.File;
import java.util.List;

/**
 * The raw Adapter type is used, so each bind casts the holder to TestViewHolder or
 * ProgressViewHolder, whichever onCreateViewHolder built for that view type.
 */
public class TestItemAdapter extends RecyclerView.Adapter {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; VIEW_PROG
     * marks a null list entry, which shows a spinner.
     */
    private final int VIEW_PROG = 0;
    private final int VIEW_ITEM = 1;
    private final int VIEW_ITEM_AD = 2;
    private final int VIEW_ITEM_EXPRESS_AD = 3;

    /**
     * The list passed to the constructor is stored as is, not copied, so changes the caller makes
     * to it appear here once a notify call is made.
     */
    private List<ParseObject> testList;
    private Context mContext;
    /**
     * True from the moment a load-more is triggered until setLoaded is called; while it is true,
     * the scroll listener requests nothing more.
     */
    private boolean loading;
    /**
     * How many rows from the end the last visible row may be before more data is requested.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    private NativeAd nativeAd;
    private OnLoadMoreListener onLoadMoreListener;
    private NativeExpressAdView adNativeExpressView;
    private DownloadManager downloadManager;
    /**
     * Holds the object id of the lesson whose download is running, indexed by adapter position;
     * null or empty means no download at that position. Its 10000 slots cover positions 0 to 9999.
     */
    private String[] listDownload = new String[10000];

    /**
     * Load-more works only with a LinearLayoutManager; with any other layout manager no scroll
     * listener is added, and this adapter never calls onLoadMore.
     */
    public TestItemAdapter(List<ParseObject> ownItems, RecyclerView recyclerView, NativeAd nativeAd, NativeExpressAdView adNativeExpressView, Context context) {
        this.testList = ownItems;
        this.nativeAd = nativeAd;
        mContext = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.adNativeExpressView = adNativeExpressView;

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Example: with 20 items and the last visible row at position 15, the check 20
                    // <= 15 + 5 holds and a load starts; with the last visible row at 14 it does
                    // not.
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // Trigger load more when the last visible item is within the threshold of the end
                    if (totalItemCount > 0 && !loading && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // This is set even when no listener is registered, so loading stays
                        // blocked until setLoaded is called.
                        loading = true;
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The ad takes position 1 only once the native ad has loaded and the entry there is
        // non-null; that entry's own content is then not shown as a row.
        if (nativeAd != null && position == 1 && nativeAd.isAdLoaded() && testList.get(position) != null) {
            return VIEW_ITEM_AD;
        } else if (adNativeExpressView != null && position == 3 && testList.get(position) != null) {
            // Unlike the native ad, the express ad needs no loaded check; the view only has to
            // exist.
            return VIEW_ITEM_EXPRESS_AD;
        }
        // Null entries act as loading placeholders and get the spinner row.
        return testList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;

        // Ad rows reuse TestViewHolder over the native_ad layout, so only the views that layout
        // contains are found; the other fields stay null, and binding must take the ad branches
        // for those rows.
        if (viewType == VIEW_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_home_item, parent, false);
            viewHolder = new TestViewHolder(view);
            view.setTag(viewHolder);
        } else if (viewType == VIEW_ITEM_AD || viewType == VIEW_ITEM_EXPRESS_AD) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad, parent, false);
            // Detaches the inflated view if it already has a parent, because a view can belong to
            // only one parent.
            final ViewGroup parentNativeAd = (ViewGroup) view.getParent();
            if (parentNativeAd != null) {
                parentNativeAd.removeView(view);
            }
            viewHolder = new TestViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
            viewHolder = new ProgressViewHolder(view);
            view.setTag(viewHolder);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // These conditions mirror getItemViewType, so each holder meets bind code that matches the
        // layout it was built over.
        if (holder instanceof TestViewHolder) {

            if (nativeAd != null && position == 1 && nativeAd.isAdLoaded()) {
                // The ad is rendered on every bind, using the 300-height template, in place of the
                // one an earlier bind added.
                View adView = NativeAdView.render(mContext, nativeAd, NativeAdView.Type.HEIGHT_300);
                ((TestViewHolder) holder).native_ad_container.removeAllViews();
                ((TestViewHolder) holder).native_ad_container.addView(adView);
            } else if (adNativeExpressView != null && position == 3) {
                TestViewHolder testViewHolder = (TestViewHolder) holder;
                LinearLayout adCardView = testViewHolder.native_ad_container;

                // The ad view may already have a parent. Remove it to
                // prevent errors when adding it to the new container.
                if (adNativeExpressView.getParent() != null) {
                    ((ViewGroup) adNativeExpressView.getParent()).removeView(adNativeExpressView);
                }
                ((ViewGroup) testViewHolder.itemView).removeAllViews();
                adCardView.addView(adNativeExpressView);
            } else {
                // The listeners below capture this item, so a tap acts on the item from the
                // holder's latest bind. The level field must hold a number from 1 upward that
                // indexes R.array.levels; for example, level "2" shows the second entry.
                final ParseObject test = testList.get(position);


                ((TestViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without the permission, the detail screen is not opened and a permission
                        // prompt appears instead.
                        if (Util.checkPermission(mContext)) {

                            ParseProxyObject parseProxyObject = new ParseProxyObject(test);

                            final Context context = v.getContext();
                            Intent intent = new Intent(context, DetailActivity.class);
                            // The item reaches DetailActivity twice, through the SingletonItem
                            // holder and as the testObject extra, and its object id is recorded
                            // under key_detail.
                            SingletonItem.Instance().setObjectItem(parseProxyObject);

                            Util.addKey(mContext, "key_detail", parseProxyObject.getObjectId());
                            intent.putExtra("testObject", parseProxyObject);
                            context.startActivity(intent);
                        } else {
                            PermissionsHelper.show(mContext, "");
                        }
                    }
                });

                ((TestViewHolder) holder).sectionTextView.setText(test.getString("title").trim());
                ((TestViewHolder) holder).levelTextView.setText(mContext.getResources().getStringArray(R.array.levels)[Integer.parseInt(test.getString("level")) - 1]);
                // Without an image, the cover keeps whatever the recycled holder last showed. The
                // image is decoded at no more than 250 by 250, and the old controller is passed in
                // so Fresco can reuse it.
                if (test.getString("image") != null) {
                    ImageRequest imageRequest =
                            ImageRequestBuilder.newBuilderWithSource(Uri.parse(test.getString("image")))
                                    .setResizeOptions(new ResizeOptions(250, 250))
                                    .build();
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setOldController(((TestViewHolder) holder).coverImageView.getController())
                            .setImageRequest(imageRequest)
                            .build();
                    ((TestViewHolder) holder).coverImageView.setController(controller);
                }

                // The progress view shows only if this position is marked with this lesson's id,
                // so a recycled holder does not show another row's download.
                if (listDownload.length > 0) {
                    if (TextUtils.equals(listDownload[position], test.getObjectId())) {
                        ((TestViewHolder) holder).downloadProgressView.setVisibility(View.VISIBLE);
                    } else {
                        ((TestViewHolder) holder).downloadProgressView.setVisibility(View.GONE);
                    }
                }


                // Both the favorite and download flags are keyed by the trimmed title, so lessons
                // with the same title share them. Red marks a set flag and grey an unset one.
                if (Util.checkKey(mContext, "f_favorites", test.getString("title").trim())) {
                    ((TestViewHolder) holder).likeImageView.setImageResource(R.drawable.ic_favorite_black_24dp);
                    ((TestViewHolder) holder).likeImageView.setColorFilter(Color.parseColor("#ff0000"));
                } else {
                    ((TestViewHolder) holder).likeImageView.setImageResource(R.drawable.ic_favorite_black_24dp);
                    ((TestViewHolder) holder).likeImageView.setColorFilter(Color.parseColor("#827f93"));
                }
                if (Util.checkKey(mContext, "f_downloads", test.getString("title").trim())) {
                    ((TestViewHolder) holder).downloadImageView.setImageResource(R.drawable.ic_delete_black_24dp);
                    ((TestViewHolder) holder).downloadImageView.setColorFilter(Color.parseColor("#ff0000"));
                } else {
                    ((TestViewHolder) holder).downloadImageView.setImageResource(R.drawable.ic_cloud_download_black_24dp);
                    ((TestViewHolder) holder).downloadImageView.setColorFilter(Color.parseColor("#827f93"));
                }

                ((TestViewHolder) holder).likeImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the favorite and recolors the icon at once, without a rebind.
                        if (Util.checkKey(mContext, "f_favorites", test.getString("title").trim())) {
                            Util.removeKey(mContext, "f_favorites", test.getString("title").trim());
                            ((TestViewHolder) holder).likeImageView.setColorFilter(Color.parseColor("#827f93"));

                        } else {
                            Util.addKey(mContext, "f_favorites", test.getString("title").trim());
                            ((TestViewHolder) holder).likeImageView.setColorFilter(Color.parseColor("#ff0000"));

                        }
                    }
                });

                // Lessons in section 4 get no download control.
                if (test.getString("section").trim().equals("4")) {
                    ((TestViewHolder) holder).downloadImageView.setVisibility(View.GONE);
                } else {
                    ((TestViewHolder) holder).downloadImageView.setVisibility(View.VISIBLE);
                    ((TestViewHolder) holder).downloadImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // If the audio file is already on disk, the row switches to delete
                            // mode and records the download key before asking whether to delete.
                            // The file name comes from the audio URL, so this check, the delete
                            // and the download destination all use the same name.
                            if (Util.checkFile(Util.getFileNameFromUrl(test.getString("audio")))) {
                                ((TestViewHolder) holder).downloadImageView.setImageResource(R.drawable.ic_delete_black_24dp);
                                ((TestViewHolder) holder).downloadImageView.setColorFilter(Color.parseColor("#ff0000"));
                                Util.addKey(mContext, "f_downloads", test.getString("title").trim());

                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("Warning");
                                builder.setMessage("Are you sure you want delete audio this?");
                                builder.setIcon(R.mipmap.ic_launcher);
                                builder.setPositiveButton("YES",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // A positive downloadID means this holder's
                                                // download is running, so deletion is refused with a
                                                // toast.
                                                if (((TestViewHolder) holder).downloadID > 0) {
                                                    Toast.makeText(mContext.getApplicationContext(), "Downloading...", Toast.LENGTH_LONG).show();
                                                } else {
                                                    if (Util.checkPermission(mContext)) {
                                                        // Must match the download's destination
                                                        // below, or the delete looks for the file in
                                                        // the wrong place.
                                                        File path = new File(Environment.getExternalStorageDirectory() + "/" + Util.AUDIO_FOLDER);
                                                        File audioFile = new File(path, Util.getFileNameFromUrl(test.getString("audio")));
                                                        audioFile.delete();
                                                        Util.removeKey(mContext, "f_downloads", test.getString("title").trim());
                                                        ((TestViewHolder) holder).downloadImageView.setImageResource(R.drawable.ic_cloud_download_black_24dp);
                                                        ((TestViewHolder) holder).downloadImageView.setColorFilter(Color.parseColor("#827f93"));
                                                        Toast.makeText(mContext.getApplicationContext(), "Deleted", Toast.LENGTH_LONG).show();

                                                        // Rebinds all rows after the delete.
                                                        notifyDataSetChanged();
                                                    } else {
                                                        PermissionsHelper.show(mContext, "");
                                                    }

                                                }


                                            }
                                        });
                                builder.setNegativeButton("NO",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                                builder.show();
                            } else {
                                ((TestViewHolder) holder).downloadImageView.setImageResource(R.drawable.ic_cloud_download_black_24dp);
                                ((TestViewHolder) holder).downloadImageView.setColorFilter(Color.parseColor("#827f93"));


                                // Without a connection, no download starts and a connection
                                // message is shown.
                                if (!Util.checkConnect(mContext) && !Util.checkFile(Util.getFileNameFromUrl(test.getString("audio")))) {
                                    Toast.makeText(mContext.getApplicationContext(), mContext.getResources().getString(R.string.str_connection), Toast.LENGTH_LONG).show();
                                } else {
                                    if (Util.checkPermission(mContext)) {
                                        ((TestViewHolder) holder).downloadProgressView.setVisibility(View.VISIBLE);
                                        // The position is marked before enqueueing, so a rebind
                                        // during the download keeps the progress view visible.
                                        listDownload[position] = test.getObjectId();
                                        ((TestViewHolder) holder).downloadProgressView.setVisibility(View.VISIBLE);
                                        final String pathUrl = test.getString("audio");
                                        Uri uri = Uri.parse(pathUrl);
                                        DownloadManager.Request request = new DownloadManager.Request(uri);

                                        request.setTitle(test.getString("title"));
                                        request.setDescription(test.getString("des"));
                                        // The system notification stays visible while downloading
                                        // and after the download completes.
                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                        // This is the same folder the delete path uses; mkdirs
                                        // creates it if it is missing.
                                        String destinationPath = Environment.getExternalStorageDirectory() + "/" + Util.AUDIO_FOLDER;
                                        new File(destinationPath).mkdirs();
                                        request.setDestinationUri(Uri.fromFile(new File(destinationPath, Util.getFileNameFromUrl(pathUrl))));
                                        request.allowScanningByMediaScanner();

                                        ((TestViewHolder) holder).downloadID = downloadManager.enqueue(request);
                                        ((TestViewHolder) holder).downloadProgressView.show(((TestViewHolder) holder).downloadID, new DownloadProgressView.DownloadStatusListener() {
                                            // Every outcome resets this position's marker and the
                                            // holder's downloadID, and rebinds the row so the
                                            // progress view hides.
                                            @Override
                                            public void downloadFailed(int reason) {
                                                ((TestViewHolder) holder).downloadID = 0;
                                                listDownload[position] = "";
                                                notifyItemChanged(position);
                                            }

                                            @Override
                                            public void downloadSuccessful() {
                                                ((TestViewHolder) holder).downloadID = 0;
                                                // The key is recorded before the rebind, so the row
                                                // comes back in delete mode.
                                                Util.addKey(mContext, "f_downloads", test.getString("title").trim());
                                                Toast.makeText(mContext.getApplicationContext(), "Downloaded", Toast.LENGTH_LONG).show();
                                                notifyItemChanged(position);
                                                listDownload[position] = "";
                                            }

                                            @Override
                                            public void downloadCancelled() {
                                                ((TestViewHolder) holder).downloadID = 0;
                                                listDownload[position] = "";
                                                notifyItemChanged(position);
                                            }
                                        });

                                    } else {
                                        ((TestViewHolder) holder).downloadProgressView.setVisibility(View.GONE);
                                        // With no permission, the progress view is hidden and a
                                        // permission prompt is shown.
                                        PermissionsHelper.show(mContext, "");
                                    }
                                }
                            }
                        }
                    });

                }

                ((TestViewHolder) holder).test = test;
            }
        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * The owner must call this once new items are in the list; until then, the scroll listener
     * triggers no further load.
     */
    public void setLoaded() {
        loading = false;
    }


    @Override
    public int getItemCount() {
        // The count includes null placeholders and the entries that lie under ad rows.
        return testList.size();
    }

    /**
     * Only one listener is held; a new call replaces the old one.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Serves both lesson rows and ad rows; which fields are non-null depends on the layout it was
     * built over.
     */
    public class TestViewHolder extends RecyclerView.ViewHolder {
        private TextView titleTextView;
        private TextView sectionTextView;
        private TextView dateTextView;
        private SimpleDraweeView coverImageView;
        private ImageView likeImageView, downloadImageView;
        private DownloadProgressView downloadProgressView;
        private LinearLayout native_ad_container;
        public ParseObject test;
        public int pos = -1;
        TextView levelTextView;
        /**
         * Zero unless this holder's download is running.
         */
        private long downloadID;

        private TestViewHolder(View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.titleTextView);
            sectionTextView = itemView.findViewById(R.id.sectionTextView);
            dateTextView = itemView.findViewById(R.id.date_textView);
            coverImageView = itemView.findViewById(R.id.coverImageView);
            levelTextView = itemView.findViewById(R.id.textViewLevel);
            likeImageView = itemView.findViewById(R.id.likeImageView);
            downloadImageView = itemView.findViewById(R.id.downloadImageView);
            native_ad_container = itemView.findViewById(R.id.native_ad_container);
            downloadProgressView = itemView.findViewById(R.id.downloadProgressView);
            pos = -1;
        }
    }

    /**
     * Built only for VIEW_PROG rows; binding just keeps its spinner indeterminate.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private CircularProgressView progressBar;

        private ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

}
