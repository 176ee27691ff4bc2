/*
 * Keeps a queue of PendingRequest objects and sends them in order from an IntentService worker
 * thread. enqueue serializes a request to bytes and starts the Service with them; the Service
 * decodes the request, appends it to the queue and then drains the queue through loop. A drain
 * sends the head, removes it after a success or a non-recoverable failure, and stops when the
 * queue is empty or when recoverable errors pass MAX_ERRORS, leaving the failing head for a later
 * trySendAsync or reconnect. The queue is a tape file named by the request-type signature, or
 * memory if the file cannot be made. create() builds the queue, so it has to run before the
 * Service handles an intent for this manager.
 */
package com.brateria.net;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brateria.DasherApplication;
import com.brateria.data.Handlers;
import com.brateria.data.ManagerLifecycle;
import com.brateria.model.pending.PendingGsonTapeConverter;
import com.brateria.model.pending.PendingRequest;
import com.brateria.model.pending.PendingRequestType;
import com.brateria.util.FileUtils;
import com.brateria.util.IoUtils;
import com.brateria.util.LogUtils;
import com.brateria.util.TaggedLog;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;

import retrofit.RetrofitError;

public class RequestManagerImpl implements ManagerLifecycle, RequestQueue {
    private static final String ACTION_CLEAR = RequestManagerImpl.class.getName() + ":clear";
    private static final String ACTION_ENQUEUE = RequestManagerImpl.class.getName() + ":enqueue";
    private static final String ACTION_RECONNECT = RequestManagerImpl.class.getName() + ":reconnect";
    private static final String EXTRA_PENDINGREQUEST = RequestManagerImpl.class.getName() + ":pendingRequest";
    /**
     * loop stops once errors is greater than this, so a value of 1 allows two recoverable failures
     * per pass: the first makes errors 1 and the head is retried, and the second makes it 2, which
     * ends the pass.
     */
    private static final int MAX_ERRORS = 1;
    /**
     * Matched with isInstance, so subclasses count as well; for a RetrofitError the check is made
     * against its cause.
     */
    private static final Class<?>[] recoverableExceptions = new Class<?>[]{
            SocketException.class,
            ProtocolException.class,
            UnknownHostException.class,
    };
    private static final TaggedLog log = TaggedLog.of(RequestManagerImpl.class);
    private final Context context;
    private final Handlers handlers;
    private final LocalBroadcastManager lbm;
    /**
     * One converter serves the intent extra, the file queue entries and the Service's decoding, so
     * all three share one byte format.
     */
    private final PendingGsonTapeConverter pendingRequestConverter = new PendingGsonTapeConverter();
    /**
     * Set by create(), then read and changed only from the Service's worker thread.
     */
    private ObjectQueue<PendingRequest> queue;

    /**
     * Starts the Service with no action, which runs a drain pass that never broadcasts.
     */
    public static void trySendAsync(Context context) {
        context.startService(new Intent(context, Service.class));
    }

    /**
     * Same drain pass as trySendAsync, but it may send the "connected" broadcast when it ends.
     */
    public static void reconnect(Context context) {
        context.startService(new Intent(ACTION_RECONNECT, null, context, Service.class));
    }

    public RequestManagerImpl(LocalBroadcastManager lbm, Context context, Handlers handlers) {
        this.lbm = lbm;
        this.context = context;
        this.handlers = handlers;
    }

    @Override
    public void create() {
        queue = initQueue(context);
    }

    @Override
    public void destroy() {
    }

    /**
     * Without a manager the Service deletes the queue files; with one it empties the queue and
     * closes a file queue.
     */
    public void clear() {
        // NOTE: handled on the service's worker thread
        context.startService(new Intent(ACTION_CLEAR, null, context, Service.class));
    }

    public RequestQueue getClient() {
        return this;
    }

