/*
 * Reads the device address book through the content resolver and builds Contact objects that have
 * at least one usable phone number. getContacts first loads one name row per contact id.
 * getAndSetPhonesAndEmails then runs two whole-table queries, getPhones and getEmails, groups
 * their results by contact id in SparseArrays and joins them onto the contacts in memory. Numbers
 * are normalized for the telephony region and emails are normalized before hashing, and each
 * contact stores both the plain and the hashed forms. Contacts left without phones are dropped
 * from the result.
 */
package com.brateria.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseArray;

import com.brateria.DasherApplication;
import com.brateria.util.HashUtils;
import com.brateria.util.PhoneNumberUtils;
import com.brateria.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactsProvider {

    /**
     * Used as the stride over the flat (number, label) lists built by getPhones and to size the
     * per-contact lists; the value 2 matches the two entries stored for each phone.
     */
    public static final int ESTIMATED_PHONES_PER_USER = 2;
    /**
     * Initial capacity of each contact's email list in getEmails.
     */
    public static final int ESTIMATED_EMAILS_PER_USER = 1;

    private final ContentResolver contentResolver;

    /**
     * Data.CONTENT_URI holds rows of every MIME type, so getContacts must filter to
     * structured-name rows.
     */
    private Uri QUERY_URI = ContactsContract.Data.CONTENT_URI;

    private String CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    private String DISPLAY_NAME = ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME;

    private Uri EMAIL_CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    private String EMAIL_CONTACT_ID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
    private String EMAIL_DATA = ContactsContract.CommonDataKinds.Email.DATA;

    private String PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
    private String PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
    private String PHONE_LABEL = ContactsContract.CommonDataKinds.Phone.LABEL;
    private Uri PHONE_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    private String PHONE_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;

    private String STARRED_CONTACT = ContactsContract.CommonDataKinds.StructuredName.STARRED;
    private String FAMILY_NAME = ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME;
    private String GIVEN_NAME = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;

    private PhoneNumberUtils phoneNumberUtils;
    private Resources res;


    public ContactsProvider(Context app) {
        this.contentResolver = DasherApplication.app(app).getContentResolver();
        this.phoneNumberUtils = new PhoneNumberUtils(app);
        this.res = app.getResources();
    }

    public List<Contact> getContacts() {
        List<Contact> result = new ArrayList<>();

        String[] projection = {
                CONTACT_ID,
                DISPLAY_NAME,
                GIVEN_NAME,
                FAMILY_NAME,
                STARRED_CONTACT
        };

        // Keeps only structured-name rows, with the MIME type bound as the single ? argument,
        // whose display name is not empty.
        String selection = ContactsContract.Data.MIMETYPE + " = ? AND " + DISPLAY_NAME + "<> ''";

        Cursor cursor = contentResolver.query(QUERY_URI, projection, selection,
                new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
        // A null cursor from the provider yields an empty list rather than an error.
        if (cursor == null) {
            return result;
        }


        // Keyed by contact id so that several name rows for one contact, one per linked raw
        // contact, collapse to the first row read; SparseArray keeps its keys sorted, so the final
        // list is in ascending contact-id order.
        SparseArray<Contact> contacts = new SparseArray<>();

        while (cursor.moveToNext()) {

            Contact contact = getContact(cursor);
            if ((contacts.get(contact.getContactId())) == null) {
                contacts.put(contact.getContactId(), contact);
            }

        }
        cursor.close();
        result = asList(contacts);
        // Phones and emails are attached after the name pass; this call also removes contacts
        // without phones from result in place.
        getAndSetPhonesAndEmails(result);
        return result;
    }

    /**
     * Joins the phone and email maps onto each contact by contact id, then removes every contact
     * that ends up with no phone list. A contact that has emails but no normalizable phone is
     * therefore dropped, even though its emails were set.
     */
    private void getAndSetPhonesAndEmails(List<Contact> contacts) {

        SparseArray<List<String>> contactPhones = getPhones();
        SparseArray<List<String>> contactEmails = getEmails();

        Iterator<Contact> iterator = contacts.iterator();
        contactsLoop:
        while (iterator.hasNext()) {
            Contact contact = iterator.next();

            // phones are stored as (number, label) pairs
            List<String> phones = contactPhones.get(contact.getContactId());
            if (phones != null) {
                int numPhones = phones.size();
                // Capacity is half the list size because each phone takes two entries; for
                // example, 4 entries (two numbers, two labels) give capacity 2.
                List<String> normalizedPhones = new ArrayList<>(numPhones / ESTIMATED_PHONES_PER_USER);
                List<String> labels = new ArrayList<>(numPhones / ESTIMATED_PHONES_PER_USER);
                List<String> hashedPhones = new ArrayList<>(numPhones / ESTIMATED_PHONES_PER_USER);
                // Steps by two: for [n1, l1, n2, l2], i = 0 reads n1 and l1 and i = 2 reads n2 and
                // l2, so the three lists stay index-aligned.
                for (int i = 0; i < phones.size(); i += ESTIMATED_PHONES_PER_USER) {
                    String normalized = phones.get(i);
                    // The number is hashed after normalization, so differently formatted copies
                    // that normalize to the same string get the same hash.
                    String hashed = HashUtils.emailOrPhone(normalized);
                    normalizedPhones.add(normalized);
                    hashedPhones.add(hashed);
                    labels.add(phones.get(i+1));
                }
                contact.setPhonesHashes(hashedPhones);
                contact.setPhones(normalizedPhones);
                contact.setPhonesLabels(labels);
            }

            // Email lists hold one entry per address, with no labels, so the loop steps by one.
            List<String> emails = contactEmails.get(contact.getContactId());
            if (emails != null) {
                List<String> normalizedEmails = new ArrayList<>(emails.size());
                List<String> hashedEmails = new ArrayList<>(emails.size());
                for (int i = 0; i < emails.size(); i++) {
                    String normalized = emails.get(i);
                    String hashed = HashUtils.emailOrPhone(normalized);
                    normalizedEmails.add(normalized);
                    hashedEmails.add(hashed);
                }
                contact.setEmails(normalizedEmails);
                contact.setEmailsHashes(hashedEmails);
            }

            // getPhones only creates a list once a number has normalized, so null here means the
            // contact has no usable number; removal goes through the iterator so the walk over
            // result stays valid.
            List<String> contactPhoneNumbers = contact.getPhones();
            if  (contactPhoneNumbers == null || contactPhoneNumbers.size() < 1) {
                iterator.remove();
                continue contactsLoop;
            }
        }

    }

    /**
     * Builds a Contact from the current cursor row without moving the cursor; columns are looked
     * up by name, so the projection in getContacts must include all four of them.
     */
    private Contact getContact(Cursor cursor) {
        int contactId = cursor.getInt(cursor.getColumnIndex(CONTACT_ID));
        String firstName = cursor.getString(cursor.getColumnIndex(GIVEN_NAME));
        String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
        String lastName = cursor.getString(cursor.getColumnIndex(FAMILY_NAME));
        // The contact id is appended to the Contacts content URI, e.g. id 42 gives ".../contacts/42".
        // toUri(0) serializes the view intent so Intent.parseUri can rebuild it.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(lookupUri);

        String uriString = viewIntent.toUri(0);
        Contact contact = new Contact();
        contact.setContactId(contactId);
        contact.setName(name);
        contact.setFirstName(firstName);
        contact.setLastName(lastName);
        contact.setUriString(uriString);
        return contact;
    }

    @Deprecated @SuppressWarnings("unused")
    private void getEmail(String contactId, Contact contact) {
        Cursor cursor = contentResolver
                .query(EMAIL_CONTENT_URI, null, EMAIL_CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (cursor != null) {

            while (cursor.moveToNext()) {
                String email = cursor.getString(cursor.getColumnIndex(EMAIL_DATA));
                if (!TextUtils.isEmpty(email)) {
                }
            }
            cursor.close();
        }
    }


    /**
     * Queries every email row in the provider at once and groups the normalized addresses by
     * contact id; a null cursor gives an empty map, and then no contact gets emails.
     */
    private SparseArray<List<String>> getEmails() {
        String[] projection = {
                EMAIL_CONTACT_ID,
                EMAIL_DATA,
        };

        SparseArray<List<String>> contactEmails = new SparseArray<>();
        Cursor cursor = contentResolver.query(
                EMAIL_CONTENT_URI,
                projection,
                null,
                null,
                null);
        if (cursor == null) {
            return contactEmails;
        }
        while (cursor.moveToNext()) {
            int contactId = cursor.getInt(cursor.getColumnIndex(EMAIL_CONTACT_ID));
            String email = StringUtils.normalizeEmail(cursor.getString(cursor.getColumnIndex(EMAIL_DATA)));
            List<String> emails;
            // The first address for an id creates its list and later ones append, so duplicate
            // addresses are kept in provider order.
            if (contactEmails.get(contactId) == null) {
                emails = new ArrayList<>(ESTIMATED_EMAILS_PER_USER);
                contactEmails.put(contactId, emails);
            } else {
                emails = contactEmails.get(contactId);
            }
            emails.add(email);
        }
        cursor.close();
        return contactEmails;
    }

    /**
     * Queries every phone row once, normalizes each number for the device's telephony region and
     * stores, per contact id, a flat list of alternating numbers and display labels.
     */
    private SparseArray<List<String>> getPhones() {
        String[] projection = {
                PHONE_CONTACT_ID,
                PHONE_NUMBER,
                PHONE_TYPE,
                PHONE_LABEL
        };

        SparseArray<List<String>> contactPhones = new SparseArray<>();
        Cursor cursor = contentResolver.query(
                PHONE_CONTENT_URI,
                projection,
                null,
                null,
                null);
        if (cursor == null) {
            return contactPhones;
        }

        // Read once before the loop so every number is normalized against the same region.
        String regionCode = phoneNumberUtils.getTelephonyRegionCode();

        while (cursor.moveToNext()) {
            String number = phoneNumberUtils.normalize(cursor.getString(cursor.getColumnIndex(PHONE_NUMBER)), regionCode);

            // Numbers the normalizer returns null for are skipped along with their labels, so the
            // number/label pairs never fall out of step.
            if (number != null) {
                int contactId = cursor.getInt(cursor.getColumnIndex(PHONE_CONTACT_ID));
                String customLabel = cursor.getString(cursor.getColumnIndex(PHONE_LABEL));
                int typeLabel = cursor.getInt(cursor.getColumnIndex(PHONE_TYPE));

                List<String> normalizedPhones;
                if (contactPhones.get(contactId) == null) {
                    normalizedPhones = new ArrayList<>(ESTIMATED_PHONES_PER_USER * 2);
                    contactPhones.put(contactId, normalizedPhones);
                } else {
                    normalizedPhones = contactPhones.get(contactId);
                }

                normalizedPhones.add(number);
                // getTypeLabel turns the numeric type into a localized label and uses customLabel
                // when the type is the custom type.
                normalizedPhones.add(ContactsContract.CommonDataKinds.Phone
                        .getTypeLabel(res, typeLabel, customLabel)
                        .toString());
            }
        }
        cursor.close();

        return contactPhones;
    }

    /**
     * Copies the values in SparseArray index order, which is ascending key order; a null input
     * gives null.
     */
    private static <C> List<C> asList(SparseArray<C> sparseArray) {
        if (sparseArray == null)
            return null;
        List<C> arrayList = new ArrayList<>(sparseArray.size());
        for (int i = 0; i < sparseArray.size(); i++)
            arrayList.add(sparseArray.valueAt(i));
        return arrayList;
    }

}
