/*
 * One test for each job of the import screen, through MccImportActivity as Android starts it, with
 * StorageStub answering the document picker and the steps shared with MccImportRun.
 */
package com.fenrovio.decomp;

import static com.fenrovio.decomp.MccImportRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MccImportActivityTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    static final String INFO = "{\"Title\": {\"Neutral\": \"Halo Test\"}}";

    /** Writes a folder of name/content pairs under the temporary folder. */
    File folder(String folder, String... files) throws IOException {
        File top = new File(temp.getRoot(), folder);
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(top, files[i]);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), files[i + 1]);
        }
        return top;
    }

    File zip(String name, String... files) throws IOException {
        File zip = new File(temp.getRoot(), name);
        Files.write(zip.toPath(), MccPackageImporterTest.archive(files));
        return zip;
    }

    /** Picks source, checks the dialog's title and destination, installs and returns mcc_maps/destination. */
    File install(File source, int mode, String name, String title, String destination) {
        Activity activity = launch(temp.getRoot()).get();
        choose(activity, source, mode, name);
        AlertDialog dialog = dialog(activity);
        assertNotNull(text(activity, STATUS), dialog);
        assertEquals(title, shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Destination: mcc_maps/" + destination));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> text(activity, STATUS).startsWith("Installed in mcc_maps/" + destination));
        assertTrue(view(activity, FOLDER).isEnabled());
        return new File(activity.getExternalFilesDir(null), "mcc_maps/" + destination);
    }

    static String read(File file) throws IOException { return Files.readString(file.toPath()); }

    static void awaitNoStaging(Activity activity) {
        await(() -> activity.getExternalFilesDir(null).list((dir, name) -> name.startsWith(".mcc_staging")).length == 0);
    }

    @Test
    public void opensTheScreen() {
        Activity activity = launch(temp.getRoot()).get();
        assertEquals("Import MCC maps", text(activity, 0));
        assertEquals(3, ((Spinner) view(activity, MODE)).getAdapter().getCount());
        assertEquals("Choose ZIP", text(activity, ZIP));
        assertTrue(view(activity, ZIP).isEnabled());
        assertEquals("", text(activity, STATUS));
    }

    @Test
    public void opensWithoutAppStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        Activity activity = launch(temp.getRoot()).get();
        assertEquals("App storage is unavailable.", text(activity, STATUS));
        assertFalse(view(activity, FOLDER).isEnabled());
        assertFalse(view(activity, NAME).isEnabled());
        assertTrue(view(activity, CLOSE).isEnabled());
    }

    @Test
    public void installsWorkshopFolder() throws IOException {
        File installed = install(folder("pick", "2912345678/ModInfo.json", INFO, "2912345678/map/a.map", "aa"),
                0, "", "Install MCC content?", "2912345678");
        assertEquals("aa", read(new File(installed, "map/a.map")));
        assertEquals(INFO, read(new File(installed, "ModInfo.json")));
    }

    @Test
    public void installsWorkshopZip() throws IOException {
        File installed = install(zip("pack.zip", "2912345678/ModInfo.json", INFO, "2912345678/a.map", "aa"),
                0, "", "Install MCC content?", "2912345678");
        assertEquals("aa", read(new File(installed, "a.map")));
    }

    @Test
    public void installsSingleplayerResources() throws IOException {
        File installed = install(folder("sp", "bitmaps.map", "b", "other.txt", "x"),
                1, "", "Install MCC content?", "shared_singleplayer");
        assertArrayEquals(new String[] {"bitmaps.map"}, installed.list());
    }

    @Test
    public void installsMultiplayerResources() throws IOException {
        File installed = install(zip("mp.zip", "bitmaps.map", "b", "sounds.map", "s"),
                2, "", "Install MCC content?", "shared_multiplayer");
        assertEquals("s", read(new File(installed, "sounds.map")));
    }

    @Test
    public void replacesInstalledPackage() throws IOException {
        install(folder("old", "ModInfo.json", INFO, "old.map", "o"), 0, "mine", "Install MCC content?", "mine");
        File installed = install(folder("new", "ModInfo.json", INFO, "new.map", "n"), 0, "mine", "Replace installed package?", "mine");
        assertEquals(List.of("ModInfo.json", "new.map"), List.of(installed.list()).stream().sorted().toList());
    }

    @Test
    public void cancelsWithoutInstalling() throws IOException {
        File source = folder("1", "ModInfo.json", INFO);
        Activity activity = launch(temp.getRoot()).get();
        choose(activity, source, 0, "mine");
        dialog(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitNoStaging(activity);
        assertTrue(view(activity, FOLDER).isEnabled());
        choose(activity, source, 0, "mine");
        dialog(activity).cancel();
        awaitNoStaging(activity);
        assertTrue(view(activity, NAME).isEnabled());
        assertFalse(new File(activity.getExternalFilesDir(null), "mcc_maps/mine").exists());
        // A cancelled picker changes nothing.
        String status = text(activity, STATUS);
        view(activity, FOLDER).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(status, text(activity, STATUS));
        assertTrue(view(activity, FOLDER).isEnabled());
    }

    @Test
    public void refusesWithMessages() throws IOException {
        Activity activity = launch(temp.getRoot()).get();
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        game.processName = "com.fenrovio.decomp:game";
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(List.of(game));
        view(activity, FOLDER).performClick();
        assertEquals("Quit the game before importing or replacing its maps.", text(activity, STATUS));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(manager).setProcesses(List.of());
        shadowOf(activity.getApplication()).checkActivities(true);
        view(activity, ZIP).performClick();
        assertTrue(text(activity, STATUS).startsWith("No document picker is available: "));
        shadowOf(activity.getApplication()).checkActivities(false);
        choose(activity, folder("bad", "a.map", "a"), 0, "");
        assertNull(dialog(activity));
        assertEquals("Import failed: ModInfo.json is missing from the selection", text(activity, STATUS));
        assertTrue(view(activity, FOLDER).isEnabled());
        awaitNoStaging(activity);
    }

    @Test
    public void leavingDiscardsStaging() throws IOException {
        ActivityController<MccImportActivity> controller = launch(temp.getRoot());
        Activity activity = controller.get();
        choose(activity, folder("1", "ModInfo.json", INFO), 0, "mine");
        assertNotNull(dialog(activity));
        controller.pause().stop().destroy();
        awaitNoStaging(activity);
    }

    @Test
    public void closeFinishes() {
        Activity activity = launch(temp.getRoot()).get();
        view(activity, CLOSE).performClick();
        assertTrue(activity.isFinishing());
    }
}
