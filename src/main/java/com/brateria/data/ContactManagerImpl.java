/*
 * Keeps the user's contact list in local persistence in step with the server, and announces
 * changes as ContactsUpdateEvent on the main bus. Local edits (clearing or dismissing suggestions,
 * removing a contact) run on the background handler. Each one loads the whole persisted array,
 * changes it, saves it, and then posts the event from the main handler. upload() reads e-mail
 * addresses and phone numbers from the device contacts provider, normalizes and hashes them, and
 * sends the hashes. On success it refetches the server list through obsSync, whose syncOkAction
 * persists and broadcasts that list. create() must register the instance on the main bus before
 * its @Produce method can give the stored list to new subscribers, and destroy() undoes that.
 */
package com.brateria.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.brateria.model.ContactsHashes;
import com.brateria.model.ContactsUploadRequest;
import com.brateria.model.ContactsUploadResponse;
import com.brateria.model.User;
import com.brateria.model.bus.ContactsUpdateEvent;
import com.brateria.model.pending.PendingSuggestedContactDismiss;
import com.brateria.net.RequestQueue;
import com.brateria.net.UsersClient;
import com.brateria.persist.UsersPersistence;
import com.brateria.util.HashUtils;
import com.brateria.util.PhoneNumberUtils;
import com.brateria.util.Stopwatch;
import com.brateria.util.StringUtils;
import com.brateria.util.TaggedLog;
import com.squareup.otto.Produce;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

import static com.brateria.util.CollectionUtils.newArrayList;
import static com.brateria.util.CollectionUtils.newHashSet;
import static com.brateria.util.LogUtils.logErrorAction;
import static com.brateria.util.LogUtils.logOkAction;

public class ContactManagerImpl implements ContactManager, ManagerLifecycle {

    private static final TaggedLog log = TaggedLog.of(ContactManagerImpl.class);
    private static final boolean VERBOSE = false;

    private final Buses buses;
    private final ContactListStorage contactListStorage;
    /**
     * The resolver is taken from the context once and reused by every device contacts query in the
     * fetch helpers.
     */
    private final ContentResolver cr;
    private final Context context;
    private final Handlers handlers;
    /**
     * Supplies both the telephony region code and the phone normalization used when building the
     * upload set.
     */
    private final PhoneNumberUtils pnu;
    private final RequestQueue reqQueue;
    private final UsersClient usersClient;

    /**
     * Only stores its collaborators; nothing is registered on the bus until create() is called.
     */
    public ContactManagerImpl(Buses buses, ContactListStorage contactListStorage, Context context, Handlers handlers, RequestQueue requestQueue, UsersClient usersClient) {
        this.buses = buses;
        this.contactListStorage = contactListStorage;
        this.cr = context.getContentResolver();
        this.context = context;
        this.handlers = handlers;
        this.pnu = new PhoneNumberUtils(context);
        this.reqQueue = requestQueue;
        this.usersClient = usersClient;
    }

    @Override public void create() {
        buses.main().register(this);
    }

    @Override public void destroy() {
        buses.main().unregister(this);
    }

    /**
     * The same instance serves as its own ContactManager client.
     */
    public ContactManager getClient() {
        return this;
    }

    @Override
    public void suggestedContactClear(final String contactDasherUuid) {
        // Wraps the single id in a one-element list, so both overloads share the asynchronous path
        // below.
        suggestedContactClear(Arrays.asList(contactDasherUuid));
    }

    @Override
    public void suggestedContactClear(final Collection<String> contactDasherUuids) {
        // The change happens later on the background handler, so this returns before anything is
        // stored; callers learn of completion only through the ContactsUpdateEvent.
        handlers.bg().post(new Runnable() {

            @Override
            public void run() {
                // A set gives constant-time membership checks, and duplicate ids in the input
                // collapse to one.
                Set<String> idSet = newHashSet(contactDasherUuids);
                User[] contacts = UsersPersistence.loadContacts(context);
                // With no stored list there is nothing to clear, so nothing is saved and no event
                // is posted.
                if (contacts == null) {
                    return;
                }
                for (User c : contacts) {
                    if (idSet.contains(c.getUuid())) {
                        c.setSuggest(null);
                    }
                }
                // Saves and broadcasts even when no stored uuid matched, so listeners still
                // receive an event.
                saveContacts(contacts);
            }
        });
    }

