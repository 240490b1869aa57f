package com.evvador.activities;

import static com.evvador.activities.datas.Clients.until;
import static com.evvador.archives.ArchiveGeneratorTest.closeDay;
import static com.evvador.archives.ArchiveGeneratorTest.lastMonth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.evvador.Host;
import com.evvador.R;
import com.evvador.Shop;
import com.evvador.activities.datas.Tiles;
import com.evvador.utility.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ArchivesActivityTest {

    @Test
    public void theArchivesScreenListsTheArchivesAndCopiesOneOut() throws Exception {
        try (Shop shop = Shop.open()) {
            Host host = shop.loginBehindLicence();
            String day = lastMonth(15);
            closeDay(host, day);
            String file = "nf525_archive_" + Shop.LOGIN + "_D-" + day + ".xml.zip";
            File copy = new File(MyApplication.MAIN_DIRECTORY + "/archives", file);
            assertTrue(copy.delete());

            host.current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_archive));
            ArchivesActivity screen = (ArchivesActivity) host.follow(1);
            until(host, () -> host.texts().containsAll(Arrays.asList("#00000001", "D-" + day, file)));
            assertTrue(host.texts().containsAll(Arrays.asList("#00000001", "D-" + day, file)));
            RecyclerView list = screen.findViewById(R.id.archiveListView);
            list.getChildAt(0).findViewById(R.id.CopyFile).performClick();
            Tiles.settle(host);
            assertTrue(copy.exists());
            assertEquals("Copie effectuée : " + copy.getPath(), ShadowToast.getTextOfLatestToast());

            // An archive whose file is gone from the app's files cannot be copied.
            assertTrue(new File(screen.getFilesDir(), file).delete() && copy.delete());
            list.getChildAt(0).findViewById(R.id.CopyFile).performClick();
            Tiles.settle(host);
            assertFalse(copy.exists());
            assertEquals("Une erreur est survenue, veuillez réessayer.", ShadowToast.getTextOfLatestToast());
        }
    }
}
