/*
 * Shows a word's definition and speaks the word in one reusable dialog. translate() and the
 * dialog's own Look up button both go through lookUp(), which speaks the word, checks the network,
 * and then runs define() on a new thread for one DICT exchange over a plain socket. The result is
 * sent back with runOnUiThread and is shown only if it is still for the word in mLookingUp, so a
 * slow reply cannot overwrite a newer one. The TextToSpeech engine is created in the constructor
 * and is used by every later speak.
 */
package com.soldalia.learnenglishconversation.dictionary;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soldalia.learnenglishconversation.R;
import com.soldalia.learnenglishconversation.utilities.AppHelper;
import com.soldalia.learnenglishconversation.utilities.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The dictionary dialog: the word (editable, with a Look up button), its meaning from the DICT
 * server (RFC 2229, database "wn", host and port from the dict_host / dict_port strings) and a
 * button that speaks it. Each lookup also speaks the word. The lookup runs on a background thread
 * and its result is posted back to the UI thread.
 */
public class DictionaryDialogGlobe {

    private static final String DATABASE = "wn";
    private static final String MSG_TYPE = "Type a word and tap Look up.";
    private static final String MSG_OFFLINE = "No internet connection. Connect to look up words.";
    private static final String MSG_UNREACHABLE = "The dictionary could not be reached. Please try again later.";

    private final Activity mActivity;
    private TextToSpeech mTts;
    private AlertDialog mDialog;
    private EditText mWordView;
    private TextView mMeaningView;
    // The word of the latest lookup; an older result arriving late is dropped.
    private String mLookingUp;

    /**
     * TextToSpeech starts initialising at once; onInit arrives later, and the null check guards
     * the field if the callback comes before it is set.
     */
    public DictionaryDialogGlobe(Activity activity, AppHelper helper) {
        // helper is accepted for the callers' signature; they set "remind_lookup" themselves.
        mActivity = activity;
        mTts = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS && mTts != null) mTts.setLanguage(Locale.US);
            }
        });
    }

    /**
     * Shows the dialog with the word and looks it up; "" opens it empty for a word to be typed.
     */
    public void translate(String word) {
        // A dialog cannot be shown for a finishing activity, so such calls do nothing.
        if (mActivity == null || mActivity.isFinishing()) return;
        // The dialog is built on the first call and reused; later calls only replace the word and
        // the meaning.
        if (mDialog == null) buildDialog();
        String w = word == null ? "" : word.trim();
        mWordView.setText(w);
        // This puts the cursor after the word so the user can keep typing.
        mWordView.setSelection(w.length());
        if (!mDialog.isShowing()) mDialog.show();
        if (w.isEmpty()) {
            // Clearing mLookingUp makes any lookup still in flight drop its result.
            mLookingUp = null;
            mMeaningView.setText(MSG_TYPE);
        } else {
            lookUp(w);
        }
    }

    private void buildDialog() {
        // The root is null because AlertDialog supplies the parent for its custom view.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_dictionary, null);
        mWordView = view.findViewById(R.id.dictionary_word);
        mMeaningView = view.findViewById(R.id.dictionary_meaning);
        final View lookupButton = view.findViewById(R.id.dictionary_lookup);
        lookupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String w = mWordView.getText().toString().trim();
                if (w.isEmpty()) mMeaningView.setText(MSG_TYPE);
                else lookUp(w);
            }
        });
        mWordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, such as the keyboard's done key, runs the same path as the
                // button; returning true consumes it.
                lookupButton.performClick();
                return true;
            }
        });
        view.findViewById(R.id.dictionary_speak).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speak(mWordView.getText().toString().trim());
            }
        });
        // A null listener on Close leaves the button with the dialog's default dismiss.
        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle("Dictionary")
                .setView(view)
                .setPositiveButton("Close", null)
                .create();
    }

    private void speak(String word) {
        if (mTts != null && !word.isEmpty()) mTts.speak(word, TextToSpeech.QUEUE_FLUSH, null, "dictionary");
    }

    private void lookUp(final String word) {
        // The word is spoken before the network check, so it is heard even when the lookup cannot
        // run.
        speak(word);
        if (!Util.isOnline(mActivity)) {
            mLookingUp = null;
            mMeaningView.setText(MSG_OFFLINE);
            return;
        }
        // mLookingUp is set before the thread starts, so its reply can be matched against the
        // latest request.
        mLookingUp = word;
        mMeaningView.setText("Looking up \"" + word + "\"...");
        final String host = mActivity.getString(R.string.dict_host).trim();
        // dict_port must hold a plain integer; otherwise parseInt throws here, on the UI thread.
        final int port = Integer.parseInt(mActivity.getString(R.string.dict_port).trim());
        // The socket work runs off the main thread because Android does not allow network access
        // there; only the view update is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String meaning;
                try {
                    meaning = define(host, port, word);
                    if (meaning == null) meaning = "No definition found for \"" + word + "\".";
                } catch (IOException e) {
                    meaning = MSG_UNREACHABLE;
                }
                final String text = meaning;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a lookup for "run" is followed by one for "walk"; if the "run"
                        // reply arrives second, mLookingUp is "walk" and that reply is dropped.
                        if (word.equals(mLookingUp)) mMeaningView.setText(text);
                    }
                });
            }
        }).start();
    }

    /**
     * One DICT exchange: banner 220, DEFINE, the 150/151 text blocks (each ended by a line "."),
     * 250; 552 means no match (null). Throws on a connection failure or an unexpected reply.
     */
    static String define(String host, int port, String word) throws IOException {
        Socket socket = new Socket();
        try {
            // The connect timeout is 10 s and the read timeout is 15 s; either surfaces as an
            // IOException, which the caller turns into MSG_UNREACHABLE.
            socket.connect(new InetSocketAddress(host, port), 10000);
            socket.setSoTimeout(15000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            String line = in.readLine();
            if (line == null || !line.startsWith("220")) throw new IOException("DICT banner: " + line);
            // Line breaks become spaces so the word cannot end the command line early; backslashes
            // and quotes are escaped for the quoted argument, so a"b is sent as "a\"b".
            String quoted = word.replaceAll("[\\r\\n]+", " ").replace("\\", "\\\\").replace("\"", "\\\"");
            out.write("DEFINE " + DATABASE + " \"" + quoted + "\"\r\n");
            out.flush();
            StringBuilder text = new StringBuilder();
            boolean found = false;
            while ((line = in.readLine()) != null) {
                // 150 only announces how many definitions follow, and the 151 header line itself
                // is not kept in the text.
                if (line.startsWith("150")) continue;
                if (line.startsWith("151")) {
                    found = true;
                    // Each line already ends with a newline, so this extra one leaves a blank line
                    // between two definitions.
                    if (text.length() > 0) text.append('\n');
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        // The server doubles a leading dot on text lines, so one dot is removed; a
                        // lone "." ends the block.
                        text.append(line.startsWith("..") ? line.substring(1) : line).append('\n');
                    }
                    continue;
                }
                // 250 ends a successful answer and 552 means no match; any other reply is treated
                // as a failure.
                if (line.startsWith("250") || line.startsWith("552")) break;
                throw new IOException("DICT: " + line);
            }
            out.write("QUIT\r\n");
            out.flush();
            // found is set only when a 151 block was seen, so a 552 answer returns null.
            return found ? text.toString().trim() : null;
        } finally {
            // The finally block closes the socket on every path, including the throws above.
            socket.close();
        }
    }
}