    @Override
    public void suggestedContactDismiss(String contactDasherUuid) {
        suggestedContactDismiss(Arrays.asList(contactDasherUuid));
    }

    @Override
    public void suggestedContactDismiss(final Collection<String> contactDasherUuids) {
        handlers.bg().post(new Runnable() {

            @Override
            public void run() {
                // The pending dismiss request is queued before the local list is loaded, so it is
                // queued even when no contacts are stored locally.
                reqQueue.enqueue(new PendingSuggestedContactDismiss(newArrayList(contactDasherUuids)));

                Set<String> idSet = newHashSet(contactDasherUuids);
                User[] contacts = UsersPersistence.loadContacts(context);
                if (contacts == null) {
                    return;
                }
                for (User c : contacts) {
                    if (idSet.contains(c.getUuid())) {
                        // Locally marks matching contacts with the literal suggest value
                        // "dismissStarter", whereas suggestedContactClear sets it to null.
                        c.setSuggest("dismissStarter");
                    }
                }
                saveContacts(contacts);
            }
        });
    }

    public void completeSuggestedContactDismiss(final List<String> contactDasherUuids) {
    }

    @Override
    public User[] listContacts() {
        // Reads persistence on the calling thread; the result can be null when nothing is stored,
        // which is why callers here check for null.
        return UsersPersistence.loadContacts(context);
    }

    @Override
    public void saveContacts(final User[] contacts) {
        // Persistence is written synchronously on the caller's thread. Callers include the
        // background runnables above and the network retriever in ContactsLoaderTask.
        UsersPersistence.saveContacts(context, contacts);
        // The broadcast is handed to the main handler so bus subscribers run on the main thread,
        // after the write has finished.
        handlers.main().post(new Runnable() {
            @Override
            public void run() {
                broadcastContactsUpdateEvent(contacts);
            }
        });
    }

    @Override
    public void remove(final String contactDasherUuid) {
        handlers.bg().post(new Runnable() {

            @Override
            public void run() {
                User[] contacts = UsersPersistence.loadContacts(context);
                // A null stored list means no write and no event.
                if (contacts != null) {
                    List<User> fewerContacts = newArrayList(contacts);
                    Iterator<User> iter = fewerContacts.iterator();
                    while (iter.hasNext()) {
                        User c = iter.next();
                        // Every entry with this uuid is removed, not just the first; the argument
                        // must be non-null because equals is called on it.
                        if (contactDasherUuid.equals(c.getUuid())) {
                            iter.remove();
                        }
                    }
                    // resContacts is never null, so the event is posted directly without the null
                    // guard in broadcastContactsUpdateEvent.
                    final User[] resContacts = fewerContacts.toArray(new User[0]);
                    UsersPersistence.saveContacts(context, resContacts);

                    // single-shot broadcast the event
                    handlers.main().post(new Runnable() {
                        @Override
                        public void run() {
                            buses.main().post(new ContactsUpdateEvent(resContacts));
                        }
                    });
                }
            }
        });
    }

