/*
 * Accepts a PendingRequest to be sent later; RequestManagerImpl queues it through its Service.
 */
package com.brateria.net;

import com.brateria.model.pending.PendingRequest;

public interface RequestQueue {
    void enqueue(PendingRequest pendingRequest);
}
