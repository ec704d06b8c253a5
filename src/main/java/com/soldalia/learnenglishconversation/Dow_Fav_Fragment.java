/*
 * Builds a BaseDownloadFragment subclass whose arguments hold the given string list under the key
 * "type", and adds nothing else.
 */
package com.soldalia.learnenglishconversation;

import android.os.Bundle;

import java.util.ArrayList;

public class Dow_Fav_Fragment extends BaseDownloadFragment {

    public static Dow_Fav_Fragment newInstance(ArrayList<String> data) {
        Dow_Fav_Fragment fragment = new Dow_Fav_Fragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("type", data);
        fragment.setArguments(bundle);
        return fragment;
    }

}
