/*
 * Loads, off the main thread, a User[] contact list (from the server or its persisted copy) and
 * the device's Contact[] list, and hands both to a listener. The constructor chooses which
 * retrievers to build from the RetrieveSource and orders each pair by the RetrieveSourceMode. Each
 * pair is wrapped in RetrieverWithFailover, which uses the second retriever when the first yields
 * null or an empty array. doInBackground starts from empty arrays, runs the retrievers, and may
 * drop device contacts that match User hashes; onPostExecute then delivers the result on the UI
 * thread. The network and query retrievers persist what they fetch, so later cache-first loads can
 * use it.
 */
package com.brateria.data;

import android.content.Context;
import android.os.AsyncTask;

import com.brateria.DasherApplication;
import com.brateria.model.User;
import com.brateria.net.UsersClient;
import com.brateria.persist.UsersPersistence;
import com.brateria.util.Log;
import com.brateria.util.LogUtils;
import com.brateria.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads dasher contacts and phone contacts in a task.
 */
public class ContactsLoaderTask extends AsyncTask<Void, Void, ContactsLoaded> {
    /**
     * Held weakly so a pending task does not keep the listener alive; if it has been collected,
     * the result is dropped.
     */
    private WeakReference<ContactsLoadedListener> listenerRef = null;
    private RetrieveSource mRetrieveSource;

    /**
     * Load contacts from a specified source in a specified mode
     *
     * @param context the context
     * @param mode see {@link RetrieveSourceMode}
     * @param retrieveSource see {@link RetrieveSource}
     */
    public ContactsLoaderTask(Context context, ContactsLoadedListener listener, RetrieveSourceMode mode, RetrieveSource retrieveSource) {
        listenerRef = new WeakReference<>(listener);
        // Must be assigned before setupRetrievers runs, because that method reads it to decide
        // which retrievers to build.
        mRetrieveSource = retrieveSource;

        // The client comes from the application's dependency container and is used only by the
        // network retriever.
        setupRetrievers(context, mode, DasherApplication.app(context).deps().usersClient());
    }

    private void setupRetrievers(Context context, RetrieveSourceMode mode, UsersClient client) {
        // create individual retrievers
        UsersRetriever contactDasherNetworkRetriever = null;
        UsersRetriever contactDasherCacheRetriever = null;
        ContactsRetriever contactPhoneCacheRetriever = null;
        ContactsRetriever contactPhoneQueryRetriever = null;

        // PHONE_CONTACTS builds no User retrievers and DASHER_CONTACTS builds no device
        // retrievers; the two other sources, or a null source, build both pairs.
        if (!RetrieveSource.PHONE_CONTACTS.equals(mRetrieveSource)) {
            contactDasherNetworkRetriever = new ContactsDasherFromNetworkRetriever(context, client);
            contactDasherCacheRetriever = new ContactsDasherFromCacheRetriever(context);
        }
        if (!RetrieveSource.DASHER_CONTACTS.equals(mRetrieveSource)) {
            contactPhoneQueryRetriever = new ContactsPhoneFromQueryRetriever(context);
            contactPhoneCacheRetriever = new ContactsPhoneFromCacheRetriever(context);
        }

        // setup the retrievers according to retrieval source and mode
        if (RetrieveSourceMode.CACHE_FIRST.equals(mode)) {
            // A side whose retrievers were not built leaves its field null, so doInBackground
            // keeps that side's empty array.
            if (contactDasherCacheRetriever != null && contactDasherNetworkRetriever != null) {
                contactsDasherRetriever = new RetrieverWithFailover<User[]>(
                        contactDasherCacheRetriever,
                        contactDasherNetworkRetriever);
            }
            if (contactPhoneCacheRetriever != null && contactPhoneQueryRetriever != null) {
                contactsPhoneRetriever = new RetrieverWithFailover<Contact[]>(
                        contactPhoneCacheRetriever,
                        contactPhoneQueryRetriever);
            }
        } else {
            if (contactDasherCacheRetriever != null && contactDasherNetworkRetriever != null) {
                contactsDasherRetriever = new RetrieverWithFailover<User[]>(
                                contactDasherNetworkRetriever,
                                contactDasherCacheRetriever);
            }
            if (contactPhoneCacheRetriever != null && contactPhoneQueryRetriever != null) {
                contactsPhoneRetriever = new RetrieverWithFailover<Contact[]>(
                                contactPhoneQueryRetriever,
                                contactPhoneCacheRetriever);
            }
        }
    }

