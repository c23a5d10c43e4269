/*
 * Exercises FileBase against a real temporary folder: class setup points the fileconn.root
 * property at a fresh directory holding only root1, and every path the tests open lies under
 * root1. The first test takes one file through create, write, size, listing, read, rename and
 * delete, each step relying on what the previous one left behind; the second checks that a missing
 * file refuses to open or be deleted, then checks two path helpers.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileObjectTest {

    @BeforeClass
    public static void useTemporaryFolder() throws IOException {
        // A new directory per run, so listings start empty and no file from an earlier run can
        // appear.
        File base = Files.createTempDirectory("fileconn").toFile();
        new File(base, "root1").mkdir();
        // Set before any FileBase call, so every relative path such as root1/note.txt resolves
        // beneath this base.
        System.setProperty("fileconn.root", base.getPath());
    }

    @Test
    public void createWriteListReadRenameDelete() throws IOException {
        FileBase file = FileBase.open("root1/note.txt", 3);
        assertFalse(file.exists());
        file.create();
        OutputStream out = file.openOutput();
        out.write("hello".getBytes("UTF-8"));
        out.close();
        // Five bytes of UTF-8 "hello", so size only matches once close has flushed the stream.
        assertEquals(5, file.size());

        FileBase folder = FileBase.open("root1/", 3);
        assertTrue(folder.isDirectory());
        assertArrayEquals(new String[] {"note.txt"}, folder.listFiles());
        // Only root1 was created under the base, so the root list holds that single entry, written
        // with a trailing slash.
        assertArrayEquals(new String[] {"root1/"}, FileBase.open(null, -1).listRoots());

        InputStream in = file.openInput();
        byte[] read = new byte[5];
        assertEquals(5, in.read(read));
        in.close();
        assertEquals("hello", new String(read, "UTF-8"));

        // rename is given a bare name; the file stays in root1, as the listing on the next line
        // confirms.
        file.rename("renamed.txt");
        assertArrayEquals(new String[] {"renamed.txt"}, folder.listFiles());
        FileBase renamed = FileBase.open("root1/renamed.txt", 3);
        renamed.delete();
        assertFalse(renamed.exists());
        assertEquals(0, folder.listFiles().length);
    }

    @Test
    public void missingFileFailsToOpenAndDelete() throws IOException {
        FileBase missing = FileBase.open("root1/missing.txt", 3);
        assertFalse(missing.exists());
        try {
            missing.openInput();
            fail("a missing file opened");
        } catch (IOException expected) {
        }
        try {
            missing.delete();
            fail("a missing file was deleted");
        } catch (IOException expected) {
        }
        // The file: scheme and its two slashes are dropped, keeping the path's own leading slash.
        assertEquals("/root1/a.txt", FileBase.normalizePath("file:///root1/a.txt"));
        assertEquals("a.txt", FileBase.fileNameOf("root1/d/a.txt"));
    }
}
