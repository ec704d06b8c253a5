package com.soldalia.learnenglishconversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class HomeByLevelTest extends AppTestBase {

    static List<String> texts(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.sectionTextView);
            if (t == null) t = row.findViewById(R.id.tvTitle);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    @Test
    public void sectionsFillFromServer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.pager).findViewById(R.id.recyclerview);
        waitFor(() -> texts(list).contains("Meeting a New Neighbour"));
        System.out.println("TEXTS " + texts(list));
    }
}
