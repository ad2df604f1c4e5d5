/*
 * Uses the app's content provider only through a ContentResolver, as another app would. The tests
 * cover insert, read, update and delete on the tasks, lists and links tables, the MIME type of a
 * task URI, rejection of an unknown path, and reading a task row as a text stream. The first test
 * makes its insert before any TestSupport call, so the provider must be ready on its first use.
 */
package com.almero.provider.beta.todo;

import static com.almero.app.beta.todo.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import com.almero.app.beta.todo.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** The provider as another app uses it, through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class SkyToDoProviderTest {

    /**
     * Taken at construction and used for every call in the instance.
     */
    private final ContentResolver resolver = context().getContentResolver();

    /**
     * Builds ContentValues from alternating name and value arguments and stores each value as its
     * string form; for example, values("updated", 1) puts updated = "1".
     */
    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return v;
    }

    private String read(Uri uri, String column) {
        // Projects the one column and returns it from the first row, or null when the URI matches
        // nothing.
        try (Cursor c = resolver.query(uri, new String[] {column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void queryInsertUpdateAndDeleteOnEveryTableAndRow() {
        // An insert as the first call of the process must work too.
        Uri task = resolver.insert(SkyToDo.Tasks.CONTENT_URI,
                values("title", "Pay rent", "listid", "L1", "updated", 1, "completed", 0, "alarmstate", 2));
        Uri list = resolver.insert(SkyToDo.Lists.CONTENT_URI, values("id", "L1", "title", "Home", "updated", 1));
        Uri link = resolver.insert(SkyToDo.Links.CONTENT_URI, values("taskid", "T1", "type", "email", "link", "mailto:a@b.c"));
        // Task ids are made by the provider and begin with the list id and a dash, here L1-.
        assertTrue(read(task, "id").startsWith("L1-"));
        assertEquals("Home", read(list, "title"));
        assertEquals("mailto:a@b.c", read(link, "link"));
        // The item MIME type for a single task URI.
        assertEquals("vnd.almero.skytodo.cursor.taskitem/com.almero.app.beta.todo", resolver.getType(task));

        assertEquals(1, resolver.update(task, values("title", "Pay the rent"), null, null));
        assertEquals("Pay the rent", read(task, "title"));
        // The stored updated value must exceed the 1 given at insert after the provider handles
        // this update.
        assertTrue(Long.parseLong(read(task, "updated")) > 1);
        // A where clause on the collection URI must update exactly the one matching list.
        assertEquals(1, resolver.update(SkyToDo.Lists.CONTENT_URI, values("title", "House"), "id=?", new String[] {"L1"}));
        assertEquals("House", read(list, "title"));

        assertEquals(1, resolver.delete(task, null, null));
        assertEquals(1, resolver.delete(SkyToDo.Links.CONTENT_URI, "taskid=?", new String[] {"T1"}));
        // Deleting the only task leaves the task table empty.
        try (Cursor c = resolver.query(SkyToDo.Tasks.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        try {
            resolver.query(Uri.parse("content://com.almero.app.beta.todo/notes"), null, null, null, null);
            // An unknown path must throw IllegalArgumentException; reaching this AssertionError
            // means the path was accepted.
            throw new AssertionError("unknown URI accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aRowIsReadAsText() throws Exception {
        // Robolectric's pipe is a file: the writer runs inline so that it is complete when read.
        TestSupport.runBackgroundInline();
        Uri task = TestSupport.insertTask("T1", "L1", "Pay rent", -1);
        // Asking for any text type makes the provider supply a text form of the row.
        try (AssetFileDescriptor fd = resolver.openTypedAssetFileDescriptor(task, "text/*", null);
             InputStream in = fd.createInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            // The expected text is the title, a blank line, then the title again, each line ending
            // in a newline.
            assertEquals("Pay rent\n\nPay rent\n", out.toString("UTF-8"));
        }
    }
}
