/*
 * Shows one lesson item taken from SingletonItem: a toolbar with its title and level, a two-page
 * pager with the transcript and vocabulary, and the favorites, playlist and download buttons wired
 * onto the shared player held by MyApplication. onCreate must read the item before anything else,
 * because every later step and every click handler reads its title and audio URL again; if that
 * first block fails, the app's launch screen is started instead. The download button either
 * deletes the local copy after a confirmation or runs DownloadFileAsync, whose progress dialog
 * comes from showDialog and onCreateDialog. Deleting or finishing a download stops the player and
 * calls loadAudioView again, so it switches between the local file and the stream. Words in the
 * pages' HTML text can be tapped to open the dictionary dialog through translateWord.
 */
package com.soldalia.learnenglishconversation;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.soldalia.learnenglishconversation.adapter.ListTransciptAdapter;
import com.soldalia.learnenglishconversation.adapter.ListVocabularyAdapter;
import com.soldalia.learnenglishconversation.dictionary.CustomSpanWordUtils;
import com.soldalia.learnenglishconversation.dictionary.DictionaryDialogGlobe;
import com.soldalia.learnenglishconversation.dictionary.TranslateWordListenner;
import com.soldalia.learnenglishconversation.jcplayer.JcAudio;
import com.soldalia.learnenglishconversation.utilities.AppHelper;
import com.soldalia.learnenglishconversation.utilities.ParseProxyObject;
import com.soldalia.learnenglishconversation.utilities.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.merhold.extensiblepageindicator.ExtensiblePageIndicator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Implements TranslateWordListenner so the menu's translate item reaches the same dictionary
 * dialog that the pages open when a word is tapped.
 */
public class DetailActivity extends AppCompatActivity implements TranslateWordListenner {

    /**
     * Created in onCreate only if still null, then passed to the dictionary dialog and used to set
     * the remind_lookup preference.
     */
    AppHelper helper;
    /**
     * Built by initTextToSpeech near the end of onCreate; translateWord uses it, so it must not
     * run before onCreate has finished.
     */
    DictionaryDialogGlobe dicDialog;
    /**
     * A 1-based number in text form; onCreate subtracts one from it to index R.array.levels.
     */
    String level;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;

    /**
     * The lesson record; the handlers below read fields from it on each click instead of caching
     * them.
     */
    ParseProxyObject mItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // Every step in this block depends on SingletonItem holding an item and on the shared
        // player being reachable.
        try {
            if (helper == null) {
                helper = new AppHelper(this);
            }

            //parse data
            mItem = SingletonItem.Instance().getObjectItem();
            // The trimmed level is what the pages receive and what the subtitle below parses.
            level = mItem.getString("level").trim();

            //play audio
            SingletonPlayer.Instance().setPlayer(this);

            loadAudioView();
        } catch (Exception ex) {
            // On any failure the app is restarted from its launch activity, with CLEAR_TOP
            // removing activities above it in the task.
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            if (intent != null) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Returning here skips the toolbar and pager setup, which would fail without mItem.
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mItem.getString("title"));
        // Level "1" selects levels[0] and "3" selects levels[2]; the level must parse as an
        // integer of at least 1 and no more than the array length.
        getSupportActionBar().setSubtitle(getResources().getStringArray(R.array.levels)[Integer.parseInt(level) - 1]);


