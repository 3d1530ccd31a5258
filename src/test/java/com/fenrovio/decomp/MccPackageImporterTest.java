/*
 * The rules that staging rests on, through prepare with zip sources as the screen uses it: names,
 * paths, duplicates, metadata and shared resources. Each refusal must leave no staging folder.
 */
package com.fenrovio.decomp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MccPackageImporterTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** An archive of name/content pairs, in order. */
    static byte[] archive(String... files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream output = new ZipOutputStream(bytes)) {
            for (int i = 0; i < files.length; i += 2) {
                output.putNextEntry(new ZipEntry(files[i]));
                output.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    static MccPackageImporter.Source zip(String... files) throws IOException {
        return MccPackageImporter.zip(new ByteArrayInputStream(archive(files)));
    }

    void fails(String message, MccPackageImporter.Source source, String name, int mode) {
        IOException e = assertThrows(IOException.class, () -> MccPackageImporter.prepare(temp.getRoot(), source, name, mode));
        assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        assertArrayEquals(new String[0], temp.getRoot().list());
    }

    @Test
    public void namesTheDestination() throws IOException {
        String info = "{\"Title\": {\"Neutral\": \"\"}}";
        try (MccPackageImporter.Prepared p = MccPackageImporter.prepare(temp.getRoot(),
                zip("123/ModInfo.json", info, "123/a.map", "abc", "123/b.txt", "xy"), " Mine ", 0)) {
            assertEquals("Mine", p.destination);
            assertEquals("Mine", p.title);
            assertEquals(1, p.maps);
            assertEquals(3, p.bytes);
        }
        fails("Type a package folder name", zip("ModInfo.json", info), "", 0);
        fails("Invalid package folder name", zip("123/ModInfo.json", info), "a/b", 0);
        fails("Unsafe path", zip("123/ModInfo.json", info), "..", 0);
    }

    @Test
    public void refusesBadSelections() throws IOException {
        fails("ModInfo.json is missing", zip("a/ModInfo.json", "{}", "b/x.map", "x"), "", 0);
        fails("Unsafe path: ../ModInfo.json", zip("../ModInfo.json", "{}"), "", 0);
        fails("Unsafe path: /x", zip("/x", ""), "n", 0);
        fails("Unsafe path: a\\b", zip("a\\b", ""), "n", 0);
        fails("Duplicate file: 1/a.map", r -> { r.file("1/a.map", InputStream.nullInputStream()); r.file("1/a.map", InputStream.nullInputStream()); }, "", 0);
        fails("Invalid JSON", zip("1/ModInfo.json", "{\"Title\": }"), "", 0);
        fails("Metadata exceeds 256 KiB", zip("1/ModInfo.json", "{}", "1/CampaignInfo.json", " ".repeat(300_000)), "", 0);
        fails("sounds.map is missing", zip("bitmaps.map", "", "x/sounds.map", ""), "", 2);
    }

    @Test
    public void refusesAFileAtTheDestination() throws IOException {
        try (MccPackageImporter.Prepared p = MccPackageImporter.prepare(temp.getRoot(), zip("bitmaps.map", "b"), "", 1)) {
            assertEquals("Singleplayer shared resources", p.title);
            assertTrue(new File(temp.getRoot(), "mcc_maps").mkdir());
            assertTrue(new File(temp.getRoot(), "mcc_maps/shared_singleplayer").createNewFile());
            assertThrows(IOException.class, () -> p.exists(temp.getRoot()));
        }
    }
}
