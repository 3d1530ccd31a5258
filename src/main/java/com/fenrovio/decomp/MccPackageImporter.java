/*
 * Stages and installs MCC content for MccImportActivity. A Source hands over files as checked
 * relative paths with their streams, from a document tree or from a ZIP. prepare copies them into a
 * fresh staging folder under the app's storage root, checks them for the chosen mode and returns a
 * Prepared; install then moves the staged package to mcc_maps/<destination> by rename, and close
 * deletes whatever is left of the staging folder. Modes follow the screen's spinner: 0 is a
 * Workshop package, 1 singleplayer and 2 multiplayer shared resources.
 */
package com.fenrovio.decomp;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class MccPackageImporter {
    interface Receiver { void file(String path, InputStream input) throws IOException; }
    interface Source { void copy(Receiver receiver) throws IOException; }
    /**
     * Indexed by mode: the spinner's label, the folder name used when none is typed, and the files
     * that a shared-resource set keeps from the top of the selection.
     */
    private static final String[] TITLES = {"Workshop package", "Singleplayer shared resources", "Multiplayer shared resources"},
            FOLDERS = {null, "shared_singleplayer", "shared_multiplayer"};
    private static final List<List<String>> RESOURCES = List.of(List.of(), List.of("bitmaps.map"), List.of("bitmaps.map", "sounds.map"));

    private MccPackageImporter() {}

    /**
     * Returns path when it is relative, uses "/" alone as its separator and has no empty, "." or
     * ".." segment and no control character, so that it stays inside the folder it is resolved in.
     */
    static String path(String path) throws IOException {
        if (path.isEmpty() || path.chars().anyMatch(c -> c == '\\' || Character.isISOControl(c)))
            throw new IOException("Unsafe path: " + path);
        for (String part : path.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("Unsafe path: " + path);
        return path;
    }

    /**
     * Hands each file entry of the archive to the receiver in order; folder entries are skipped.
     */
    static Source zip(InputStream input) {
        return receiver -> {
            try (ZipInputStream zip = new ZipInputStream(input)) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                    if (!entry.isDirectory()) receiver.file(path(entry.getName()), zip);
            }
        };
    }

    /**
     * Copies what source hands over into a new staging folder under root and checks it for mode.
     * name is the folder name typed by the user, blank for the default. On failure the staging
     * folder is deleted before the exception leaves.
     */
    static Prepared prepare(File root, Source source, String name, int mode) throws IOException {
        Path staging = Files.createTempDirectory(root.toPath(), ".mcc_staging"), files = staging.resolve("files");
        try {
            Set<String> seen = new HashSet<>();
            long[] totals = new long[2];
            source.copy((path, input) -> {
                if (!seen.add(path)) throw new IOException("Duplicate file: " + path);
                if (mode != 0 && !RESOURCES.get(mode).contains(path)) return;
                Path target = files.resolve(path);
                Files.createDirectories(target.getParent());
                long size = Files.copy(input, target);
                if (path.endsWith(".map")) { totals[0]++; totals[1] += size; }
            });
            String destination = name.trim(), title = TITLES[mode];
            if (!destination.isEmpty() && path(destination).contains("/"))
                throw new IOException("Invalid package folder name: " + destination);
            Path folder = files;
            if (mode == 0) {
                // The package is the top of the selection or its one top-level folder, whose name is
                // then the Workshop ID.
                String id = null;
                if (!Files.isRegularFile(files.resolve("ModInfo.json"))) {
                    File[] top = files.toFile().listFiles();
                    if (top == null || top.length != 1 || !new File(top[0], "ModInfo.json").isFile())
                        throw new IOException("ModInfo.json is missing from the selection");
                    folder = top[0].toPath();
                    id = top[0].getName();
                }
                if (destination.isEmpty() && id == null)
                    throw new IOException("Type a package folder name: the selection has no Workshop ID folder");
                if (destination.isEmpty()) destination = id;
                Object info = json(folder.resolve("ModInfo.json"));
                if (Files.exists(folder.resolve("CampaignInfo.json"))) json(folder.resolve("CampaignInfo.json"));
                title = MccJson.string(MccJson.member(MccJson.member(info, "Title"), "Neutral"));
                if (title.isEmpty()) title = destination;
            } else {
                for (String needed : RESOURCES.get(mode))
                    if (!Files.isRegularFile(files.resolve(needed))) throw new IOException(needed + " is missing from the selection");
                if (destination.isEmpty()) destination = FOLDERS[mode];
            }
            return new Prepared(title, (int) totals[0], totals[1], destination, staging, folder);
        } catch (IOException | RuntimeException e) {
            try { delete(staging); } catch (IOException cleanup) { e.addSuppressed(cleanup); }
            throw e;
        }
    }

    /**
     * Reads at most 1 MiB, which still holds more characters than MccJson accepts, so that an
     * oversized file fails with MccJson's own message.
     */
    private static Object json(Path file) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            return MccJson.parse(new String(input.readNBytes(1 << 20), StandardCharsets.UTF_8));
        }
    }

    private static void delete(Path path) throws IOException {
        if (!Files.exists(path)) return;
        List<Path> all;
        try (Stream<Path> walk = Files.walk(path)) { all = walk.sorted(Comparator.reverseOrder()).toList(); }
        for (Path each : all) Files.delete(each);
    }

    /**
     * A staged package waiting for install or close. maps counts its .map files and bytes is their
     * total size.
     */
    static final class Prepared implements Closeable {
        final String title, destination;
        final int maps;
        final long bytes;
        private final Path staging, folder;

        private Prepared(String title, int maps, long bytes, String destination, Path staging, Path folder) {
            this.title = title; this.maps = maps; this.bytes = bytes; this.destination = destination;
            this.staging = staging; this.folder = folder;
        }

        private Path target(File root) { return root.toPath().resolve("mcc_maps").resolve(destination); }

        /**
         * Whether mcc_maps/<destination> is already installed; a plain file there is an error.
         */
        boolean exists(File root) throws IOException {
            Path target = target(root);
            if (Files.isRegularFile(target)) throw new IOException("mcc_maps/" + destination + " is a file");
            return Files.exists(target);
        }

        /**
         * Moves the package into place. When replacing, the old folder goes into the staging folder
         * first, so that close deletes it, and comes back if the move fails. Without replacing, a
         * folder that has appeared since makes the move fail.
         */
        void install(File root, boolean replacing) throws IOException {
            Path target = target(root), old = staging.resolve("old");
            Files.createDirectories(target.getParent());
            if (replacing && Files.exists(target)) Files.move(target, old);
            try { Files.move(folder, target); }
            catch (IOException e) { if (Files.exists(old)) Files.move(old, target); throw e; }
        }

        @Override
        public void close() throws IOException { delete(staging); }
    }
}
