package cc.megaman.led.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import cc.megaman.led.R;
import cc.megaman.led.view.LightBulbCell;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: launches the app with two stand-in bulbs in range, prints what its screen
 * shows and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start(
                new StandInBulb("C4:7C:8D:00:1A:2B", "LED Bulb", new byte[]{1, 2, 3, 4, 5, 6}, new byte[]{11, 12, 13, 14, 15, 16}),
                new StandInBulb("C4:7C:8D:00:3C:4D", "Smart Bulb", new byte[]{6, 5, 4, 3, 2, 1}, new byte[]{21, 22, 23, 24, 25, 26}));
        View screen = host.activity.getWindow().getDecorView();
        System.out.println("Title: " + ((TextView) screen.findViewById(R.id.textview_title)).getText());
        TabWidget tabs = screen.findViewById(android.R.id.tabs);
        StringBuilder tabNames = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabNames.append(" [").append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_title)).getText()).append("]");
        }
        System.out.println(tabNames);
        ListView lamps = (ListView) ((ViewGroup) screen.findViewById(android.R.id.tabcontent)).getChildAt(1);
        for (int i = 0; i < lamps.getChildCount(); i++) {
            LightBulbCell cell = (LightBulbCell) lamps.getChildAt(i);
            System.out.println("Lamp: " + cell.name.getText()
                    + (cell.accessDeniedView.getVisibility() == View.VISIBLE ? ", access denied"
                    : ", Bluetooth " + (cell.bluetooth.isEnabled() ? "enabled" : "disabled")
                    + (cell.bluetooth.isChecked() ? " and on" : " and off")
                    + ", on/off " + (cell.onOff.isEnabled() ? "enabled" : "disabled")
                    + ", brightness " + cell.seekBarProgress.getText()));
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
