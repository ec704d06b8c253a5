// Small replacement for the AndroidFactory DownloadProgressView: follows one DownloadManager download, shows its progress and reports how it ends.
package com.ayz4sci.androidfactory;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownloadProgressView extends LinearLayout {

    public interface DownloadStatusListener {
        void downloadFailed(int reason);

        void downloadSuccessful();

        void downloadCancelled();
    }

    private static final long POLL_MILLIS = 500;

    private final ProgressBar progressBar;
    private final TextView textView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable poll;

    public DownloadProgressView(Context context) {
        this(context, null);
    }

    public DownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        textView = new TextView(context);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Follows the download with this id (instead of any earlier one) until it ends. */
    public void show(final long downloadId, final DownloadStatusListener listener) {
        if (poll != null) {
            handler.removeCallbacks(poll);
        }
        final DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        progressBar.setProgress(0);
        textView.setText("");
        poll = new Runnable() {
            @Override
            public void run() {
                if (update(manager, downloadId, listener)) {
                    handler.postDelayed(this, POLL_MILLIS);
                }
            }
        };
        handler.post(poll);
    }

    /** Reads the download's row; returns true while it is still running. */
    private boolean update(DownloadManager manager, long downloadId, DownloadStatusListener listener) {
        int status;
        int reason;
        long done;
        long total;
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor == null || !cursor.moveToFirst()) {
                listener.downloadCancelled();
                return false;
            }
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            done = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        }
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            progressBar.setProgress(100);
            listener.downloadSuccessful();
            return false;
        }
        if (status == DownloadManager.STATUS_FAILED) {
            listener.downloadFailed(reason);
            return false;
        }
        String text = Formatter.formatShortFileSize(getContext(), Math.max(done, 0));
        if (total > 0) {
            progressBar.setProgress((int) (done * 100 / total));
            text += " / " + Formatter.formatShortFileSize(getContext(), total);
        }
        textView.setText(text);
        return true;
    }
}
