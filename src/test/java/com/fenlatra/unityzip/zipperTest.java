/*
 * Tests zipper's zip, unzip and unzipAsync on files in a temporary folder. archive builds zips
 * whose entries each hold their own name as content, so extracted bytes and sizes can be checked
 * against the names.
 */
package com.fenlatra.unityzip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class zipperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File archive(String... names) throws Exception {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        return zip;
    }

    @Test
    public void zipStoresFilesUnderTheirBaseNames() throws Exception {
        File one = new File(tmp.newFolder("a"), "one.txt"), two = new File(tmp.newFolder("b"), "two.txt");
        Files.write(one.toPath(), "1".getBytes());
        Files.write(two.toPath(), "22".getBytes());
        File zip = new File(tmp.getRoot(), "out.zip");
        // The inputs sit in different folders, and the entries are expected under their base names
        // only, sized 1 and 2 bytes.
        zipper.zip(zip.getPath(), new String[] {one.getPath(), two.getPath()});
        try (ZipFile file = new ZipFile(zip)) {
            assertEquals(2, file.size());
            assertEquals(1, file.getEntry("one.txt").getSize());
            assertEquals(2, file.getEntry("two.txt").getSize());
        }
    }

    @Test
    public void unzipExtractsInsideTheTargetOnly() throws Exception {
        File target = new File(tmp.getRoot(), "t");
        // "../x" would land beside the target if it were followed; the test expects it left out,
        // while the nested entry is written along with its folders.
        zipper.unzip(archive("d/e/f.txt", "../x").getPath(), target.getPath());
        assertArrayEquals("d/e/f.txt".getBytes(), Files.readAllBytes(new File(target, "d/e/f.txt").toPath()));
        assertFalse(new File(tmp.getRoot(), "x").exists());

        File missing = new File(tmp.getRoot(), "m");
        assertThrows(IOException.class, () -> zipper.unzip(new File(tmp.getRoot(), "none.zip").getPath(), missing.getPath()));
        // The target is expected to exist and be empty even though the archive is missing, so
        // unzip must create it before failing; otherwise list would give null.
        assertEquals(0, missing.list().length);
    }

    @Test
    public void unzipAsyncReportsWhenDone() throws Exception {
        zipper z = new zipper();
        assertEquals(0, z.getUnzipAsyncResult());
        File target = new File(tmp.getRoot(), "t");
        z.unzipAsync(archive("f.txt").getPath(), target.getPath());
        // Joining mThread, capped at 10 seconds, means the result is read only after the worker
        // ends; 5 is the length of "f.txt".
        z.mThread.join(10000);
        assertEquals(1, z.getUnzipAsyncResult());
        assertEquals(5, new File(target, "f.txt").length());

        // The same instance is reused, so its result must go from 1 to -1.
        z.unzipAsync(new File(tmp.getRoot(), "none.zip").getPath(), target.getPath());
        z.mThread.join(10000);
        assertEquals(-1, z.getUnzipAsyncResult());
    }
}