    @Override
    protected void onPostExecute(ContactsLoaded result) {
        super.onPostExecute(result);
        // AsyncTask calls this on the UI thread, so the listener can touch views directly.
        ContactsLoadedListener l = listenerRef.get();
        if (l != null) {
            l.onContactsLoaded(result);
        }
    }

    @Override
    protected ContactsLoaded doInBackground(Void... params) {
        ContactsLoaded cl = new ContactsLoaded();

        // initialize empty arrays so clients don't have to check for null
        cl.dasherContacts = new User[0];
        cl.phoneContacts = new Contact[0];

        try {
            if (contactsDasherRetriever != null) {
                cl.dasherContacts = contactsDasherRetriever.get();
                // Both retrievers of a pair can fail, so a null result is replaced with an empty
                // array.
                cl.dasherContacts = (cl.dasherContacts != null) ? cl.dasherContacts : new User[0];
            }
            if (contactsPhoneRetriever != null) {
                cl.phoneContacts = contactsPhoneRetriever.get();
                cl.phoneContacts = (cl.phoneContacts!= null) ? cl.phoneContacts : new Contact[0];
            }

            // Filtering must run before the User list is cleared below, since it matches against
            // that list's hashes.
            if (RetrieveSource.PHONE_FILTERED_CONTACTS.equals(mRetrieveSource) ||
                    RetrieveSource.DASHER_AND_PHONE_CONTACTS.equals(mRetrieveSource)) {
                cl.phoneContacts = filterContacts(cl.dasherContacts, cl.phoneContacts);
            }
            // After PHONE_FILTERED_CONTACTS filtering, the User list is emptied so the listener
            // sees only unmatched device contacts.
            if (RetrieveSource.PHONE_FILTERED_CONTACTS.equals(mRetrieveSource) ||
                    RetrieveSource.PHONE_CONTACTS.equals(mRetrieveSource)) {
                cl.dasherContacts = new User[0];
            }
        }
        catch (Exception e) {
            // Any exception stops the remaining steps, yet the partially filled result is still
            // returned and delivered.
            Log.e("Contacts", "load failed: " + LogUtils.throwableToString(e), e);
        }

        return cl;
    }

    /**
     * Collects the non-blank email and phone hashes of the User list, then keeps only device
     * contacts that share none of them. For example, if a User has email hash h1, a contact with
     * email hashes [h2, h1] is dropped, while one with [h3] and no phone hashes is kept. Kept
     * contacts stay in input order.
     */
    private Contact[] filterContacts(User[] contactsDasher, Contact[] contactsPhone) {
        Set<String> phones = new HashSet<String>();
        Set<String> emails = new HashSet<String>();
        for (User c: contactsDasher) {
            String hash = c.getEmailHash();
            if (!StringUtils.isBlank(hash)) {
                emails.add(hash);
            }
            hash = c.getPhoneHash();
            if (!StringUtils.isBlank(hash)) {
                phones.add(hash);
            }
        }

        List<Contact> filtered = new ArrayList<>();
        for (Contact c: contactsPhone) {
            boolean match = false;
            List<String> emailHashes = c.getEmailsHashes();
            if (emailHashes != null && !emailHashes.isEmpty()) {
                for (String h: emailHashes) {
                    if (emails.contains(h)) {
                        match = true;
                        break;
                    }
                }
            }
            if (!match) {   // phone check only when no email matched
                List<String> phoneHashes = c.getPhonesHashes();
                if (phoneHashes != null && !phoneHashes.isEmpty()) {
                    for (String p: phoneHashes) {
                        if (phones.contains(p)) {
                            match = true;
                            break;
                        }
                    }
                }
            }

            if (!match) {
                filtered.add(c);
            }
        }

        return filtered.toArray(new Contact[0]);
    }


    /**
     * Declared after the constructor, but field initializers run before the constructor body, so
     * setupRetrievers' assignments are not overwritten by these nulls.
     */
    private Retriever<Contact[]> contactsPhoneRetriever = null;
    private Retriever<User[]> contactsDasherRetriever = null;

    private interface Retriever<T> {
        T get();
    }

    private static class RetrieverWithFailover<T> implements Retriever<T> {
        private Retriever<T> retrieverAtFirst;
        private Retriever<T> retrieverOnFail;

        public RetrieverWithFailover(Retriever<T> retrieverAtFirst, Retriever<T> retrieverOnFail) {
            this.retrieverAtFirst = retrieverAtFirst;
            this.retrieverOnFail = retrieverOnFail;
        }

