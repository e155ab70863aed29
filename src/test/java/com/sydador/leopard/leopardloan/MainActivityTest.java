package com.sydador.leopard.leopardloan;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsHomeTabFromServer() throws Exception {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Stand.waitFor("home list", () -> {
            ListView list = (ListView) activity.findViewById(R.id.listView);
            return list.getAdapter() != null && list.getAdapter().getCount() > 10;
        });
        assertEquals("热门推荐", ((TextView) activity.findViewById(R.id.title_hot)).getText().toString());
    }
}
