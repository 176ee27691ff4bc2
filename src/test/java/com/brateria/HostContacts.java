/*
 * Serves a fake in-memory address book as a ContentProvider. add appends one data row per name,
 * phone and optional email, all under one contact id. query keeps the rows of one mimetype and
 * returns them in the caller's projection. The other write operations are unsupported.
 */
package com.brateria;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's address book, which Robolectric lacks: the contacts provider's data rows (names, phones, emails)
 * for the queries on Data, Phone and Email content URIs.
 */
public class HostContacts extends ContentProvider {
    /**
     * Each row holds six values, in the order of the columns list in query.
     */
    private final List<Object[]> rows = new ArrayList<>();

    /** Adds a contact with a name row, a mobile phone row and (if given) an email row. */
    void add(String first, String last, String phone, String email) {
        // The id comes from the row count, not the contact count, so ids grow but skip numbers:
        // the first contact gets id 1, and after it adds three rows with an email the next contact
        // gets id 4.
        int id = rows.size() + 1;
        // On a name row DATA1 is the full name, DATA2 the first name and DATA3 the last name;
        // STARRED is 0 on every row.
        rows.add(new Object[] {id, StructuredName.CONTENT_ITEM_TYPE, first + " " + last, first, last, 0});
        // On a phone row DATA1 is the number as given and DATA2 marks it as mobile.
        rows.add(new Object[] {id, Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_MOBILE, null, 0});
        if (email != null) rows.add(new Object[] {id, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME, null, 0});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] columns = {Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.STARRED};
        // The Phone and Email URIs fix the mimetype; any other URI takes it from the first
        // selection argument and ignores the selection string, so such a query needs at least one
        // argument.
        String mimetype = uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE
                : uri.equals(Email.CONTENT_URI) ? Email.CONTENT_ITEM_TYPE : args[0];
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) {
            if (!mimetype.equals(row[1])) continue;
            Object[] out = new Object[projection.length];
            // Each projected column is looked up by name among the six columns, so the projection
            // may name only those.
            for (int i = 0; i < projection.length; i++) out[i] = row[Arrays.asList(columns).indexOf(projection[i])];
            cursor.addRow(out);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The address book is read-only; contacts come only from add.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
