/*
 * Reads files through DiskFileProvider by way of the application's ContentResolver, as another app
 * would, using URIs from DiskFileProvider.uriForFile for files in a per-test TemporaryFolder. One
 * test covers an existing file's display name, size, MIME type and bytes. The other covers a path
 * with no file behind it and a name with no extension.
 */
package com.landelin.mydisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DiskFileProviderTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void otherAppsReadNameSizeTypeAndBytesThroughTheRegisteredProvider() throws Exception {
        // The mixed-case name comes back as written, and the upper-case extension still maps to
        // video/mp4.
        File f = tmp.newFile("Clip.MP4");
        byte[] bytes = {1, 2, 3, 4, 5, 6, 7};
        Files.write(f.toPath(), bytes);
        Uri uri = DiskFileProvider.uriForFile(f);

        // With a null projection the cursor still carries DISPLAY_NAME and SIZE, and SIZE is the 7
        // bytes written.
        try (Cursor c = resolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Clip.MP4", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(7L, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("video/mp4", resolver().getType(uri));
        // Opened read-only; the bytes read through the returned descriptor must equal those
        // written.
        try (ParcelFileDescriptor pfd = resolver().openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void missingPathIsRefusedAndUnknownExtensionIsOctetStream() throws Exception {
        Uri missing = DiskFileProvider.uriForFile(new File(tmp.getRoot(), "gone.txt"));
        // For a missing file the query gives a cursor with no rows, not null; moveToFirst is
        // false.
        try (Cursor c = resolver().query(missing, null, null, null, null)) {
            assertFalse(c.moveToFirst());
        }
        // Opening a missing file must throw FileNotFoundException, and the test fails if it
        // returns.
        try {
            resolver().openFileDescriptor(missing, "r");
            fail("a missing file must not open");
        } catch (FileNotFoundException expected) {
        }
        // "notes" exists (newFile creates it) but has no extension, so its type falls back to
        // application/octet-stream.
        assertEquals("application/octet-stream",
                resolver().getType(DiskFileProvider.uriForFile(tmp.newFile("notes"))));
    }
}
