package com.alipay.zoloz.smile2pay.camera;

import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.os.SharedMemory;
import android.system.ErrnoException;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * Shared memory as MemoryFile, made here or received from the host as a descriptor.
 * MemoryFile wraps a SharedMemory and its mapping; it has no public way to be built over an
 * existing descriptor or to hand out its own, so those two steps go through reflection.
 */
public final class MemoryFileHelper {

    private MemoryFileHelper() {
    }

    public static MemoryFile createMemoryFile(String name, int length) throws IOException {
        return new MemoryFile(name, length);
    }

    /**
     * Maps the first length bytes of the shared memory behind pfd with the given protection
     * (OsConstants.PROT_*). The returned MemoryFile shares pfd's descriptor: close one of the two,
     * not both. pfd is not detached (SharedMemory.fromFileDescriptor): detachFd hands the
     * descriptor over through libcore's IoUtils.acquireRawFd, which calls
     * FileDescriptor.getOwnerId$, a method of Android's FileDescriptor only; a JVM's (Robolectric)
     * has none.
     */
    public static MemoryFile openMemoryFile(ParcelFileDescriptor pfd, int length, int prot) throws IOException {
        // A one-byte MemoryFile is made and closed, then given the host's region in place of its
        // own.
        MemoryFile memoryFile = new MemoryFile("MemoryFileHelper", 1);
        memoryFile.close();
        try {
            // SharedMemory's own constructor, which fromFileDescriptor calls after detachFd.
            Constructor<SharedMemory> shared = SharedMemory.class.getDeclaredConstructor(FileDescriptor.class);
            shared.setAccessible(true);
            SharedMemory sharedMemory = shared.newInstance(pfd.getFileDescriptor());
            ByteBuffer mapping = sharedMemory.map(prot, 0, length);
            setField(memoryFile, "mSharedMemory", sharedMemory);
            setField(memoryFile, "mMapping", mapping);
        } catch (ErrnoException | ReflectiveOperationException e) {
            throw new IOException(e);
        }
        return memoryFile;
    }

    /**
     * A duplicate of the MemoryFile's descriptor, to send to the host; closing it leaves the
     * MemoryFile open.
     */
    public static ParcelFileDescriptor getParcelFileDescriptor(MemoryFile memoryFile) throws IOException {
        try {
            FileDescriptor fd = (FileDescriptor) MemoryFile.class.getMethod("getFileDescriptor").invoke(memoryFile);
            return ParcelFileDescriptor.dup(fd);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private static void setField(MemoryFile memoryFile, String name, Object value) throws ReflectiveOperationException {
        Field field = MemoryFile.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(memoryFile, value);
    }
}