    @Override public Observable<List<User>> upload() {
        // defer delays the provider queries and hashing until subscription, and repeats them for
        // each subscriber. subscribeOn runs that work on the background scheduler, and the final
        // list is delivered on the main scheduler.
        return Observable
                .defer(new Func0<Observable<List<User>>>() {
                    @Override
                    public Observable<List<User>> call() {
                        Stopwatch sw = new Stopwatch();
                        // Both values are sets, so entries that normalize to the same string are
                        // hashed and sent only once.
                        final Set<String> emails = fetchAllNormalizedEmails();
                        log.d("loadnorm email " + sw.splitMs());
                        final Set<String> phones = fetchAllNormalizedPhones();
                        log.d("loadnorm ph " + sw.splitMs());
                        // Hashing keeps the iteration order of the sets, so the order of the hash
                        // lists is not meaningful.
                        final List<String> emailHashes = hashAll(emails);
                        final List<String> phoneHashes = hashAll(phones);
                        log.d("hash " + sw.splitMs());
                        log.d("all " + sw.resetMs());
                        logAll(emailHashes, "emailHash");
                        logAll(phoneHashes, "phoneHash");
                        // The request carries only the two hash lists, not the raw addresses or
                        // numbers.
                        final ContactsHashes contactsHashes = new ContactsHashes(emailHashes, phoneHashes);
                        final ContactsUploadRequest contactsUploadReq = new ContactsUploadRequest(contactsHashes);
                        // observeOn moves the response handling, which writes the uploaded flag
                        // and starts the refetch, onto the background scheduler. Errors are logged
                        // and still passed downstream.
                        return usersClient.uploadContacts(contactsUploadReq)
                                .observeOn(handlers.schedBg())
                                .doOnError(logErrorAction(log.tag, "uploadContacts"))
                                .flatMap(new Func1<ContactsUploadResponse, Observable<User[]>>() {
                                    @Override
                                    public Observable<User[]> call(ContactsUploadResponse contactsUploadResponse) {
                                        log.d("upload succeeded");
                                        // The flag is set as soon as the upload response arrives,
                                        // before the refetch runs, so it stays true even if the
                                        // following sync fails.
                                        UsersPersistence.setUploadedContacts(context, true);
                                        // flatMap chains the refetch, so the subscriber receives
                                        // the server's contact list rather than the upload
                                        // response.
                                        return obsSync();
                                    }

                                })
                                .map(new Func1<User[], List<User>>() {
                                    @Override
                                    public List<User> call(User[] users) {
                                        // Arrays.asList wraps the array in a fixed-size list view
                                        // without copying.
                                        return Arrays.asList(users);
                                    }
                                });
                    }
                })
                .subscribeOn(handlers.schedBg())
                .observeOn(handlers.schedMain());
    }

    @Override
    public Observable<List<User>> facebookUpload() {
        // Unlike upload(), this reads nothing from the device, does not set the uploaded flag, and
        // has no defer or subscribeOn. The chain is built when this method is called, and results
        // still arrive on the main scheduler.
        return usersClient.uploadFacebookContacts(true)
                .observeOn(handlers.schedBg())
                .doOnError(logErrorAction(log.tag, "uploadFacebookContacts"))
                .flatMap(new Func1<ContactsUploadResponse, Observable<User[]>>() {
                    @Override
                    public Observable<User[]> call(ContactsUploadResponse contactsUploadResponse) {
                        log.d("fb upload succeeded");
                        return obsSync();
                    }
                })
                .map(new Func1<User[], List<User>>() {
                    @Override
                    public List<User> call(User[] users) {
                        return Arrays.asList(users);
                    }
                })
                .observeOn(handlers.schedMain());
    }

    @Override
    public void sync() {
        // Fire-and-forget: the outcome is only logged, and the list reaches listeners through
        // syncOkAction's save and broadcast.
        obsSync().subscribe(
                logOkAction(log.tag, "contacts sync ok"),
                logErrorAction(log.tag, "contacts sync error")
        );
    }

    private Observable<User[]> obsSync() {
        log.d("contacts.sync()");
        // Shared by sync, upload and facebookUpload; doOnNext persists each response before any
        // downstream operator sees it.
        return usersClient.getContacts()
                .doOnNext(syncOkAction)
                .doOnError(logErrorAction(log.tag, "sync contacts"));
    }