    // interface: RequestQueue
    @Override
    public void enqueue(final PendingRequest pendingRequest) {
        final Intent intent = new Intent(ACTION_ENQUEUE, null, context, Service.class);
        try {
            // Serializing here, on the caller's thread, makes a converter failure reach the caller
            // as a RuntimeException, and nothing is queued.
            intent.putExtra(EXTRA_PENDINGREQUEST, toByteArray(pendingRequest));
        } catch (IOException e) {
            throw new RuntimeException("enqueue() failed: " + pendingRequest, e);
        }
        // startService is posted to the main handler, so callers on any thread hand the start to
        // the main thread.
        handlers.main().post(new Runnable() {
            @Override public void run() {
                context.startService(intent);
            }
        });
    }

    // NOTE: runs on the intent service's worker thread
    private void loop(boolean broadcastIfAlive) {
        // sent and errors decide both when the pass stops and whether it broadcasts.
        int sent = 0;
        int errors = 0;
        {
            final int size = queue.size();
            if (size > 0) log.v("loop(%d to send)", size);
        }
        PendingRequest pendingRequest = null;
        while (true) {
            try {
                // Reset here so that an exception from peek() is not blamed on the previous
                // iteration's request. A null value marks the entry as corrupt in the catch block.
                pendingRequest = null;
                pendingRequest = queue.peek();
                if (pendingRequest == null) break; // done
                log.v("send %s", pendingRequest);
                // If this throws, the entry is still at the head; the catch block chooses between
                // keeping it and removing it.
                pendingRequest.executeRequest(context);
                // remove() runs after a successful send, for a corrupt entry, and after a
                // non-recoverable error. A recoverable error skips it and only raises the error
                // count.
                queue.remove();
                sent++;
            } catch (Exception e) {
                // Found an error. Figure out what is the error type.
                final boolean recoverable = isRecoverable(e)
                        || (pendingRequest != null && pendingRequest.isRecoverable(e));

                if (pendingRequest == null) {
                    log.e("corrupt queue entry, discarding: " + LogUtils.throwableToString(e), e);
                    queue.remove();
                } else if (recoverable) {
                    log.w("request error " + pendingRequest + ": " + LogUtils.throwableToString(e), e);
                    errors++;
                } else {
                    log.e("request error, discarding " + pendingRequest + ": " + LogUtils.throwableToString(e), e);
                    // Removing before the callback means a callback that throws cannot leave the
                    // request in the queue.
                    queue.remove();
                    try {
                        pendingRequest.onNonRecoverableError(e, context);
                    } catch (Throwable e1) {
                        log.w("during onNonRecoverableError(" + e + ")", e1);
                    }
                }
            }
            if (errors > MAX_ERRORS) {
                log.w("max errors exceeded (" + MAX_ERRORS + "), postponing retry", null);
                break; // postpone retry
            }
        }

        // Examples: reconnect on an empty queue gives sent 0 and errors 0, so it broadcasts; one
        // request sent and then two failures gives sent 1, so it broadcasts; two failures with
        // nothing sent gives no broadcast.
        if (broadcastIfAlive && (sent > 0 || errors < 1)) {
            Intent broadcast = new Intent("connected");
            lbm.sendBroadcast(broadcast);
        }
    }

    /**
     * Unwraps RetrofitError causes recursively; a null cause gives false, because isInstance(null)
     * is false for each class.
     */
    private boolean isRecoverable(Throwable t) {
        if (!(t instanceof RetrofitError)) {
            for (Class<?> c : recoverableExceptions) {
                if (c.isInstance(t)) return true;
            }
            return false;
        } else {
            return isRecoverable(t.getCause());
        }
    }

    private byte[] toByteArray(PendingRequest pendingRequest) throws IOException {
        ByteArrayOutputStream os = null;
        try {
            // 1024 is only the starting buffer size; the stream grows for larger requests.
            os = new ByteArrayOutputStream(1024);
            pendingRequestConverter.toStream(pendingRequest, os);
            return os.toByteArray();
        } finally {
            IoUtils.closeQuietly(os);
        }
    }

