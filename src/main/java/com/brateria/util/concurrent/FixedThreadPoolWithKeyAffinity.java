package com.brateria.util.concurrent;

import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Fixed thread pool implementation of the {@code KeyAffinityExecutor}
 *
 */
public class FixedThreadPoolWithKeyAffinity implements KeyAffinityExecutor {
    private Random random;

    private Executor[] executors;
    private Map<Object, Executor> callersMap;


    /**
     *
     * @param nrThreads Number of threads in the pool.
     */
    public FixedThreadPoolWithKeyAffinity(int nrThreads){
        this.random = new Random();
        // Keys are held weakly, so a mapping may disappear once its key is no longer referenced
        // elsewhere.
        this.callersMap = new WeakHashMap<>();
        this.executors = new Executor[nrThreads];
        // nrThreads must be positive, or the first execute call fails in nextInt.
        for(int i=0;i<nrThreads;i++)
            executors[i] = Executors.newSingleThreadExecutor();
    }

    /**
     * Executes a task based on the key. Tasks with a given key are sent to the same
     * instance of the underlying threaded queue.
     * @param runnable Task to be executed.
     * @param key Lookup key, ensures queue affinity.
     */
    public void execute(Runnable runnable, Object key) {
        // Lookup, assignment and submission happen under one lock, so two first calls with the
        // same key can never be given different executors.
        synchronized (callersMap) {
            if(!callersMap.containsKey(key)) {
                Executor executor = pickRandomExecutor();
                callersMap.put(key, executor);
                executor.execute(runnable);
            } else {
                callersMap.get(key).execute(runnable);
            }
        }
    }

    /**
     * Removes the affinity mapping between a key and a sequential queue.
     * @param key The key use in the mapping.
     */
    public void unregisterCaller(Object key){
        synchronized (callersMap){
            if(callersMap.containsKey(key)){
                callersMap.remove(key);
            }
        }
    }

    /**
     * Strategy for assigning a key to the threaded queue.
     * @return The assigned endpoint to the calling entity
     */
    private Executor pickRandomExecutor(){
        // Random assignment means several keys may share one single-threaded executor and queue
        // behind each other.
        int idx = random.nextInt(executors.length);
        return executors[idx];
    }
}
