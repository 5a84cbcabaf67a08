/*
 * Abstract FIFO of serialized payloads with two backings: DiskPayloadQueue over a tape QueueFile
 * and MemoryPayloadQueue over a linked list. Callers add at the tail, walk from the head with
 * forEach, and afterwards call remove(n) for as many as they handled. forEach never removes
 * anything itself.
 */
package app.engagement;

import com.squareup.tape.QueueFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * Serialized payloads waiting for upload, oldest first.
 */
public abstract class PayloadQueue {

    public abstract int size();

    public abstract void add(byte[] data) throws IOException;

    /**
     * Removes n payloads from the head.
     */
    public abstract void remove(int n) throws IOException;

    /**
     * Hands each payload to the reader, in order, until it answers false.
     */
    public abstract void forEach(PayloadReader reader) throws IOException;

    public interface PayloadReader {
        /**
         * Answers true to be given the next payload and false to stop; length is the payload's
         * size in bytes.
         */
        boolean read(InputStream input, int length) throws IOException;
    }

    public static class DiskPayloadQueue extends PayloadQueue {

        public final QueueFile file;

        public DiskPayloadQueue(QueueFile file) {
            this.file = file;
        }

        @Override
        public int size() {
            return file.size();
        }

        @Override
        public void add(byte[] data) throws IOException {
            file.add(data);
        }

        @Override
        public void remove(int n) throws IOException {
            // Bounded by the queue's size, so removing more than it holds empties it without
            // error; e.g. remove(5) on 3 payloads removes 3.
            for (int i = 0; i < n && !file.isEmpty(); i++) {
                file.remove();
            }
        }

        @Override
        public void forEach(final PayloadReader reader) throws IOException {
            final boolean[] stopped = {false};
            file.forEach(new QueueFile.ElementReader() {
                @Override
                public void read(InputStream input, int length) throws IOException {
                    // Once the reader answers false, the || short-circuits, so the reader is never
                    // called again, while QueueFile still walks the remaining elements.
                    stopped[0] = stopped[0] || !reader.read(input, length);
                }
            });
        }

        @Override
        public String toString() {
            return "DiskPayloadQueue{size=" + size() + "}";
        }
    }

    public static class MemoryPayloadQueue extends PayloadQueue {

        public final LinkedList<byte[]> payloads = new LinkedList<>();

        @Override
        public int size() {
            return payloads.size();
        }

        @Override
        public void add(byte[] data) {
            payloads.add(data);
        }

        @Override
        public void remove(int n) {
            for (int i = 0; i < n && !payloads.isEmpty(); i++) {
                payloads.removeFirst();
            }
        }

        @Override
        public void forEach(PayloadReader reader) throws IOException {
            for (byte[] data : payloads) {
                // Each payload gets its own stream over the stored array, with no copy made.
                if (!reader.read(new ByteArrayInputStream(data), data.length)) {
                    return;
                }
            }
        }

        @Override
        public String toString() {
            return "MemoryPayloadQueue{size=" + size() + "}";
        }
    }
}
