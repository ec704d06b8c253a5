package com.soldalia.learnenglishconversation.dictionary;

/**
 * Receives a word the user tapped (or "" to open the dictionary without one).
 */
public interface TranslateWordListenner {
    void translateWord(String word);
}
