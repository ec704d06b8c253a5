package com.soldalia.learnenglishconversation.utilities;

/**
 * Called by a paged list's scroll listener when the user nears the end, so the next page can load.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
