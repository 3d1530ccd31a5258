/*
 * Builds an import screen in code that lets the user pick a folder tree or a ZIP through the
 * system document picker. It stages the picked content with MccPackageImporter on a background
 * thread, then asks for confirmation before installing into the app's external files directory.
 * Control runs from choose to onActivityResult, which starts a worker that builds a Prepared
 * result. A dialog then leads either to install or to discard. The worker, pending and destroyed
 * fields are shared between the UI thread and the workers, and every Prepared result ends up
 * either installed inside a try-with-resources block or passed to discard.
 */
package com.fenrovio.decomp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MccImportActivity extends Activity {
    /**
     * Request codes for the picker: TREE asks for a folder tree and ZIP for one openable document.
     * onActivityResult ignores results with any other code.
     */
    private static final int TREE = 71, ZIP = 72;
    private File root;
    /**
     * Staged result waiting on the confirmation dialog, kept here so onDestroy can discard it if
     * the activity dies while the dialog is open.
     */
    private MccPackageImporter.Prepared pending;
    /**
     * Staging or install thread. A non-null value means an operation is in flight and blocks a new
     * one in onActivityResult. It is cleared only inside runOnUiThread callbacks.
     */
    private Thread worker;
    private Spinner mode;
    private EditText name;
    private TextView status;
    private Button folder, archive;
    /**
     * Set in onDestroy so that callbacks arriving late from workers stop touching views and
     * discard their staged results instead of showing a dialog.
     */
    private volatile boolean destroyed;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Null when shared storage is unavailable. The end of onCreate then disables every input,
        // so no import can start without a root.
        root = getExternalFilesDir(null);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels; for example, a density of 2.0 gives 48 px of padding on each
        // side.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        page.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText("Import MCC maps");
        title.setTextSize(24);
        page.addView(title);
        TextView help = new TextView(this);
        help.setText("Copy your complete Halo 1 Workshop package to this device, then choose its folder or ZIP. Keep ModInfo.json, CampaignInfo.json and mission metadata. Steam is not needed.\n\n" +
                "For shared resources, choose a folder containing the singleplayer bitmaps.map, or the multiplayer bitmaps.map and sounds.map from your MCC installation. Quit the game before importing.");
        page.addView(help);
        mode = new Spinner(this);
        // The entry order matters because the selected position (0, 1 or 2) is passed straight to
        // prepare as the import mode.
        mode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[] {"Workshop package", "Singleplayer shared resources", "Multiplayer shared resources"}));
        page.addView(mode);
        name = new EditText(this);
        name.setSingleLine(true);
        name.setHint("Optional package folder name (default: Workshop ID)");
        page.addView(name);
        folder = new Button(this);
        folder.setText("Choose folder");
        folder.setOnClickListener(v -> choose(TREE));
        page.addView(folder);
        archive = new Button(this);
        archive.setText("Choose ZIP");
        archive.setOnClickListener(v -> choose(ZIP));
        page.addView(archive);
        status = new TextView(this);
        page.addView(status);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        page.addView(close);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
        if (root == null) {
            status.setText("App storage is unavailable.");
            busy(true);
        }
    }

    /**
     * Looks for a process of this app whose name ends in ":game". A null process list is treated
     * as the game not running.
     */
    private boolean gameRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running = manager.getRunningAppProcesses();
        if (running != null) {
            for (ActivityManager.RunningAppProcessInfo process : running)
                if (process.processName.equals(getPackageName() + ":game"))
                    return true;
        }
        return false;
    }

    /**
     * The Close button is never disabled here, so the user can always leave.
     */
    private void busy(boolean busy) {
        folder.setEnabled(!busy);
        archive.setEnabled(!busy);
        mode.setEnabled(!busy);
        name.setEnabled(!busy);
    }

    private void choose(int requestCode) {
        if (gameRunning()) {
            status.setText("Quit the game before importing or replacing its maps.");
            return;
        }
        // TREE opens the folder-tree picker; ZIP opens a single-document picker limited to
        // openable ZIP files.
        Intent i = new Intent(requestCode == TREE ? Intent.ACTION_OPEN_DOCUMENT_TREE : Intent.ACTION_OPEN_DOCUMENT);
        if (requestCode == ZIP) {
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("application/zip");
        }
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // When no activity can handle the intent, startActivityForResult throws a
        // RuntimeException, which is shown as status text instead of crashing.
        try { startActivityForResult(i, requestCode); }
        catch (RuntimeException e) { status.setText("No document picker is available: " + e.getMessage()); }
    }

    /**
     * Runs on the worker thread. visited holds both directory and file document IDs, so the 4096
     * cap counts them together. Depth starts at 0, so at most nine directory levels are walked,
     * and prefix is this directory's relative path ending in a slash.
     */
    private void copyTree(Uri tree, String id, String prefix, int depth,
                          Set<String> visited, MccPackageImporter.Receiver target) throws IOException {
        // Recursively streams every file under the tree to the receiver, rejecting deep trees, cycles and oversized selections.
        if (depth > 8 || visited.size() >= 4096 || !visited.add(id))
            throw new IOException("Document tree is too large, too deep or contains a cycle");
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, id);
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE};
        try (Cursor cursor = getContentResolver().query(children, columns, null, null, null)) {
            if (cursor == null) throw new IOException("Cannot read the selected folder");
            while (cursor.moveToNext()) {
                // onDestroy interrupts the worker; polling here for each child turns that into an
                // IOException that reaches failed.
                if (Thread.currentThread().isInterrupted()) throw new IOException("Import cancelled");
                String documentId = cursor.getString(0), documentName = cursor.getString(1), type = cursor.getString(2);
                // A name containing a separator is rejected so that one entry cannot stand for
                // nested paths. The joined path still goes through MccPackageImporter.path.
                if (documentName == null || documentName.contains("/") || documentName.contains("\\"))
                    throw new IOException("Invalid document name");
                String relative = MccPackageImporter.path(prefix + documentName);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type)) {
                    // A child folder "maps" of the root gives its own children the prefix "maps/".
                    copyTree(tree, documentId, relative + "/", depth + 1, visited, target);
                    continue;
                }
                if (visited.size() >= 4096 || !visited.add(documentId))
                    throw new IOException("Duplicate document or too many files");
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, documentId);
                // The stream is closed as soon as target.file returns, so the receiver must finish
                // reading it before returning.
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException("Cannot read " + documentName);
                    target.file(relative, input);
                }
            }
        } catch (SecurityException e) {
            // A revoked tree grant surfaces as a SecurityException. It is wrapped here so that the
            // worker's IOException handler reports it.
            throw new IOException("Folder permission was revoked", e);
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != TREE && code != ZIP) return;
        // A cancelled picker leaves all state untouched.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        // Checked again because the game may have started while the picker was open, or a result
        // may arrive while another operation is still running.
        if (worker != null || gameRunning()) {
            status.setText("Finish the current operation and quit the game before importing.");
            return;
        }
        Uri document = data.getData();
        // View values are read on the UI thread before the worker starts, because the worker must
        // not touch views.
        String packageName = name.getText().toString();
        int selected = mode.getSelectedItemPosition();
        busy(true);
        status.setText("Checking and staging files…");
        worker = new Thread(() -> {
            try {
                // Tree mode walks from the tree's root document ID with a fresh visited set; ZIP
                // mode opens the document stream and copies its entries to the same receiver.
                MccPackageImporter.Source source = code == TREE
                        ? receiver -> copyTree(document, DocumentsContract.getTreeDocumentId(document), "", 0, new HashSet<>(), receiver)
                        : receiver -> {
                            try (InputStream input = getContentResolver().openInputStream(document)) {
                                if (input == null) throw new IOException("Cannot read the selected archive");
                                MccPackageImporter.zip(input).copy(receiver);
                            }
                        };
                // The heavy staging work happens here, off the UI thread.
                MccPackageImporter.Prepared prepared = MccPackageImporter.prepare(root, source, packageName, selected);
                runOnUiThread(() -> {
                    worker = null;
                    // If the activity is gone, the staged result is released rather than shown.
                    if (destroyed || isFinishing()) {
                        discard(prepared);
                        return;
                    }
                    // Stored before the exists check so that onDestroy can discard it while the
                    // dialog is up.
                    pending = prepared;
                    boolean exists;
                    try {
                        // exists picks the dialog wording and becomes the replacing flag passed to
                        // install.
                        exists = prepared.exists(root);
                    } catch (IOException e) {
                        pending = null;
                        discard(prepared);
                        failed(e);
                        return;
                    }
                    // The size uses integer division; for example, 5,500,000 bytes shows as 5 MiB,
                    // and anything under 1 MiB shows as 0.
                    new AlertDialog.Builder(this)
                            .setTitle(exists ? "Replace installed package?" : "Install MCC content?")
                            .setMessage(prepared.title + "\n" + prepared.maps + " maps, " +
                                    prepared.bytes / (1024 * 1024) + " MiB\n" +
                                    "Destination: mcc_maps/" + prepared.destination +
                                    (exists ? "\n\nThis replaces the existing package contents. Game saves are preserved." : ""))
                            .setPositiveButton(exists ? "Replace" : "Install",
                                    (dialog, button) -> install(prepared, exists))
                            .setNegativeButton("Cancel", (dialog, button) -> {
                                // The Cancel button and a dismissed dialog do the same cleanup and
                                // re-enable the inputs.
                                pending = null;
                                discard(prepared);
                                busy(false);
                            })
                            .setOnCancelListener(dialog -> {
                                pending = null;
                                discard(prepared);
                                busy(false);
                            })
                            .show();
                });
            } catch (IOException | RuntimeException error) {
                // failed posts its work to the UI thread itself, so it can be called from the
                // worker.
                failed(error);
            }
        }, "MCC import");
        worker.start();
    }

    /**
     * Called from the dialog button on the UI thread. The inputs stay disabled until the install
     * thread reports success or failure.
     */
    private void install(MccPackageImporter.Prepared prepared, boolean replacing) {
        if (gameRunning()) {
            status.setText("Quit the game before installing maps.");
            pending = null;
            discard(prepared);
            busy(false);
            return;
        }
        // Ownership passes to the install thread, whose try-with-resources closes the Prepared
        // whether or not install throws.
        pending = null;
        status.setText("Installing…");
        worker = new Thread(() -> {
            try (prepared) {
                prepared.install(root, replacing);
                runOnUiThread(() -> {
                    worker = null;
                    // The Prepared is already closed by this point, so an activity that has been
                    // destroyed only skips the UI update.
                    if (destroyed) return;
                    busy(false);
                    status.setText("Installed in mcc_maps/" + prepared.destination +
                            ". Start the game to refresh the map list. For mission ordering and progression, enable Campaign Missions in Settings > Online > Map Sharing > MCC Packages (Network Setup in other menu styles). Maps that use shared resources also need the matching resource set.");
                });
            } catch (IOException | RuntimeException error) {
                failed(error);
            }
        }, "MCC install");
        worker.start();
    }

    /**
     * close can throw IOException, so it runs on its own thread and failures are only logged.
     */
    private void discard(MccPackageImporter.Prepared prepared) {
        new Thread(() -> {
            try { prepared.close(); }
            catch (IOException e) { Log.e("MCC import", "Staging cleanup failed", e); }
        }, "MCC cleanup").start();
    }

    private void failed(Exception e) {
        runOnUiThread(() -> {
            // Clearing worker allows a new import to start after an error.
            worker = null;
            if (!destroyed) {
                busy(false);
                status.setText("Import failed: " + e.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        Thread running = worker;
        // The interrupt stops a running copyTree at its next child. A worker that finishes anyway
        // sees destroyed and discards its own result.
        if (running != null) running.interrupt();
        MccPackageImporter.Prepared residual = pending;
        if (residual != null) {
            discard(residual);
            pending = null;
        }
        super.onDestroy();
    }
}
