package com.brateria.util.concurrent;

/**
 * Key affinity executor interface. Defines methods leveraging an
 * instance of {@code Executor} to handle keyed submission of Runnable objects.
 *
 */
public interface KeyAffinityExecutor {
    /**
     * Adds runnable based on submission order to a given key into a given queue.
     * @param runnable Task to be executed.
     * @param key Affinity key. Defines the queue for executing the task.
     */
    void execute(Runnable runnable, Object key);


    /**
     * Removes the registration between a key and a queue.
     * @param key Affinity key to be removed.
     */
    void unregisterCaller(Object key);
}