        @Override
        public T get() {
            T t = null;

            long timeStart = System.currentTimeMillis();
            t = retrieverAtFirst.get();
            long w = System.currentTimeMillis() - timeStart;
            Log.d("Contacts", "Load w/" + retrieverAtFirst.getClass().getSimpleName() + " in " + w + "ms");

            if (!isValid(t)) {
                timeStart = System.currentTimeMillis();
                t = retrieverOnFail.get();
                w = System.currentTimeMillis() - timeStart;
                Log.d("Contacts", "Load w/" + retrieverOnFail.getClass().getSimpleName() + " in " + w + "ms");
            }

            return t;
        }

        private boolean isValid(T t) {
            // A non-null non-array value is valid, and an array is valid only with at least one
            // element; the cast assumes a reference-type array such as User[] or Contact[].
            return t != null && (!t.getClass().isArray() || (t.getClass().isArray() && (((Object[]) t).length > 0)));
        }
    }

    private interface UsersRetriever extends Retriever<User[]> {
        User[] get();
    }

    /**
     * Reads the persisted User list through ContactManager.listContacts; it returns null when the
     * context has been collected or no manager is available.
     */
    private static class ContactsDasherFromCacheRetriever implements UsersRetriever {
        private WeakReference<Context> contextRef;

        public ContactsDasherFromCacheRetriever(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public User[] get() {
            User[] result = null;

            Context c = contextRef.get();
            if (c != null) {
                ContactManager util = DasherApplication.app(c).deps().contactManager();
                if (util != null) {
                    result = util.listContacts();
                }
            }

            return result;
        }
    }

    private static class ContactsDasherFromNetworkRetriever implements UsersRetriever {
        private WeakReference<Context> contextRef;
        private UsersClient contactsClient = null;

        public ContactsDasherFromNetworkRetriever(Context context, UsersClient contactsClient) {
            contextRef = new WeakReference<>(context);
            this.contactsClient = contactsClient;
        }

        @Override
        public User[] get() {
            User[] result = null;

            try {
                // A blocking call on the task's worker thread; an exception is logged and becomes
                // null, which triggers the fallback.
                result = contactsClient.getContactsSync();
            } catch (Exception e) {
                Log.e("Contacts", "Error loading network contacts: " + LogUtils.throwableToString(e), e);
            }

            // Any non-null result, even an empty array, is persisted through saveContacts, which
            // also posts a ContactsUpdateEvent on the main thread.
            if (result != null) {
                Context c = contextRef.get();
                if (c != null) {
                    ContactManager util = DasherApplication.app(c).deps().contactManager();
                    if (util != null) {
                        util.saveContacts(result);
                    }
                }
            }

            return result;
        }
    }

    private interface ContactsRetriever extends Retriever<Contact[]> {
        Contact[] get();
    }

    private static class ContactsPhoneFromCacheRetriever implements ContactsRetriever {
        private WeakReference<Context> contextRef;

        public ContactsPhoneFromCacheRetriever(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public Contact[] get() {
            Contact[] contacts = null;
            Context c = contextRef.get();
            if (c != null) {
                contacts = UsersPersistence.loadContactsFromPhone(c);
            }
            return contacts;
        }
    }

    private static class ContactsPhoneFromQueryRetriever implements ContactsRetriever {
        private WeakReference<Context> contextRef;

        public ContactsPhoneFromQueryRetriever(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public Contact[] get() {
            Contact[] contacts = null;
            Context c = contextRef.get();
            if (c != null) {
                ContactsProvider cp = new ContactsProvider(c);
                List<Contact> p = cp.getContacts();
                contacts = p.toArray(new Contact[0]);
                // Cache the contacts to disk
                UsersPersistence.saveContactsFromPhone(c, contacts);
            }
            return contacts;
        }
    }


    /**
     * Decides which retriever of each pair runs first: the persisted cache, or the live network or
     * provider query.
     */
    public enum RetrieveSourceMode {
        CACHE_FIRST,
        NETWORK_FIRST
    }

    /**
     * Selects the lists to load and whether device contacts are filtered against the User list;
     * only DASHER_AND_PHONE_CONTACTS returns both lists, with the device list filtered.
     */
    public enum RetrieveSource {
        PHONE_FILTERED_CONTACTS,
        PHONE_CONTACTS,
        DASHER_CONTACTS,
        DASHER_AND_PHONE_CONTACTS
    }
}
