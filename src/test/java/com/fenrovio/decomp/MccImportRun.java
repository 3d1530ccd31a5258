/*
 * Runs the import screen on a folder or ZIP named by -Dmcc.source, doing only the device's and the
 * user's part: it starts MccImportActivity under Robolectric, serves the source's parent folder
 * through StorageStub, sets the mode (-Dmcc.mode) and folder name (-Dmcc.name), taps Choose folder
 * or Choose ZIP, answers the picker, prints the confirmation dialog, taps Install or Replace and
 * prints the status line and the files now under mcc_maps. The plain test command skips it; the
 * job tests share its steps.
 */
package com.fenrovio.decomp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MccImportRun {
    /** Child positions of the screen's page, in the order onCreate adds them. */
    static final int MODE = 2, NAME = 3, FOLDER = 4, ZIP = 5, STATUS = 6, CLOSE = 7;

    @Test
    public void run() throws Exception {
        File source = new File(System.getProperty("mcc.source", "")).getAbsoluteFile();
        if (!source.exists()) throw new IllegalArgumentException("Name an existing folder or ZIP with -Dmcc.source=PATH");
        Activity activity = launch(source.getParentFile()).get();
        choose(activity, source, Integer.parseInt(System.getProperty("mcc.mode", "0")), System.getProperty("mcc.name", ""));
        AlertDialog dialog = dialog(activity);
        if (dialog != null) {
            System.out.println(shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> !text(activity, STATUS).endsWith("…"));
        }
        System.out.println(text(activity, STATUS));
        File maps = new File(activity.getExternalFilesDir(null), "mcc_maps");
        if (maps.exists())
            try (Stream<Path> files = Files.walk(maps.toPath())) {
                files.filter(Files::isRegularFile).forEach(f -> System.out.println(maps.toPath().relativize(f)));
            }
    }

    /** Starts the screen as the launcher does, with StorageStub serving folder. */
    static ActivityController<MccImportActivity> launch(File folder) {
        Robolectric.setupContentProvider(StorageStub.class, StorageStub.AUTHORITY).folder = folder;
        return Robolectric.buildActivity(MccImportActivity.class).setup();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(Activity activity, int position) {
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (T) ((ViewGroup) scroll.getChildAt(0)).getChildAt(position);
    }

    static String text(Activity activity, int position) { return ((TextView) view(activity, position)).getText().toString(); }

    /**
     * Sets the mode and name, taps Choose ZIP for a .zip source and Choose folder otherwise, and
     * answers the picker with source's document in the stand-in.
     */
    static void choose(Activity activity, File source, int mode, String name) {
        ((Spinner) view(activity, MODE)).setSelection(mode);
        ((EditText) view(activity, NAME)).setText(name);
        boolean zip = source.getName().endsWith(".zip");
        view(activity, zip ? ZIP : FOLDER).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(zip
                ? DocumentsContract.buildDocumentUri(StorageStub.AUTHORITY, source.getName())
                : DocumentsContract.buildTreeDocumentUri(StorageStub.AUTHORITY, source.getName())));
    }

    /** Waits for staging to end and returns the confirmation dialog, or null when it failed. */
    static AlertDialog dialog(Activity activity) {
        await(() -> !text(activity, STATUS).endsWith("…") || ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs the main looper until done holds, for at most 20 seconds. */
    static void await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