    /**
     * Runs on whichever thread emits the server response. It saves there, then hops to the main
     * handler for the broadcast.
     */
    private Action1<User[]> syncOkAction = new Action1<User[]>() {
        @Override
        public void call(final User[] users) {
            log.d("contacts.sync() network done (" + users.length + ")");
            // Saved before the broadcast is posted, so a subscriber that reads persistence or the
            // producer sees the new list.
            UsersPersistence.saveContacts(context, users);

            log.d("contacts.sync() io done (" + users.length + ")");
            handlers.main().post(new Runnable() {
                @Override
                public void run() {
                    broadcastContactsUpdateEvent(users);
                }
            });
        }
    };

    @Override public boolean hasUploadedContacts() {
        // Reflects the flag that upload() sets after a successful upload.
        return UsersPersistence.hasUploadedContacts(context);
    }

    /**
     * Otto calls this producer when a subscriber for ContactsUpdateEvent registers on the main
     * bus, giving it the stored list at once. A null return, when nothing is stored, dispatches no
     * event.
     */
    @Produce public ContactsUpdateEvent produceContactsUpdateEvent() {
        User[] contacts = UsersPersistence.loadContacts(context);
        return contacts == null ? null : new ContactsUpdateEvent(contacts);
    }

    private void broadcastContactsUpdateEvent(User[] contacts) {
        // Guards against posting an event that wraps a null array.
        if (contacts != null) {
            buses.main().post(new ContactsUpdateEvent(contacts));
        }
    }

    private Set<String> fetchAllNormalizedEmails() {
        // The projection has a single column and there is no selection, so every e-mail data row
        // in the provider is read.
        Cursor cursor = cr.query(
                Email.CONTENT_URI,
                columns(Email.DATA1),
                null,
                null,
                null);
        // Each raw address goes through StringUtils.normalizeEmail before it is added to the set.
        return fetchAll(cursor, new Func1<String, String>() {
            @Override public String call(String email) {
                return StringUtils.normalizeEmail(email);
            }
        });
    }


    private Set<String> fetchAllNormalizedPhones() {
        // The region code is read once per upload and passed with every number to the normalizer.
        final String regionCode = pnu.getTelephonyRegionCode();
        Cursor cursor = cr.query(
                Phone.CONTENT_URI,
                columns(Phone.NUMBER),
                null,
                null,
                null);
        return fetchAll(cursor, new Func1<String, String>() {
            @Override public String call(String phone) {
                return pnu.normalize(phone, regionCode);
            }
        });
    }

    /**
     * Reads column 0, the only projected column, from each row, applies the filter if one is
     * given, and collects the values into a set. For example, two rows that normalize to the same
     * string yield one entry. A null cursor yields an empty set.
     */
    private static Set<String> fetchAll(Cursor cursor, Func1<String, String> filter) {
        if (cursor == null) {
            return newHashSet();
        }
        // Sized from the row count before iteration.
        Set<String> set = newHashSet(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                String s = cursor.getString(0);
                if (filter != null) {
                    s = filter.call(s);
                }
                set.add(s);
            }
        } finally {
            // The cursor is closed in finally even if the filter throws partway through.
            cursor.close();
        }
        return set;
    }

    /**
     * Returns one hash per input value, in the input collection's iteration order.
     */
    private static List<String> hashAll(Collection<String> emailsOrPhones) {
        List<String> hashes = newArrayList(emailsOrPhones.size());
        for (String emailOrPhone : emailsOrPhones) {
            hashes.add(HashUtils.emailOrPhone(emailOrPhone));
        }
        return hashes;
    }

    /**
     * Returns the varargs array unchanged; it only makes the projection read clearly at the query
     * call.
     */
    private static String[] columns(String... columnNames) {
        return columnNames;
    }

    /**
     * Writes a header with the count, then one debug line per value; for example, three hashes
     * give a "emailHash(3):" header followed by three indented lines.
     */
    private void logAll(Collection<String> list, String name) {
        log.d(name + "(" + list.size() + "): \n");
        for (String s : list) {
            log.d("  " + s + "\n");
        }
    }
}