    // tape: SD queue

    private ObjectQueue<PendingRequest> initQueue(Context context) {
        ObjectQueue<PendingRequest> queue;
        try {
            final File dir = queueDir(context);
            if (dir == null) throw new IOException("failed to create queue dir");

            // The current signature is part of the file name, so queues written under another
            // signature are not reopened.
            final File file = new File(dir, "queue." + PendingRequestType.signature);
            if (!file.exists()) {
                // Runs only when the current file is absent, and deletes every queue.* file, so a
                // queue from another signature is dropped before the new file is created.
                cleanOldQueues(dir, "queue.");
            }
            queue = new FileObjectQueue<PendingRequest>(file, pendingRequestConverter);
        } catch (IOException e) {
            log.w("failed to create disk queue, falling back to memory queue", e);
            // Any IOException, including a missing directory, switches to InMemoryObjectQueue
            // instead of making create() fail.
            queue = new InMemoryObjectQueue<PendingRequest>();
        }
        return queue;
    }

    /**
     * May return null; initQueue turns that into an IOException and falls back to memory.
     */
    private static File queueDir(Context context) {
        return FileUtils.searchDirectoryFor(context, false, false, true, "request");
    }

    /**
     * Deletes plain files whose names start with prefix and ignores the result of each delete; a
     * null listing, as for an unreadable directory, deletes nothing.
     */
    private static void cleanOldQueues(File dir, final String prefix) {
        File[] filesToDelete = dir.listFiles(new FileFilter() {
            @Override public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().startsWith(prefix);
            }
        });
        if (filesToDelete == null) return;
        for (File file : filesToDelete)
            file.delete();
    }

    /**
     * IntentService handles one intent at a time on a single worker thread, so add, loop and clear
     * never overlap.
     */
    public static class Service extends IntentService {
        private RequestManagerImpl rm;

        public Service() {
            super("requestManager");
        }

        @Override public void onCreate() {
            super.onCreate();
            // May be null; onHandleIntent checks for that before touching the manager.
            rm = DasherApplication.app(this).deps().requestManager();
        }

        @Override protected void onHandleIntent(Intent intent) {
            // Without a manager (logged out) a clear deletes the queue file; other intents are ignored.
            if (rm == null) {
                if (ACTION_CLEAR.equals(intent.getAction()))
                    cleanOldQueues(queueDir(this), "queue.");
                return;
            }
            if (ACTION_CLEAR.equals(intent.getAction())) {
                try {
                    // Calls remove() while size() reports entries. A NoSuchElementException just
                    // ends the clear.
                    while (rm.queue.size() > 0) {
                        rm.queue.remove();
                    }
                } catch (NoSuchElementException e) {
                    // ok
                }
                // A clear comes only from logOut, which destroys this manager: its queue file is
                // closed here, after the clear, on the thread that uses it.
                if (rm.queue instanceof FileObjectQueue) {
                    ((FileObjectQueue<?>) rm.queue).close();
                }
            } else {
                // An enqueue first adds the decoded request, then falls through to the drain; if
                // decoding or adding fails, it returns without draining.
                if (ACTION_ENQUEUE.equals(intent.getAction())) {
                    try {
                        byte[] bytes = intent.getByteArrayExtra(EXTRA_PENDINGREQUEST);
                        PendingRequest request = rm.pendingRequestConverter.from(bytes);
                        rm.queue.add(request);
                    } catch (Exception e) {
                        log.e("service.enqueue failed: " + intent, e);
                        return;
                    }
                }
                // Every intent other than clear drains the queue, including the action-less one
                // from trySendAsync; only reconnect can broadcast.
                final boolean broadcastIfAlive = ACTION_RECONNECT.equals(intent.getAction());
                rm.loop(broadcastIfAlive);
            }
        }
    }
}
