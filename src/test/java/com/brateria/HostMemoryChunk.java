package com.brateria;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The image pipeline's native memory, which a device has as a native library: chunks kept on the Java heap. An
 * address is the chunk's number in the upper 32 bits and the offset in the lower ones.
 */
@Implements(className = "com.facebook.imagepipeline.memory.NativeMemoryChunk", isInAndroidSdk = false)
public class HostMemoryChunk {
    private static final Map<Long, byte[]> chunks = new ConcurrentHashMap<>();
    private static final AtomicLong next = new AtomicLong();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long nativeAllocate(int size) {
        long chunk = next.incrementAndGet();
        chunks.put(chunk, new byte[size]);
        return chunk << 32;
    }

    @Implementation
    protected static void nativeFree(long address) {
        chunks.remove(address >>> 32);
    }

    @Implementation
    protected static void nativeCopyToByteArray(long address, byte[] array, int offset, int count) {
        System.arraycopy(chunks.get(address >>> 32), (int) address, array, offset, count);
    }

    @Implementation
    protected static void nativeCopyFromByteArray(long address, byte[] array, int offset, int count) {
        System.arraycopy(array, offset, chunks.get(address >>> 32), (int) address, count);
    }

    @Implementation
    protected static void nativeMemcpy(long to, long from, int count) {
        System.arraycopy(chunks.get(from >>> 32), (int) from, chunks.get(to >>> 32), (int) to, count);
    }

    @Implementation
    protected static byte nativeReadByte(long address) {
        return chunks.get(address >>> 32)[(int) address];
    }
}
