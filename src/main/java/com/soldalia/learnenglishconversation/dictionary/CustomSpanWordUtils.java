package com.soldalia.learnenglishconversation.dictionary;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Makes every word of a TextView tappable: each run of letters gets a ClickableSpan that hands the
 * word to the listener. The spans already in the (HTML) text are kept, and a word that already
 * carries a ClickableSpan (a link, or a span from an earlier call) is left as it is.
 */
public class CustomSpanWordUtils {

    public static void init(TextView textView, final TranslateWordListenner listener) {
        CharSequence text = textView.getText();
        if (text == null || text.length() == 0) return;
        SpannableString spannable = new SpannableString(text);
        int i = 0, n = spannable.length();
        while (i < n) {
            if (!Character.isLetter(spannable.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            while (i < n && Character.isLetter(spannable.charAt(i))) i++;
            if (spannable.getSpans(start, i, ClickableSpan.class).length > 0) continue;
            final String word = spannable.subSequence(start, i).toString();
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.translateWord(word);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Words keep the text's own look: no link colour, no underline.
                    ds.setUnderlineText(false);
                }
            }, start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setText(spannable, TextView.BufferType.SPANNABLE);
    }
}
