/*
 * Checks the JSON model writer and reader on a round trip of a bulb and one of its settings, the
 * rule on JSON data sources for each class, and that unzip reports a file that is not a zip as a
 * failure.
 */
package hk.teldato.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import cc.megaman.led.database.LightBulb;
import cc.megaman.led.database.Setting;

import com.activeandroid.Model;
import com.google.common.io.Files;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonizerTest {

    /**
     * A model with no data source method, so jsonizing it must fail.
     */
    public static class NoSource extends Model {
    }

    /**
     * A model with two data source methods, which jsonizing must also refuse.
     */
    public static class TwoSources extends Model {
        @DatabaseJsonizer.JsonDataSource(objectName = "First")
        public static List<TwoSources> first() {
            return new ArrayList<>();
        }

        @DatabaseJsonizer.JsonDataSource(objectName = "Second")
        public static List<TwoSources> second() {
            return new ArrayList<>();
        }
    }

    /**
     * Writes one model as the only element of an array named Rows, then parses the writer's text
     * and hands just that array to a reader. Start, the write or read, and end are called in that
     * order, and the first object read is returned.
     */
    private static <T extends Model> T roundTrip(Class<T> type, T model) throws Exception {
        ModelJsonizer.Writer<T> writer = ModelJsonizer.newWriter();
        writer.start("Rows");
        writer.writeObject(model);
        writer.end();
        ModelJsonizer.Reader<T> reader = ModelJsonizer.newReader(type);
        reader.start(JsonParser.parseString(writer.toString()).getAsJsonObject().getAsJsonArray("Rows").toString());
        reader.readObjects();
        reader.end();
        return reader.getObjects().get(0);
    }

    @Test
    public void writerAndReaderRoundTripDatesEnumsBooleansAndReferences() throws Exception {
        LightBulb bulb = LightBulb.lightBulbForAddress("C4:7C:8D:00:01:11", RuntimeEnvironment.getApplication());
        bulb.isOn = false;
        bulb.isSoftChange = true;
        bulb.brightness = 77;
        // Saving gives the bulb an id, which the id assertion below unboxes.
        bulb.save();
        LightBulb readBulb = roundTrip(LightBulb.class, bulb);
        assertEquals(bulb.name, readBulb.name);
        assertEquals(bulb.address, readBulb.address);
        assertEquals("-", readBulb.password);
        assertFalse(readBulb.isOn);
        assertEquals(true, readBulb.isSoftChange);
        assertEquals(77, readBulb.brightness);
        assertEquals((long) bulb.getId(), readBulb.lightBulbId);
        // A null name must come back as null, not as a default.
        bulb.name = null;
        assertNull(roundTrip(LightBulb.class, bulb).name);

        // Takes the bulb's third setting, whose slot reads 2; its off status is never set here and
        // must read back as Off.
        Setting timer = bulb.settings().get(2);
        timer.status = Setting.Status.On;
        timer.duration = Setting.Duration.Fast;
        timer.save();
        Setting readTimer = roundTrip(Setting.class, timer);
        assertEquals(timer.date, readTimer.date);
        assertEquals(timer.time, readTimer.time);
        assertEquals(timer.offtime, readTimer.offtime);
        assertEquals(Setting.Status.On, readTimer.status);
        assertEquals(Setting.Status.Off, readTimer.offstatus);
        assertEquals(Setting.Duration.Fast, readTimer.duration);
        assertEquals(2, readTimer.slot);
        assertEquals((long) bulb.getId(), readTimer.lightbulbId);
        assertEquals((long) timer.getId(), readTimer.sId);
    }

    @Test
    public void aClassNeedsExactlyOneDataSourcePerTag() {
        assertThrows(IllegalStateException.class, () -> new DatabaseJsonizer().jsonizeClass(NoSource.class));
        assertThrows(IllegalStateException.class, () -> new DatabaseJsonizer().jsonizeClass(TwoSources.class));
    }

    @Test
    public void unzipOfAFileThatIsNoZipFails() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        File file = new File(folder, "notes.txt");
        // Puts a plain text file in the cache folder; unzip must return false rather than throw.
        Files.write("no zip", file, StandardCharsets.UTF_8);
        assertFalse(ZipHelper.unzip(folder.getAbsolutePath(), file.getAbsolutePath()));
    }
}