        // Create the adapter that will return a fragment for each of the two
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), mItem, level);

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        // The adapter gives two pages, so page 0 is the transcript and page 1 the vocabulary.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        ExtensiblePageIndicator extensiblePageIndicator = findViewById(R.id.flexibleIndicator);
        // The indicator reads its page count and current page from this pager, so the adapter must
        // be set first.
        extensiblePageIndicator.initViewPager(mViewPager);

        //Favorites button
        setupFavoritesButton();

        //Playlist button
        setupPlaylistButton();

        //Download button
        setupDownloadButton();

        initTextToSpeech();

        // Util.ratingApp receives this activity on every opening of a lesson.
        Util.ratingApp(this);

        // nextInt(3) returns 0, 1 or 2, so the interstitial is shown on about one opening in
        // three.
        if (new Random().nextInt(3) == 1)
            ((MyApplication) getApplicationContext()).displayInterstitial();
    }

    /**
     * Builds a one-item audio list for the shared player, chosen again on each call: onCreate
     * calls it, and so do the delete confirmation and a finished download, so the player follows
     * whether a local copy exists.
     */
    private void loadAudioView() {
        MyApplication appState = ((MyApplication) this.getApplicationContext());

        LinearLayout layoutPlayer = findViewById(R.id.linearLayout_player_detail);
        List<JcAudio> jcAudios = new ArrayList<>();

        String mName = mItem.getString("title").trim();
        // The local path is AUDIO_FOLDER on external storage plus the file name
        // Util.getFileNameFromUrl takes from the audio URL, the same place DownloadFileAsync
        // writes to.
        if (Util.checkFile(Util.getFileNameFromUrl(mItem.getString("audio")))) {
            jcAudios.add(JcAudio.createFromFilePath(mName, new File(Environment.getExternalStorageDirectory() + "/" + Util.AUDIO_FOLDER).getAbsolutePath() + "/" + Util.getFileNameFromUrl(mItem.getString("audio"))));
        } else {
            // Without a local copy the player streams from the audio URL, which needs a
            // connection.
            jcAudios.add(JcAudio.createFromURL(mName, mItem.getString("audio")));
        }

        // When the layout has no player container, nothing is handed to the shared player and
        // layoutDetail keeps its earlier value.
        if (layoutPlayer != null) {
            appState.playPlayerView(jcAudios, mItem.getObjectId(), layoutPlayer);
            // Keeps the container on the application object, so the shared player's view stays
            // reachable outside this activity.
            appState.layoutDetail = layoutPlayer;
        }

        // Offline with a local copy keeps the controls usable. Offline without one disables them,
        // since only streaming was possible. The warning shows in both cases. Online, the shared
        // player's controls are enabled again after an earlier lesson disabled them.
        if (Util.isOnline(this)) {
            appState.player.btnPlay.setEnabled(true);
            appState.player.btnPrev.setEnabled(true);
            appState.player.btnNext.setEnabled(true);
        }
        if (Util.checkFile(Util.getFileNameFromUrl(mItem.getString("audio")))) {
            if (!Util.isOnline(this)) {
                appState.player.btnPlay.setEnabled(true);
                appState.player.btnPrev.setEnabled(true);
                appState.player.btnNext.setEnabled(true);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_connection), Toast.LENGTH_LONG).show();
            }
        } else {
            if (!Util.isOnline(this)) {
                appState.player.btnPlay.setEnabled(false);
                appState.player.btnPrev.setEnabled(false);
                appState.player.btnNext.setEnabled(false);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets the button's look from whether the file is on disk and attaches a click handler that
     * deletes the copy or downloads one.
     */
    private void setupDownloadButton() {
        final MyApplication appState = ((MyApplication) this.getApplicationContext());
        if (Util.checkFile(Util.getFileNameFromUrl(mItem.getString("audio")))) {
            appState.player.btnDownload.setImageResource(R.drawable.ic_delete_black_24dp);
            appState.player.btnDownload.setColorFilter(Color.parseColor("#ff0000"));
            // Re-adds the trimmed title to f_downloads whenever the file is present, so that list
            // matches what is on disk.
            Util.addKey(this, "f_downloads", mItem.getString("title").trim());
        } else {
            appState.player.btnDownload.setImageResource(R.drawable.ic_cloud_download_black_24dp);
            appState.player.btnDownload.setColorFilter(Color.parseColor("#827f93"));
        }

        appState.player.btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The file is checked again at click time, since a download or a delete may have
                // happened after the button was set up.
                if (Util.checkFile(Util.getFileNameFromUrl(mItem.getString("audio")))) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DetailActivity.this);
                    alertDialogBuilder.setTitle("WARNING");
                    alertDialogBuilder.setMessage("Are you sure you want delete audio this?");
                    alertDialogBuilder.setIcon(R.drawable.ic_delete_black_24dp);
                    alertDialogBuilder.setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The trimmed title, the key the download task writes and the
                                    // Stop button removes.
                                    Util.removeKey(DetailActivity.this, "f_downloads", mItem.getString("title").trim());

                                    // Checked again so the delete runs only when the file is still
                                    // there when YES is pressed.
                                    if (Util.checkFile(Util.getFileNameFromUrl(mItem.getString("audio")))) {
                                        File file = new File(Environment.getExternalStorageDirectory() + "/" + Util.AUDIO_FOLDER);
                                        File substoreFile = new File(file, Util.getFileNameFromUrl(mItem.getString("audio")));
                                        if (substoreFile.exists())
                                            substoreFile.delete();
                                    }

                                    appState.player.btnDownload.setImageResource(R.drawable.ic_cloud_download_black_24dp);
                                    appState.player.btnDownload.setColorFilter(Color.parseColor("#827f93"));
                                    Toast.makeText(getApplicationContext(), "Deleted", Toast.LENGTH_LONG).show();

                                    // The player is stopped and reset before loadAudioView, so it
                                    // drops the deleted file and is given the stream URL instead.
                                    if (appState.player != null) {
                                        appState.player.stop();
                                        appState.player.resetPlayer();
                                    }

                                    loadAudioView();
                                }
                            });

                    alertDialogBuilder.setNegativeButton("NO",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    alertDialogBuilder.show();

                } else {
                    // Without a connection nothing is downloaded and only the connection warning
                    // is shown.
                    if (Util.checkConnect(DetailActivity.this) || Util.checkFile(Util.getFileNameFromUrl(mItem.getString("audio")))) {
                        startDownload(mItem.getString("audio"));
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_connection), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * A toggle on the f_playlist list keyed by the trimmed title: red with the check icon when the
     * title is in the list, grey with the add icon when it is not.
     */
    private void setupPlaylistButton() {
        final MyApplication appState = ((MyApplication) this.getApplicationContext());
        if (Util.checkKey(this, "f_playlist", mItem.getString("title").trim())) {
            appState.player.btnPlaylist.setImageResource(R.drawable.ic_playlist_add_check_black_24dp);
            appState.player.btnPlaylist.setColorFilter(Color.parseColor("#ff0000"));
        } else {
            appState.player.btnPlaylist.setImageResource(R.drawable.ic_playlist_add_black_24dp);
            appState.player.btnPlaylist.setColorFilter(Color.parseColor("#827f93"));
        }

        appState.player.btnPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Membership is read again on each click, so the button also follows a change made
                // to the list elsewhere.
                if (Util.checkKey(DetailActivity.this, "f_playlist", mItem.getString("title").trim())) {
                    Util.removeKey(DetailActivity.this, "f_playlist", mItem.getString("title").trim());
                    appState.player.btnPlaylist.setImageResource(R.drawable.ic_playlist_add_black_24dp);
                    appState.player.btnPlaylist.setColorFilter(Color.parseColor("#827f93"));

                } else {
                    Util.addKey(DetailActivity.this, "f_playlist", mItem.getString("title").trim());
                    appState.player.btnPlaylist.setImageResource(R.drawable.ic_playlist_add_check_black_24dp);
                    appState.player.btnPlaylist.setColorFilter(Color.parseColor("#ff0000"));

                }
            }
        });
    }

    /**
     * The same toggle pattern as the playlist button, using the f_favorites list and heart icons.
     */
    private void setupFavoritesButton() {
        final MyApplication appState = ((MyApplication) this.getApplicationContext());
        if (Util.checkKey(this, "f_favorites", mItem.getString("title").trim())) {
            appState.player.btnFavorites.setImageResource(R.drawable.ic_favorite_black_24dp);
            appState.player.btnFavorites.setColorFilter(Color.parseColor("#ff0000"));
        } else {
            appState.player.btnFavorites.setImageResource(R.drawable.ic_favorite_border_black_24dp);
            appState.player.btnFavorites.setColorFilter(Color.parseColor("#827f93"));
        }

        appState.player.btnFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Util.checkKey(DetailActivity.this, "f_favorites", mItem.getString("title").trim())) {
                    Util.removeKey(DetailActivity.this, "f_favorites", mItem.getString("title").trim());
                    appState.player.btnFavorites.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                    appState.player.btnFavorites.setColorFilter(Color.parseColor("#827f93"));

                } else {
                    Util.addKey(DetailActivity.this, "f_favorites", mItem.getString("title").trim());
                    appState.player.btnFavorites.setImageResource(R.drawable.ic_favorite_black_24dp);
                    appState.player.btnFavorites.setColorFilter(Color.parseColor("#ff0000"));
                }
            }
        });
    }

    /**
     * Shows a sheet of transcript sentences for replay on the shared player.
     */
    private void showBottomSheetDialog() {

        // The pattern is escaped because an unescaped pipe in a regex is alternation and would
        // split between every character; "Hi|Bye" gives ["Hi", "Bye"].
        String[] listContent = mItem.getString("listContent").split("\\|");
        // listSeekTo is split the same way and handed to the adapter alongside listContent, so the
        // two lists are given in matching order.
        final String[] listSeekto = mItem.getString("listSeekTo").split("\\|");

        MyApplication appState = ((MyApplication) this.getApplicationContext());

        // The hint is shown only while nothing is playing; the sheet opens in either case.
        if (!appState.player.isPlaying()) {
            Toast.makeText(getApplicationContext(), "Listen to English by sentence. Tap the \"play\" button to play the audio file.", Toast.LENGTH_LONG).show();
        }

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // The adapter receives the shared player and its own RecyclerView along with both arrays.
        recyclerView.setAdapter(new ListTransciptAdapter(listContent, listSeekto, this, appState.player, recyclerView));
        bottomSheetDialog.setContentView(recyclerView);
        bottomSheetDialog.show();
    }

    /**
     * Leaving the screen while audio plays posts the player notification when the application has
     * it turned on, then registers this activity with SingletonPlayer again.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            MyApplication appState = ((MyApplication) this.getApplicationContext());
            if (appState.bCreateNotification && appState.player.isPlaying()) {
                appState.player.createNotification();
            }

            //player audio
            SingletonPlayer.Instance().setPlayer(this);
        } catch (Exception ex) {

            // The same relaunch of the launch activity as in onCreate, used if the application
            // state is not usable.
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            if (intent != null) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The toolbar's up arrow, turned on in onCreate, behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_translate:
                // Passes an empty word to the dictionary dialog, through the same path a tapped
                // word takes.
                translateWord("");
                return true;

            case R.id.action_listen_sentence:
                // The sheet is rebuilt from the item on each menu press.
                showBottomSheetDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //          T E X T - T O - S P E C H

    private void initTextToSpeech() {
        // The dialog is given this activity and helper; it exists only after onCreate reaches this
        // call.
        dicDialog = new DictionaryDialogGlobe(this, helper);
    }

    @Override
    public void translateWord(String word) {
        // While this activity is in front, the hardware volume keys change the music stream, the
        // one the spoken audio uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);  /* [Stream_Music determines the sound] */
        dicDialog.translate(word);
        //reminder prefs
        helper.setBoolPref("remind_lookup", true);
    }

    @Override
    public void onBackPressed() {
        // Only calls the default back handling.
        super.onBackPressed();
    }

    /**
     * Gives two pages, each a PlaceholderFragment built from the same item; FragmentPagerAdapter
     * calls getItem only when it has no fragment for that position.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        ParseProxyObject mItem;
        String mLevel;
        int count;

        public SectionsPagerAdapter(FragmentManager fm, ParseProxyObject item, String level) {
            super(fm);

            mItem = item;
            mLevel = level;
            // Fixed at 2: position 0 is the transcript and position 1 the vocabulary, the only
            // section numbers PlaceholderFragment lays out.
            count = 2;
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position, mItem, mLevel);
        }

        @Override
        public int getCount() {
            return count;
        }
    }

    // Fragment
    public static class PlaceholderFragment extends Fragment implements TranslateWordListenner {
        /**
         * Holds whichever ad view was loaded last; on the transcript page that is adView, set
         * after adView1.
         */
        AdView adViewGoogle;
        View rootView;
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Text views that get tappable words; onCreateView fills it before initSpanClickDictionary
         * reads it.
         */
        List<HtmlTextView> tvs = new ArrayList<HtmlTextView>();

        AppHelper helper;
        DictionaryDialogGlobe dicDialog;
        String TAG = "com.ebookfrenzy.videoplayer";

        public PlaceholderFragment() {
        }

        /**
         * Copies the item's fields into the arguments Bundle, which the framework keeps when it
         * recreates the fragment, so onCreateView reads only arguments and never the item.
         */
        public static PlaceholderFragment newInstance(int sectionNumber, ParseProxyObject item, String level) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putString("section", item.getString("section"));
            args.putString("level", item.getString("level"));
            args.putString("words", item.getString("words"));
            args.putString("content", item.getString("content"));
            args.putString("image", item.getString("image"));
            args.putString("des", item.getString("des"));
            args.putString("video", item.getString("video"));
            args.putString("listWords", item.getString("listWords"));

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            if (helper == null) {
                helper = new AppHelper(getActivity());
            }

            //transcript audio
            if (getArguments().getInt(ARG_SECTION_NUMBER) == 0) {
                rootView = inflater.inflate(R.layout.layout_transcript, container, false);
                loadTranscriptHtml();
                loadAdViewBanner();
                loadAdView();
            }

            //vocabulary
            if (getArguments().getInt(ARG_SECTION_NUMBER) == 1) {
                // Page 1 shows a list of words and meanings when listWords is present; when it is
                // null it falls back to the transcript layout filled with the words HTML.
                if (getArguments().getString("listWords") != null) {
                    rootView = inflater.inflate(R.layout.fragment_detail_vocabulary, container, false);
                    // Both arrays are derived by Util from the same listWords string and given to
                    // the adapter together.
                    String[] arrVocabulary = Util.getVocabularies(getArguments().getString("listWords"));
                    String[] arrInfoVocabulary = Util.getMeaningVocabularies(getArguments().getString("listWords"));

                    RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
                    recyclerView.setHasFixedSize(true);

                    //use a linear layout manager
                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                    recyclerView.setLayoutManager(mLayoutManager);

                    // specify an adapter
                    RecyclerView.Adapter mAdapter = new ListVocabularyAdapter(arrVocabulary, arrInfoVocabulary, getActivity(), recyclerView);
                    recyclerView.setAdapter(mAdapter);
                } else {
                    rootView = inflater.inflate(R.layout.layout_transcript, container, false);
                    HtmlTextView textView = rootView.findViewById(R.id.section_label);
                    textView.setHtml(getArguments().getString("words"));

                    loadAdViewBanner();
                    loadAdView();
                    // Only this fallback adds a text view; the list branch adds none, so its words
                    // get no tap handling from initSpanClickDictionary.
                    tvs.add(textView);
                }
            }

            //initialize span for looking up words
            initSpanClickDictionary(tvs);

            // Must run before a tapped word reaches translateWord, which uses dicDialog.
            initTextToSpeech();

            return rootView;
        }

        private void initTextToSpeech() {
            dicDialog = new DictionaryDialogGlobe(getActivity(), helper);
        }

        @Override
        public void translateWord(String word) {
            // Uses the host activity, so the volume keys control the music stream while this page
            // is shown.
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);  /* [Stream_Music determines the sound] */
            dicDialog.translate(word);
            //reminder prefs
            helper.setBoolPref("remind_lookup", true);
        }

        /**
         * Each view is handed to CustomSpanWordUtils with this fragment as the listener, so a
         * tapped word comes back to translateWord.
         */
        private void initSpanClickDictionary(List<HtmlTextView> tvs) {
            for (TextView tv : tvs) {
                CustomSpanWordUtils.init(tv, PlaceholderFragment.this);
            }
        }

        /**
         * Fills the transcript page's HTML view and registers it for tappable words.
         */
        private void loadTranscriptHtml() {

            HtmlTextView textView = rootView.findViewById(R.id.section_label);
            textView.setHtml(getArguments().getString("content"));

            tvs.add(textView);
        }

        /**
         * Loads the adView slot with a request that has no extra settings; the listener only logs
         * the result.
         */
        private void loadAdView() {
            adViewGoogle = rootView.findViewById(R.id.adView);
            adViewGoogle.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d("Ad load", "Successful");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("Ad load", "Failed");
                }
            });

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adViewGoogle.loadAd(adRequest);

            ScrollView nestedScrollView = rootView.findViewById(R.id.content);
            // The ScrollView can take focus in touch mode and gets focus before any of its
            // children.
            nestedScrollView.setFocusableInTouchMode(true);
            nestedScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        }

        /**
         * Loads the second slot, adView1, the same way, without changing focus.
         */
        private void loadAdViewBanner() {
            adViewGoogle = rootView.findViewById(R.id.adView1);
            adViewGoogle.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d("Ad load", "Successful");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("Ad load", "Failed");
                }
            });

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adViewGoogle.loadAd(adRequest);
        }
    }

    //          D O W N L O A D   F I L E   A S Y N C    T A S K
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    ProgressDialog mProgressDialog;
    DownloadFileAsync mTask;

    /**
     * A new task runs on each call; mTask holds the latest one so the Stop button can cancel it.
     */
    private void startDownload(String url) {
        mTask = new DownloadFileAsync();
        mTask.execute(url);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("Downloading file...");
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so the only ways out are Stop or the end of the task.
                mProgressDialog.setCancelable(false);

                // stop button
                mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Stop",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Stop removes the title from f_downloads and deletes any partial
                                // file, so a cut-off download is not later taken for a finished
                                // one.
                                Util.removeKey(DetailActivity.this, "f_downloads", mItem.getString("title").trim());

                                if (Util.checkFile(Util.getFileNameFromUrl(mItem.getString("audio")))) {
                                    File file = new File(Environment.getExternalStorageDirectory() + "/" + Util.AUDIO_FOLDER);
                                    File substoreFile = new File(file, Util.getFileNameFromUrl(mItem.getString("audio")));
                                    if (substoreFile.exists())
                                        substoreFile.delete();
                                }

                                // cancel(true) interrupts the worker thread; a cancelled task does
                                // not run onPostExecute, so this handler dismisses the dialog
                                // itself.
                                mTask.cancel(true);
                                mProgressDialog.dismiss();
                            }
                        });
                mProgressDialog.show();
                return mProgressDialog;
            default:
                return null;
        }
    }

    /**
     * Downloads one URL into the audio folder, reports percent progress to the dialog, and returns
     * null on success or a message on failure.
     */
    public class DownloadFileAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onCancelled() {
            super.onCancelled();
            mTask.cancel(true);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the download, showing the progress dialog
            // onCreateDialog builds.
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            File outputFile = null;

            try {

                URL url = new URL(aurl[0]);
                URLConnection connection = url.openConnection();
                // This connection is used only to read the length; url.openStream below opens
                // another connection for the data.
                connection.connect();

                // getContentLength returns -1 when the server sends no length, which the loop
                // below checks for.
                int lengthOfFile = connection.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lengthOfFile);

                input = new BufferedInputStream(url.openStream());

                File file = new File(Environment.getExternalStorageDirectory() + "/" + Util.AUDIO_FOLDER);
                // Creates the audio folder and any missing parent folders on the first download.
                if (!file.exists()) {
                    file.mkdirs();
                }
                String fileNameFromUrl = Util.getFileNameFromUrl(url.toString());
                // The name comes from the URL in the same way checkFile looks it up, so a file
                // present there counts as downloaded.
                outputFile = new File(file, fileNameFromUrl);
                output = new FileOutputStream(outputFile);

                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // total is a long, so total * 100 does not overflow on large files. For
                    // example 512000 of 2048000 bytes gives 25. An unknown length (-1) shows none.
                    if (lengthOfFile > 0)
                        publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    output.write(data, 0, count);
                }

                output.flush();

                output.close();
                input.close();

            } catch (Exception e) {
                // The streams are closed and the partial file removed, so it is not later taken
                // for a finished download.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }
                if (outputFile != null) outputFile.delete();
                // a non-null result is shown as an error instead of "Downloaded"
                return "Download failed";
            }
            // A null result is the success signal that onPostExecute checks.
            return null;

        }

        @Override
        protected void onProgressUpdate(String... values) {
            Log.d("ANDRO_ASYNC", values[0]);
            // The ProgressDialog's default maximum is 100, so the parsed percent fills the bar
            // directly.
            mProgressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                // On success the title goes into f_downloads and the button switches to the red
                // delete icon.
                Util.addKey(DetailActivity.this, "f_downloads", mItem.getString("title").trim());

                MyApplication appState = ((MyApplication) getApplicationContext());
                appState.player.btnDownload.setImageResource(R.drawable.ic_delete_black_24dp);
                appState.player.btnDownload.setColorFilter(Color.parseColor("#ff0000"));

                if (appState.player != null) {
                    appState.player.stop();
                    appState.player.resetPlayer();
                }

                // Rebuilds the player from the new local file, after the stop and reset above.
                loadAudioView();

                Toast.makeText(getApplicationContext(), "Downloaded", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            }

            // The dialog is dismissed after both success and failure.
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
        }
    }


}
