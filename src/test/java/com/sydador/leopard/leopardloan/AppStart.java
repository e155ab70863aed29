package com.sydador.leopard.leopardloan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start on its host: Robolectric plays the device, which gives a device id, launches
 * MainActivity, runs the main looper until the home tab has loaded from the server, then prints what the
 * screen shows and saves a screenshot to target/home.png. Not a test: run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The id is given before launch, as the app may read it while starting.
        Stand.giveDeviceId();
        MainActivity activity = Stand.startHome();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        ViewPager banner = (ViewPager) activity.findViewById(R.id.vp);

        System.out.println("== 豹子贷款 home tab");
        System.out.println("banner pages: " + banner.getAdapter().getCount());
        // The six category tiles in screen order.
        int[] tiles = {R.id.top_speed_loan_tv, R.id.credit_loan_tv, R.id.salary_loan_tv, R.id.large_loan_tv,
                R.id.card_loan_tv, R.id.new_incision_tv};
        StringBuilder categories = new StringBuilder("categories:");
        for (int id : tiles) {
            categories.append(' ').append(((TextView) activity.findViewById(id)).getText());
        }
        System.out.println(categories);
        System.out.println(((TextView) activity.findViewById(R.id.title_hot)).getText());
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row. Rows without tv1, such as a
            // footer, are skipped below.
            View row = rows.getView(i, null, list);
            if (row.findViewById(R.id.tv1) != null) {
                System.out.println("  " + ((TextView) row.findViewById(R.id.tv1)).getText() + " | "
                        + ((TextView) row.findViewById(R.id.tv2)).getText() + " | "
                        + ((TextView) row.findViewById(R.id.tv3)).getText());
            }
        }

        // After setup the decor view has its size from the w360dp-h640dp qualifier. Native
        // graphics mode makes draw() produce real pixels.
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The target directory must already exist, since FileOutputStream does not create it.
        try (OutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/home.png");
    }
}
