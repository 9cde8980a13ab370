/*
 * Wraps a Netty ByteBuf so that each retain, release, read, write, copy, duplicate, clear,
 * discard, skip, touch and memory-address call is logged as a touch. A touch holds the operation
 * type, the wrapped buffer's reference count before the call and a compact copy of the current
 * stack. The wrapper keeps its own reference count, which moves by the same amount as the wrapped
 * count during this wrapper's retain and release calls. If the wrapper is finalized while that
 * count is still positive, its touch history goes into a small static queue. A daemon thread
 * drains the queue and logs each history at debug level, cutting every stack trace at the frames
 * it shares with the previous touch.
 */
package com.torlelin.cloudagent.api.netty4;

import com.torlelin.image.agent.InternalException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.EmptyByteBuf;
import io.netty.util.ByteProcessor;
import io.netty.util.IllegalReferenceCountException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards every ByteBuf call to origByteBuf. A fluent result that is the wrapped buffer itself
 * becomes this wrapper again, so callers keep the tracked object through chained calls.
 */
class DhmByteBuf extends ByteBuf {

    /**
     * One logged operation on the wrapper: its kind, an optional hint, the wrapped buffer's
     * reference count just before the operation, and the call stack stored as short indices into a
     * shared frame table.
     */
    private static class DhmByteBufTouch {

        /**
         * Count of innermost frames from Thread.getStackTrace that a touch drops. These frames
         * start with getStackTrace itself and the capturing helper, so the stored stack begins
         * nearer the code that used the buffer.
         */
        private static final int N_OMITTED_FRAMES = 5;

        /**
         * Kinds of operations that are logged. CREATION is logged once in the DhmByteBuf
         * constructor. RETAIN and RELEASE are the only kinds that change the wrapper's own
         * reference count.
         */
        private enum DhmByteBufTouchType {
            CREATION,
            RETAIN,
            RELEASE,
            CLEAR,
            DISCARD,
            READ,
            SKIP,
            WRITE,
            COPY,
            DUPLICATE,
            MEMORY_ADDRESS,
            TOUCH;
        }

        /**
         * A single static table shared by every touch of every buffer. A frame seen many times is
         * stored once, and each touch keeps only a short array of indices.
         */
        private static final StackTraceElementMapper stackTraceElementMapper = new StackTraceElementMapper();

        /**
         * Frame indices in the order Thread.getStackTrace gives them: innermost frame first,
         * outermost last.
         */
        private final short[] stack;

        private final DhmByteBufTouchType type;

        /**
         * Extra data for the touch. CREATION gets the starting reference count, RETAIN and RELEASE
         * get the increment or decrement when one is passed, and TOUCH gets the caller's hint.
         * toString does not print it.
         */
        private final Object hint;

        /**
         * Integer.MIN_VALUE until addTouch stores the real reference count. A touch that never
         * reaches addTouch still shows that marker.
         */
        private int origRefCnt;

        /**
         * The stack is taken in the constructor, so it is the stack of the wrapper method that
         * builds the touch, not of addTouch.
         */
        private DhmByteBufTouch(DhmByteBufTouchType type) {
            this.origRefCnt = Integer.MIN_VALUE;
            this.type = type;
            this.hint = null;
            this.stack = reductStackTraceElementArray();
        }

        private DhmByteBufTouch(DhmByteBufTouchType type, Object hint) {
            this.origRefCnt = Integer.MIN_VALUE;
            this.type = type;
            this.hint = hint;
            this.stack = reductStackTraceElementArray();
        }

        private void setOrigRefCnt(int origRefCnt) {
            this.origRefCnt = origRefCnt;
        }

        /**
         * Copies the stack without its first N_OMITTED_FRAMES entries, then turns each remaining
         * frame into a table index. The stack must be at least N_OMITTED_FRAMES deep, or the array
         * size below is negative.
         */
        private static short[] reductStackTraceElementArray() {
            StackTraceElement[] curStack = Thread.currentThread().getStackTrace();
            StackTraceElement[] reducted = new StackTraceElement[curStack.length - N_OMITTED_FRAMES];
            System.arraycopy(curStack, N_OMITTED_FRAMES, reducted, 0, reducted.length);
            return stackTraceElementMapper.acceptStackTraceElementArray(reducted);
        }

        @Override
        public String toString() {
            // Gives, for example, "RELEASE (origRefCnt=2)" for a release made while the wrapped
            // count was 2.
            return type.name() + " (origRefCnt=" + origRefCnt + ')';
        }

        /**
         * Writes the touch header and then its frames, innermost first, one per tab-indented line.
         * It stops with a dotted line at the first frame equal to upToFrame. When upToFrame is
         * null no frame matches, so the whole stack is printed.
         */
        void describe(StringBuilder sb, StackTraceElement upToFrame) {
            sb.append(toString()).append("; stacktrace:");
            for (StackTraceElement frame : stackTraceElementMapper.getStackTraceElementArray(stack)) {
                sb.append("\n\t");
                // Frames from here outward are the ones shared with the previous touch, so a
                // dotted marker stands in for them.
                if (frame.equals(upToFrame)) {
                    sb.append("..................");
                    break;
                }
                sb.append(frame.getClassName())
                        .append('.')
                        .append(frame.getMethodName())
                        .append('(')
                        .append(frame.getFileName())
                        .append(':')
                        .append(frame.getLineNumber())
                        .append(')')
                ;
            }
        }

        /**
         * The method itself is symmetrical and returns the same stack frame if invoked
         * reversely. In order to comply with the symmetry of the method, it is
         * necessary to ensure, that 'this.' and 't.' really refer to the different stack
         * traces and do not refer to the same stack trace in two different time moments.
         * <p>The method is not applicable for getting a stack frame, which the object
         * was created at. In spite of the implementation details, use the class member
         * 'stack' value instead of this method.</p>
         * @param t the stack trace to be investigated for the closest common frame of
         * the two stack traces
         * @return the closest common stack frame of 'this.' and 't.' stack traces.
         */
        StackTraceElement findClosestCommonStackFrame(DhmByteBufTouch t) {
            // Reverses this touch's stack so the outermost frame comes first, trims it to the
            // prefix shared with t, and returns the last frame that remains.
            List<Short> common = initializeCommonStackFrame();
            refineCommonStackFrame(common, t);
            return extractClosestStackTraceFrame(common);
        }

        /**
         * Keeps one fewer frame than the two stacks share from the outermost end. Example: this
         * stack reversed is [main, run, handle, read] and t's stack reversed is [main, run,
         * handle, write]. Three frames match, commonLen drops to 2, and common becomes [main,
         * run], so run is the closest frame returned.
         */
        private static void refineCommonStackFrame(List<Short> common, DhmByteBufTouch t) {
            int commonLen = 0;
            int limit = Math.min(common.size(), t.stack.length);
            // t.stack is read from its end, so both stacks are compared outermost-first, the same
            // order in which common was built. The loop body is empty and only counts the matching
            // prefix.
            for (; commonLen < limit &&
                    common.get(commonLen).equals(t.stack[t.stack.length - 1 - commonLen]); commonLen++);
            // Trimming the deepest shared frame means describe still prints it (handle in the
            // example above) before the dotted marker. If only one frame matches, or none, the
            // list ends up empty and the caller gets null.
            if (commonLen > 0) {
                --commonLen;
            }

            // Remove the uncommon frames
            for (int j = common.size() - 1; commonLen <= j; j--) {
                common.remove(j);
            }
        }

        /**
         * Builds a new list so that trimming never changes this touch's stored stack array.
         */
        private List<Short> initializeCommonStackFrame() {
            List<Short> common;
            DhmByteBufTouch t = this;

            common = new ArrayList<>(t.stack.length);

            // The most nested frame goes first in the stack trace
            for (int i = t.stack.length - 1; i >= 0; i--) {
                common.add(t.stack[i]);
            }
            return common;
        }

        /**
         * Returns null for a null or empty list, that is, when the two stacks share fewer than two
         * outer frames. describe then prints the full stack.
         */
        private static StackTraceElement extractClosestStackTraceFrame(List<Short> common) {
            return common != null && !common.isEmpty() ?
                    stackTraceElementMapper.getStackTraceElement(common.get(common.size() - 1)) :
                    null;
        }

        /**
         * Interns StackTraceElement values as short ids. The map looks up the id of a frame, and
         * the list gives the frame back from an id. An id is the frame's position in the list, so
         * ids are dense and start at 0.
         */
        private static class StackTraceElementMapper {

            /**
             * ConcurrentHashMap.computeIfAbsent runs the mapping function at most once per key, so
             * every distinct frame gets exactly one id, even when threads race.
             */
            private final Map<StackTraceElement, Short> map = new ConcurrentHashMap<>();
            /**
             * Guarded by elementsLock. Writers append under the write lock in
             * addStackTraceElement, and readers index it under the read lock.
             */
            private final ArrayList<StackTraceElement> elements = new ArrayList<>();

            private final ReadWriteLock elementsLock = new ReentrantReadWriteLock();

            short[] acceptStackTraceElementArray(StackTraceElement[] a) {
                short[] result = new short[a.length];
                int i = 0;
                for (StackTraceElement elem : a) {
                    // On a new frame this calls addStackTraceElement, which appends the frame and
                    // returns its position. Later calls with an equal frame reuse that stored
                    // position.
                    short idx = map.computeIfAbsent(elem, this::addStackTraceElement);
                    result[i++] = idx;
                }
                return result;
            }

            /**
             * Maps stored ids back to frames for the whole array under a single read-lock hold, so
             * output is never built from a list while another thread is appending to it.
             */
            StackTraceElement[] getStackTraceElementArray(short[] a) {
                StackTraceElement[] result = new StackTraceElement[a.length];
                int i = 0;
                elementsLock.readLock().lock();
                try {
                    // Each short widens to a non-negative int here, because addStackTraceElement
                    // only hands out ids from 0 to Short.MAX_VALUE.
                    for (int idx : a) {
                        result[i++] = elements.get(idx);
                    }
                } finally {
                    elementsLock.readLock().unlock();
                }
                return result;
            }

            /**
             * Looks up a single frame by id under the read lock. extractClosestStackTraceFrame
             * uses it to resolve the closest common frame.
             */
            StackTraceElement getStackTraceElement(int idx) {
                elementsLock.readLock().lock();
                try {
                    return elements.get(idx);
                } finally {
                    elementsLock.readLock().unlock();
                }
            }

            /**
             * Reads the position and appends under the write lock, so two new frames can never
             * receive the same position.
             */
            private short addStackTraceElement(StackTraceElement elem) {
                int idx;
                elementsLock.writeLock().lock();
                try {
                    idx = elements.size();
                    elements.add(elem);
                } finally {
                    elementsLock.writeLock().unlock();
                }
                // Positions 0 through 32767 fit in a short. Registering the 32769th distinct frame
                // throws InternalException, so the touch that triggered it is not built.
                if (idx <= Short.MAX_VALUE) {
                    return (short) idx;
                } else {
                    throw new InternalException(null,
                            "Too many possible StackTraceElement's are registered in class StackTraceElementMapper",
                            "INTERNAL_ERROR");
                }
            }

        }

    }

    private static final Logger _log = LoggerFactory.getLogger(DhmByteBuf.class);

    /**
     * Ten seconds. The worker thread sleeps this long when it has nothing to do, and delayed tasks
     * become due this long after they are queued.
     */
    private static final long DELAY_MS = 10000;
    /**
     * Pairs of due time in epoch milliseconds and the task to run. The worker thread takes them
     * from the head of the list in insertion order.
     */
    private static final List<Pair<Long, Runnable>> delayedTasks = Collections.synchronizedList(new LinkedList<>());

    /**
     * Started during class initialization, so the worker thread runs once DhmByteBuf is first
     * loaded, before any buffer is wrapped.
     */
    private static final Thread delayedOperations = startDelayedOperations();

    /**
     * Release-error messages are logged on this pool. The synchronized release methods hand the
     * logging off rather than running it themselves.
     */
    private static final Executor tooManyReleasesExec = Executors.newCachedThreadPool();

    /**
     * Upper bound on touch histories waiting for the worker thread. finalize drops a history once
     * this many are already waiting.
     */
    private static int PROBLEMATIC_TOUCHES_CAPACITY = 10;

    /**
     * Touch histories of wrappers that were finalized with a positive custom count. Both finalize
     * and the worker thread lock on this list object when they use it.
     */
    private static final List<List<DhmByteBufTouch>> problematicTouches = new ArrayList<>(PROBLEMATIC_TOUCHES_CAPACITY);

    /**
     * The wrapped buffer. Every data, index and reference-count call is passed to it.
     */
    private final ByteBuf origByteBuf;

    /**
     * Returned from alloc() and used by wrap to turn derived buffers into tracked ones.
     */
    private final DhmByteBufAllocator customByteBufAllocator;

    /**
     * Every touch of this wrapper in call order, starting with CREATION. Entries are only ever
     * appended. finalize hands this same list to the report queue.
     */
    private final List<DhmByteBufTouch> touches = Collections.synchronizedList(new ArrayList<>(DhmByteBufTouch.N_OMITTED_FRAMES));

    /**
     * The wrapped buffer's reference count when this wrapper was made. If it is zero or less, no
     * release error is logged.
     */
    private final int initialOrigRefCnt;

    /**
     * Set for Netty's EmptyByteBuf. Its reference count stays at 1 through releases, so a positive
     * custom count on it would be reported at finalize without meaning anything.
     */
    private final boolean ignoreCustomRefCount;

    /**
     * Starts equal to the wrapped count. Each retain or release made through this wrapper moves it
     * by the same amount that the wrapped count moved during that call.
     */
    private int customRefCount;

    DhmByteBuf(ByteBuf origBuf, DhmByteBufAllocator customByteBufAllocator) {
        this.origByteBuf = origBuf;
        this.customByteBufAllocator = customByteBufAllocator;
        // Both counters start from one reading of refCnt(), so they agree at creation.
        this.initialOrigRefCnt = this.customRefCount = origBuf.refCnt();
        this.ignoreCustomRefCount = origBuf instanceof EmptyByteBuf;
        // The CREATION touch carries the starting count, boxed, as its hint.
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.CREATION, customRefCount));
    }

    @Override
    public int capacity() {
        return origByteBuf.capacity();
    }

    @Override
    public ByteBuf capacity(int newCapacity) {
        // subst is used because Netty's capacity(int) returns the same buffer. The result then
        // becomes this wrapper and the caller keeps tracking.
        return subst(origByteBuf.capacity(newCapacity));
    }

    @Override
    public int maxCapacity() {
        return origByteBuf.maxCapacity();
    }

    @Override
    public ByteBufAllocator alloc() {
        // Hands out the custom allocator rather than the wrapped buffer's own, so allocations made
        // through alloc() go through it.
        return customByteBufAllocator;
    }

    @Override
    public ByteOrder order() {
        return origByteBuf.order();
    }

    @Override
    public ByteBuf order(ByteOrder endianness) {
        return subst(origByteBuf.order(endianness));
    }

    @Override
    public ByteBuf unwrap() {
        // The wrapped buffer's unwrap result is returned as is, unless it is the wrapped buffer
        // itself.
        return subst(origByteBuf.unwrap());
    }

    @Override
    public boolean isDirect() {
        return origByteBuf.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return origByteBuf.isReadOnly();
    }

    @Override
    public ByteBuf asReadOnly() {
        return subst(origByteBuf.asReadOnly());
    }

    @Override
    public int readerIndex() {
        return origByteBuf.readerIndex();
    }

    @Override
    public ByteBuf readerIndex(int readerIndex) {
        return subst(origByteBuf.readerIndex(readerIndex));
    }

    @Override
    public int writerIndex() {
        return origByteBuf.writerIndex();
    }

    @Override
    public ByteBuf writerIndex(int writerIndex) {
        return subst(origByteBuf.writerIndex(writerIndex));
    }

    @Override
    public ByteBuf setIndex(int readerIndex, int writerIndex) {
        return subst(origByteBuf.setIndex(readerIndex, writerIndex));
    }

    @Override
    public int readableBytes() {
        return origByteBuf.readableBytes();
    }

    @Override
    public int writableBytes() {
        return origByteBuf.writableBytes();
    }

    @Override
    public int maxWritableBytes() {
        return origByteBuf.maxWritableBytes();
    }

    @Override
    public boolean isReadable() {
        return origByteBuf.isReadable();
    }

    @Override
    public boolean isReadable(int size) {
        return origByteBuf.isReadable(size);
    }

    @Override
    public boolean isWritable() {
        return origByteBuf.isWritable();
    }

    @Override
    public boolean isWritable(int size) {
        return origByteBuf.isWritable(size);
    }

    @Override
    public ByteBuf clear() {
        // The touch is logged before the call is forwarded, so its stored reference count is the
        // value just before the operation. This holds for every logged method.
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.CLEAR));
        return subst(origByteBuf.clear());
    }

    @Override
    public ByteBuf markReaderIndex() {
        return subst(origByteBuf.markReaderIndex());
    }

    @Override
    public ByteBuf resetReaderIndex() {
        return subst(origByteBuf.resetReaderIndex());
    }

    @Override
    public ByteBuf markWriterIndex() {
        return subst(origByteBuf.markWriterIndex());
    }

    @Override
    public ByteBuf resetWriterIndex() {
        return subst(origByteBuf.resetWriterIndex());
    }

    @Override
    public ByteBuf discardReadBytes() {
        // discardReadBytes and discardSomeReadBytes both log the same DISCARD kind.
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.DISCARD));
        return subst(origByteBuf.discardReadBytes());
    }

    @Override
    public ByteBuf discardSomeReadBytes() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.DISCARD));
        return subst(origByteBuf.discardSomeReadBytes());
    }

    @Override
    public ByteBuf ensureWritable(int minWritableBytes) {
        return subst(origByteBuf.ensureWritable(minWritableBytes));
    }

    @Override
    public int ensureWritable(int minWritableBytes, boolean force) {
        // The int status code is passed straight through, since there is no buffer to map back to
        // the wrapper.
        return origByteBuf.ensureWritable(minWritableBytes, force);
    }

    @Override
    public boolean getBoolean(int index) {
        // Absolute get methods leave the reader index unchanged and log no touch. Only relative
        // read methods are logged.
        return origByteBuf.getBoolean(index);
    }

    @Override
    public byte getByte(int index) {
        return origByteBuf.getByte(index);
    }

    @Override
    public short getUnsignedByte(int index) {
        return origByteBuf.getUnsignedByte(index);
    }

    @Override
    public short getShort(int index) {
        return origByteBuf.getShort(index);
    }

    @Override
    public short getShortLE(int index) {
        return origByteBuf.getShortLE(index);
    }

    @Override
    public int getUnsignedShort(int index) {
        return origByteBuf.getUnsignedShort(index);
    }

    @Override
    public int getUnsignedShortLE(int index) {
        return origByteBuf.getUnsignedShortLE(index);
    }

    @Override
    public int getMedium(int index) {
        return origByteBuf.getMedium(index);
    }

    @Override
    public int getMediumLE(int index) {
        return origByteBuf.getMediumLE(index);
    }

    @Override
    public int getUnsignedMedium(int index) {
        return origByteBuf.getUnsignedMedium(index);
    }

    @Override
    public int getUnsignedMediumLE(int index) {
        return origByteBuf.getUnsignedMediumLE(index);
    }

    @Override
    public int getInt(int index) {
        return origByteBuf.getInt(index);
    }

    @Override
    public int getIntLE(int index) {
        return origByteBuf.getIntLE(index);
    }

    @Override
    public long getUnsignedInt(int index) {
        return origByteBuf.getUnsignedInt(index);
    }

    @Override
    public long getUnsignedIntLE(int index) {
        return origByteBuf.getUnsignedIntLE(index);
    }

    @Override
    public long getLong(int index) {
        return origByteBuf.getLong(index);
    }

    @Override
    public long getLongLE(int index) {
        return origByteBuf.getLongLE(index);
    }

    @Override
    public char getChar(int index) {
        return origByteBuf.getChar(index);
    }

    @Override
    public float getFloat(int index) {
        return origByteBuf.getFloat(index);
    }

    @Override
    public double getDouble(int index) {
        return origByteBuf.getDouble(index);
    }

    @Override
    public ByteBuf getBytes(int index, ByteBuf dst) {
        // The wrapped getBytes returns the wrapped buffer itself, so wrap maps the result back to
        // this wrapper.
        return wrap(origByteBuf.getBytes(index, dst));
    }

    @Override
    public ByteBuf getBytes(int index, ByteBuf dst, int length) {
        return wrap(origByteBuf.getBytes(index, dst, length));
    }

    @Override
    public ByteBuf getBytes(int index, ByteBuf dst, int dstIndex, int length) {
        return wrap(origByteBuf.getBytes(index, dst, dstIndex, length));
    }

    @Override
    public ByteBuf getBytes(int index, byte[] dst) {
        return wrap(origByteBuf.getBytes(index, dst));
    }

    @Override
    public ByteBuf getBytes(int index, byte[] dst, int dstIndex, int length) {
        return wrap(origByteBuf.getBytes(index, dst, dstIndex, length));
    }

    @Override
    public ByteBuf getBytes(int index, ByteBuffer dst) {
        return wrap(origByteBuf.getBytes(index, dst));
    }

    @Override
    public ByteBuf getBytes(int index, OutputStream out, int length) throws IOException {
        return wrap(origByteBuf.getBytes(index, out, length));
    }

    @Override
    public int getBytes(int index, GatheringByteChannel out, int length) throws IOException {
        // Methods that return a byte count pass it through unchanged.
        return origByteBuf.getBytes(index, out, length);
    }

    @Override
    public int getBytes(int index, FileChannel out, long position, int length) throws IOException {
        return origByteBuf.getBytes(index, out, position, length);
    }

    @Override
    public CharSequence getCharSequence(int index, int length, Charset charset) {
        return origByteBuf.getCharSequence(index, length, charset);
    }

    @Override
    public ByteBuf setBoolean(int index, boolean value) {
        // Absolute set methods log no touch. subst only swaps the returned wrapped buffer for this
        // wrapper.
        return subst(origByteBuf.setBoolean(index, value));
    }

    @Override
    public ByteBuf setByte(int index, int value) {
        return subst(origByteBuf.setByte(index, value));
    }

    @Override
    public ByteBuf setShort(int index, int value) {
        return subst(origByteBuf.setShort(index, value));
    }

    @Override
    public ByteBuf setShortLE(int index, int value) {
        return subst(origByteBuf.setShortLE(index, value));
    }

    @Override
    public ByteBuf setMedium(int index, int value) {
        return subst(origByteBuf.setMedium(index, value));
    }

    @Override
    public ByteBuf setMediumLE(int index, int value) {
        return subst(origByteBuf.setMediumLE(index, value));
    }

    @Override
    public ByteBuf setInt(int index, int value) {
        return subst(origByteBuf.setInt(index, value));
    }

    @Override
    public ByteBuf setIntLE(int index, int value) {
        return subst(origByteBuf.setIntLE(index, value));
    }

    @Override
    public ByteBuf setLong(int index, long value) {
        return subst(origByteBuf.setLong(index, value));
    }

    @Override
    public ByteBuf setLongLE(int index, long value) {
        return subst(origByteBuf.setLongLE(index, value));
    }

    @Override
    public ByteBuf setChar(int index, int value) {
        return subst(origByteBuf.setChar(index, value));
    }

    @Override
    public ByteBuf setFloat(int index, float value) {
        return subst(origByteBuf.setFloat(index, value));
    }

    @Override
    public ByteBuf setDouble(int index, double value) {
        return subst(origByteBuf.setDouble(index, value));
    }

    @Override
    public ByteBuf setBytes(int index, ByteBuf src) {
        return subst(origByteBuf.setBytes(index, src));
    }

    @Override
    public ByteBuf setBytes(int index, ByteBuf src, int length) {
        return subst(origByteBuf.setBytes(index, src, length));
    }

    @Override
    public ByteBuf setBytes(int index, ByteBuf src, int srcIndex, int length) {
        return subst(origByteBuf.setBytes(index, src, srcIndex, length));
    }

    @Override
    public ByteBuf setBytes(int index, byte[] src) {
        return subst(origByteBuf.setBytes(index, src));
    }

    @Override
    public ByteBuf setBytes(int index, byte[] src, int srcIndex, int length) {
        return subst(origByteBuf.setBytes(index, src, srcIndex, length));
    }

    @Override
    public ByteBuf setBytes(int index, ByteBuffer src) {
        return subst(origByteBuf.setBytes(index, src));
    }

    @Override
    public int setBytes(int index, InputStream in, int length) throws IOException {
        return origByteBuf.setBytes(index, in, length);
    }

    @Override
    public int setBytes(int index, ScatteringByteChannel in, int length) throws IOException {
        return origByteBuf.setBytes(index, in, length);
    }

    @Override
    public int setBytes(int index, FileChannel in, long position, int length) throws IOException {
        return origByteBuf.setBytes(index, in, position, length);
    }

    @Override
    public ByteBuf setZero(int index, int length) {
        return subst(origByteBuf.setZero(index, length));
    }

    @Override
    public int setCharSequence(int index, CharSequence sequence, Charset charset) {
        return origByteBuf.setCharSequence(index, sequence, charset);
    }

    @Override
    public boolean readBoolean() {
        // Every relative read logs a READ touch, whatever the type or length being read.
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readBoolean();
    }

    @Override
    public byte readByte() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readByte();
    }

    @Override
    public short readUnsignedByte() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readUnsignedByte();
    }

    @Override
    public short readShort() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readShort();
    }

    @Override
    public short readShortLE() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readShortLE();
    }

    @Override
    public int readUnsignedShort() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readUnsignedShort();
    }

    @Override
    public int readUnsignedShortLE() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readUnsignedShortLE();
    }

    @Override
    public int readMedium() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readMedium();
    }

    @Override
    public int readMediumLE() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readMediumLE();
    }

    @Override
    public int readUnsignedMedium() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readUnsignedMediumLE();
    }

    @Override
    public int readInt() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readInt();
    }

    @Override
    public int readIntLE() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readIntLE();
    }

    @Override
    public long readUnsignedInt() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readUnsignedIntLE();
    }

    @Override
    public long readLong() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readLong();
    }

    @Override
    public long readLongLE() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readLongLE();
    }

    @Override
    public char readChar() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readChar();
    }

    @Override
    public float readFloat() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readFloat();
    }

    @Override
    public double readDouble() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readDouble();
    }

    @Override
    public ByteBuf readBytes(int length) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        // readBytes(int) returns a new buffer holding the bytes. wrap gives the caller a tracked
        // wrapper around it, with its own touch history.
        return wrap(origByteBuf.readBytes(length));
    }

    @Override
    public ByteBuf readSlice(int length) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        // The slice shares memory with the wrapped buffer. It is wrapped as well, so use of the
        // slice is logged in its own history.
        return wrap(origByteBuf.readSlice(length));
    }

    @Override
    public ByteBuf readRetainedSlice(int length) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        // Netty's retained slice raises the shared reference count. The wrapper made by wrap reads
        // that count as its starting value, while this wrapper's custom count does not change.
        return wrap(origByteBuf.readRetainedSlice(length));
    }

    @Override
    public ByteBuf readBytes(ByteBuf dst) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        // Both buffers of the transfer are shown here. wrap only swaps the returned wrapped buffer
        // for this wrapper, and dst comes back unchanged.
        return wrap(origByteBuf.readBytes(dst));
    }

    @Override
    public ByteBuf readBytes(ByteBuf dst, int length) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return wrap(origByteBuf.readBytes(dst, length));
    }

    @Override
    public ByteBuf readBytes(ByteBuf dst, int dstIndex, int length) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return wrap(origByteBuf.readBytes(dst, dstIndex, length));
    }

    @Override
    public ByteBuf readBytes(byte[] dst) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return wrap(origByteBuf.readBytes(dst));
    }

    @Override
    public ByteBuf readBytes(byte[] dst, int dstIndex, int length) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return wrap(origByteBuf.readBytes(dst, dstIndex, length));
    }

    @Override
    public ByteBuf readBytes(ByteBuffer dst) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return wrap(origByteBuf.readBytes(dst));
    }

    @Override
    public ByteBuf readBytes(OutputStream out, int length) throws IOException {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return wrap(origByteBuf.readBytes(out, length));
    }

    @Override
    public int readBytes(GatheringByteChannel out, int length) throws IOException {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readBytes(out, length);
    }

    @Override
    public CharSequence readCharSequence(int length, Charset charset) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readCharSequence(length, charset);
    }

    @Override
    public int readBytes(FileChannel out, long position, int length) throws IOException {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.READ));
        return origByteBuf.readBytes(out, position, length);
    }

    @Override
    public ByteBuf skipBytes(int length) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.SKIP));
        // skipBytes moves the reader index without reading, so it is logged as SKIP rather than
        // READ.
        return wrap(origByteBuf.skipBytes(length));
    }

    @Override
    public ByteBuf writeBoolean(boolean value) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        // Every relative write logs a WRITE touch. The returned wrapped buffer is mapped back to
        // this wrapper.
        return subst(origByteBuf.writeBoolean(value));
    }

    @Override
    public ByteBuf writeByte(int value) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeByte(value));
    }

    @Override
    public ByteBuf writeShort(int value) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeShort(value));
    }

    @Override
    public ByteBuf writeShortLE(int value) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeShortLE(value));
    }

    @Override
    public ByteBuf writeMedium(int value) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeMedium(value));
    }

    @Override
    public ByteBuf writeMediumLE(int value) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeMediumLE(value));
    }

    @Override
    public ByteBuf writeInt(int value) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeInt(value));
    }

    @Override
    public ByteBuf writeIntLE(int value) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeIntLE(value));
    }

    @Override
    public ByteBuf writeLong(long value) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeLong(value));
    }

    @Override
    public ByteBuf writeLongLE(long value) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeLongLE(value));
    }

    @Override
    public ByteBuf writeChar(int value) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeChar(value));
    }

    @Override
    public ByteBuf writeFloat(float value) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeFloat(value));
    }

    @Override
    public ByteBuf writeDouble(double value) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeDouble(value));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf src) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeBytes(src));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf src, int length) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeBytes(src, length));
    }

    @Override
    public ByteBuf writeBytes(ByteBuf src, int srcIndex, int length) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeBytes(src, srcIndex, length));
    }

    @Override
    public ByteBuf writeBytes(byte[] src) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeBytes(src));
    }

    @Override
    public ByteBuf writeBytes(byte[] src, int srcIndex, int length) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeBytes(src, srcIndex, length));
    }

    @Override
    public ByteBuf writeBytes(ByteBuffer src) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeBytes(src));
    }

    @Override
    public int writeBytes(InputStream in, int length) throws IOException {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        // A write from a stream or channel still logs a touch before forwarding, even though the
        // byte count is returned as is.
        return origByteBuf.writeBytes(in, length);
    }

    @Override
    public int writeBytes(ScatteringByteChannel in, int length) throws IOException {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return origByteBuf.writeBytes(in, length);
    }

    @Override
    public int writeBytes(FileChannel in, long position, int length) throws IOException {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return origByteBuf.writeBytes(in, position, length);
    }

    @Override
    public ByteBuf writeZero(int length) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return subst(origByteBuf.writeZero(length));
    }

    @Override
    public int writeCharSequence(CharSequence sequence, Charset charset) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.WRITE));
        return origByteBuf.writeCharSequence(sequence, charset);
    }

    @Override
    public int indexOf(int fromIndex, int toIndex, byte value) {
        // Search and iteration calls are neither logged nor mapped, because they return positions
        // or counts.
        return origByteBuf.indexOf(fromIndex, toIndex, value);
    }

    @Override
    public int bytesBefore(byte value) {
        return origByteBuf.bytesBefore(value);
    }

    @Override
    public int bytesBefore(int length, byte value) {
        return origByteBuf.bytesBefore(length, value);
    }

    @Override
    public int bytesBefore(int index, int length, byte value) {
        return origByteBuf.bytesBefore(index, length, value);
    }

    @Override
    public int forEachByte(ByteProcessor processor) {
        return origByteBuf.forEachByte(processor);
    }

    @Override
    public int forEachByte(int index, int length, ByteProcessor processor) {
        return origByteBuf.forEachByte(index, length, processor);
    }

    @Override
    public int forEachByteDesc(ByteProcessor processor) {
        return origByteBuf.forEachByteDesc(processor);
    }

    @Override
    public int forEachByteDesc(int index, int length, ByteProcessor processor) {
        return origByteBuf.forEachByteDesc(index, length, processor);
    }

    @Override
    public ByteBuf copy() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.COPY));
        // The identity hash is taken outside the lambda, so the message supplier only captures an
        // int.
        int id = System.identityHashCode(origByteBuf);
        log(() -> "Called copy() of object# " + id);
        ByteBuf origCopy = origByteBuf.copy();
        // A copy is expected to be a separate buffer. If it is the same object, a debug line is
        // logged and wrap returns this wrapper instead of a new one.
        if (origCopy == origByteBuf) {
            _log.debug("origByteBuf.copy() yielded the same object");
        }
        return wrap(origCopy);
    }

    @Override
    public ByteBuf copy(int index, int length) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.COPY));
        int id = System.identityHashCode(origByteBuf);
        log(() -> "Called copy() of object# " + id);
        return wrap(origByteBuf.copy(index, length));
    }

    @Override
    public ByteBuf slice() {
        // Slices are wrapped but, unlike duplicates, log no touch on this wrapper.
        return wrap(origByteBuf.slice());
    }

    @Override
    public ByteBuf retainedSlice() {
        return wrap(origByteBuf.retainedSlice());
    }

    @Override
    public ByteBuf slice(int index, int length) {
        return wrap(origByteBuf.slice(index, length));
    }

    @Override
    public ByteBuf retainedSlice(int index, int length) {
        return wrap(origByteBuf.retainedSlice(index, length));
    }

    @Override
    public ByteBuf duplicate() {
        // Duplicate and retained duplicate both log the DUPLICATE kind. The resulting buffer is
        // wrapped for its own tracking.
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.DUPLICATE));
        log(() -> "Called duplicate() of object# " + System.identityHashCode(origByteBuf));
        return wrap(origByteBuf.duplicate());
    }

    @Override
    public ByteBuf retainedDuplicate() {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.DUPLICATE));
        log(() -> "Called retainedDuplicate() of object# " + System.identityHashCode(origByteBuf));
        return wrap(origByteBuf.retainedDuplicate());
    }

    @Override
    public int nioBufferCount() {
        return origByteBuf.nioBufferCount();
    }

    @Override
    public ByteBuffer nioBuffer() {
        // NIO views and the backing array are returned without a touch or a wrapper, so access
        // through them is not logged.
        return origByteBuf.nioBuffer();
    }

    @Override
    public ByteBuffer nioBuffer(int index, int length) {
        return origByteBuf.nioBuffer(index, length);
    }

    @Override
    public ByteBuffer internalNioBuffer(int index, int length) {
        return origByteBuf.internalNioBuffer(index, length);
    }

    @Override
    public ByteBuffer[] nioBuffers() {
        return origByteBuf.nioBuffers();
    }

    @Override
    public ByteBuffer[] nioBuffers(int index, int length) {
        return origByteBuf.nioBuffers(index, length);
    }

    @Override
    public boolean hasArray() {
        return origByteBuf.hasArray();
    }

    @Override
    public byte[] array() {
        return origByteBuf.array();
    }

    @Override
    public int arrayOffset() {
        return origByteBuf.arrayOffset();
    }

    @Override
    public boolean hasMemoryAddress() {
        return origByteBuf.hasMemoryAddress();
    }

    @Override
    public long memoryAddress() {
        // Logged because the raw address lets callers reach the memory without going through the
        // wrapper.
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.MEMORY_ADDRESS));
        return origByteBuf.memoryAddress();
    }

    @Override
    public String toString(Charset charset) {
        return origByteBuf.toString(charset);
    }

    @Override
    public String toString(int index, int length, Charset charset) {
        return origByteBuf.toString(index, length, charset);
    }

    @Override
    public int hashCode() {
        // Forwarded so that the hash matches equals, which compares the wrapped buffers.
        return origByteBuf.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Unwraps another DhmByteBuf before comparing, so two wrappers of equal buffers are equal.
        // A wrapper also compares equal to a plain buffer that equals its wrapped buffer.
        return obj instanceof DhmByteBuf ? ((DhmByteBuf) obj).origByteBuf.equals(origByteBuf) : origByteBuf.equals(obj);
    }

    @Override
    public int compareTo(ByteBuf buffer) {
        // For a wrapper argument, the other wrapped buffer is compared against this one and the
        // sign is flipped. The order is therefore that of the two wrapped buffers.
        return buffer instanceof DhmByteBuf ? -((DhmByteBuf) buffer).origByteBuf.compareTo(origByteBuf) :
                origByteBuf.compareTo(buffer);
    }

    @Override
    public String toString() {
        // This text is appended to the release-error messages that tooManyReleases logs.
        return "DhmByteBuf(" + origByteBuf + ')';
    }

    /**
     * Runs when the garbage collector finds the wrapper unreachable. If its custom count is still
     * positive, the touch history is queued for the worker thread to report.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            // A positive count means this wrapper took more references than it gave back.
            // EmptyByteBuf wrappers are skipped, since their count never falls.
            if (customRefCount > 0 && !ignoreCustomRefCount) {
                synchronized (problematicTouches) {
                    // The list's own lock also guards the check, so finalizers on different
                    // threads cannot push the queue past the capacity.
                    if (problematicTouches.size() < PROBLEMATIC_TOUCHES_CAPACITY) {
                        // Queues the touches list object itself. The report reads it after this
                        // wrapper is gone.
                        problematicTouches.add(touches);
                    }
                }
            }
        } catch (Throwable e) {
            // The finalize() will never be invoked again throughout the lifetime of this object
            // even if the object has been rescued from garbage collection (necessary for successful GC).
            finalizeError(e);
        } finally {
            // Runs in finally, so the superclass finalizer is called even if queuing throws.
            super.finalize();
        }
    }

    private void finalizeError(Throwable e) {
        // Currently we do not handle exceptions that may occur during finalization.
    }

    @Override
    public synchronized ByteBuf retain(int increment) {
        log(() -> "Called retain() of object# " + System.identityHashCode(origByteBuf));
        // addTouch returns the wrapped count from before the retain, as it stores it in the touch.
        int preOrigRefCnt = addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.RETAIN, increment));
        ByteBuf retainedOrig = origByteBuf.retain(increment);
        int postOrigRefCnt = origByteBuf.refCnt();
        // Adds the actual change in the wrapped count rather than the requested increment.
        // Example: pre 1, retain(2), post 3, so the custom count rises by 2.
        customRefCount += postOrigRefCnt - preOrigRefCnt;
        return subst(retainedOrig);
    }

    @Override
    public synchronized ByteBuf retain() {
        log(() -> "Called retain() of object# " + System.identityHashCode(origByteBuf));
        int preOrigRefCnt = addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.RETAIN));
        ByteBuf retainedOrig = origByteBuf.retain();
        int postOrigRefCnt = origByteBuf.refCnt();
        customRefCount += postOrigRefCnt - preOrigRefCnt;
        return subst(retainedOrig);
    }

    @Override
    public ByteBuf touch() {
        // touch() logs a TOUCH, and touch(hint) logs one carrying the hint, before forwarding to
        // Netty's touch.
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.TOUCH));
        return subst(origByteBuf.touch());
    }

    @Override
    public ByteBuf touch(Object hint) {
        addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.TOUCH, hint));
        return subst(origByteBuf.touch(hint));
    }

    @Override
    public synchronized int refCnt() {
        // Synchronized like retain and release, so it never returns a value from the middle of one
        // of those calls.
        return origByteBuf.refCnt();
    }

    /**
     * The count of references held through this wrapper, as opposed to the wrapped buffer's shared
     * count.
     */
    public synchronized int customRefCnt() {
        return customRefCount;
    }

    @Override
    public synchronized boolean release() {
        log(() -> "Called release() of object# " + System.identityHashCode(origByteBuf));
        // The count read before the release is logged on the touch and is also the baseline for
        // the change.
        int preOrigRefCnt = addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.RELEASE));

        boolean retval = false;
        // Starts equal to the baseline. If the wrapped release throws, the change is zero and the
        // custom count stays the same.
        int postOrigRefCnt = preOrigRefCnt;
        try {
            retval = origByteBuf.release();
            postOrigRefCnt = origByteBuf.refCnt();
        } catch (Exception e) {
            // The exception is caught and logged off-thread rather than passed to the caller, and
            // the method then returns false.
            tooManyReleases(e, "Too many releases of DhmByteBuf.origByteBuf");
        }
        // Subtracts the actual fall in the wrapped count. Example: pre 2, post 1, so the custom
        // count drops by 1. When the last reference goes, pre 1 and post 0.
        customRefCount -= preOrigRefCnt - postOrigRefCnt;
        // Below zero means more releases than retains through this wrapper. Such a release is
        // logged but still allowed.
        if (customRefCount < 0) {
            tooManyReleases(null, "Too many releases of DhmByteBuf");
        }
        return retval;
    }

    @Override
    public synchronized boolean release(int decrement) {
        log(() -> "Called release(" + decrement + ") of object# " + System.identityHashCode(origByteBuf));
        int preOrigRefCnt = addTouch(new DhmByteBufTouch(DhmByteBufTouch.DhmByteBufTouchType.RELEASE, decrement));

        boolean retval = false;
        int postOrigRefCnt = preOrigRefCnt;
        try {
            retval = origByteBuf.release(decrement);
            postOrigRefCnt = origByteBuf.refCnt();
        } catch (Exception e) {
            tooManyReleases(e, "Too many releases of DhmByteBuf.origByteBuf");
        }
        customRefCount -= preOrigRefCnt - postOrigRefCnt;
        if (customRefCount < 0) {
            tooManyReleases(null, "Too many releases of DhmByteBuf");
        }
        return retval;
    }

    /*
     * The method registers the current action over this DhmByteBuf that may be
     * somehow related (potentially) to the reference count of
     * 'DhmByteBuf.origByteBuf'. The method returns the value of
     * 'DhmByteBuf.origByteBuf.refCnt()' protected by mutual exclusion block.
     */
    private synchronized int addTouch(DhmByteBufTouch dhmByteBufTouch) {
        // Reads the count under the wrapper's lock and stores it on the touch before appending, so
        // each logged touch carries the count from just before its own operation.
        int origRefCnt = origByteBuf.refCnt();
        dhmByteBufTouch.setOrigRefCnt(origRefCnt);
        DhmByteBufTouch prev;
        // A lower count than the previous touch recorded, when that touch was not a RELEASE, means
        // the count fell through something other than a release on this wrapper. Such drops are
        // logged at debug level.
        if (!touches.isEmpty() && (prev = touches.get(touches.size() - 1)).origRefCnt > origRefCnt &&
                prev.type != DhmByteBufTouch.DhmByteBufTouchType.RELEASE) {
            _log.debug("The reference count of origByteBuf has been suddenly decreased");
        }
        // The touches list is synchronized on its own and is also changed here under this
        // wrapper's lock. Appends from any thread therefore keep call order.
        touches.add(dhmByteBufTouch);
        return origRefCnt;
    }

    /**
     * Logs a release error on the shared pool. The lambda captures this wrapper, so its toString
     * is only built when the task runs.
     */
    private void tooManyReleases(Exception e, String msg) {
        // Returns early when the wrapped buffer had no references at wrap time. This avoids
        // logging for buffers that were already released when they were wrapped.
        if (initialOrigRefCnt <= 0) {
            return;
        }
        Runnable task = () -> {
            if (e == null) {
                _log.error(msg + this);
            } else {
                _log.error(msg + this, e);
            }
        };
        tooManyReleasesExec.execute(task);
    }

    @SuppressWarnings("unused")
    private void delay(WeakReference<ByteBuf> bb, Consumer<ByteBuf> task) {
        delayedTasks.add(Pair.of(System.currentTimeMillis() + DELAY_MS, (Runnable) () -> task.accept(bb.get())));
    }

    /**
     * Builds and starts the single worker thread. In each pass it first reports one queued touch
     * history, otherwise runs the oldest delayed task, otherwise sleeps for DELAY_MS.
     */
    private static Thread startDelayedOperations() {
        Thread delayedOperations = new Thread("Delayed ByteBuf.release") {

            @Override
            public void run() {
                // Runs until interrupted. Any other failure in a pass is caught, so later passes
                // still run.
                while (true) {
                    try {
                        List<DhmByteBufTouch> touchesOfProblematicBuf;
                        // Taking the head under the queue lock keeps finalize from adding to the
                        // list while it is being removed from.
                        synchronized (problematicTouches) {
                            if (!problematicTouches.isEmpty()) {
                                touchesOfProblematicBuf = problematicTouches.remove(0);
                            } else {
                                touchesOfProblematicBuf = null;
                            }
                        }
                        if (touchesOfProblematicBuf != null) {
                            reportNonZeroCustomRefCount(touchesOfProblematicBuf);
                        } else {
                            if (delayedTasks.isEmpty()) {
                                // With nothing queued, the thread sleeps for DELAY_MS. A history
                                // queued during that sleep waits for the next pass.
                                Thread.sleep(DELAY_MS);
                            } else {
                                processCandidate();
                            }
                        }
                    } catch (InterruptedException e) {
                        // Interruption is the only way out of the loop, and the thread ends here.
                        return;
                    }  catch (IllegalReferenceCountException | NullPointerException e) {
                        // Ignored
                    } catch (Exception e) {
                        // Any other exception is logged and the loop goes on with its next pass.
                        _log.error("An exception while executing a deleayed task over ByteBuf", e);
                    }
                }
            }

            // Builds one debug message listing every touch of a finalized buffer in order. From
            // the second touch on, each stack is cut where it meets the previous touch's stack.
            private void reportNonZeroCustomRefCount(List<DhmByteBufTouch> touchesOfProblematicBuf) {
                StringBuilder sb = new StringBuilder();
                sb.append("Finalizing DhmByteBuf with non-zero customRefCount; Touched in:");
                int i = 0;
                DhmByteBufTouch prev = null;
                StackTraceElement closestCommonFrame;
                for (DhmByteBufTouch t : touchesOfProblematicBuf) {
                    sb.append("\nTouch #").append(i).append(": ");
                    // The first touch has no previous touch, so it is printed with its full stack.
                    closestCommonFrame = prev == null ? null : prev.findClosestCommonStackFrame(t);
                    t.describe(sb, closestCommonFrame);
                    prev = t;
                    ++i;
                }
                // The report is logged at debug level and appears only when debug logging is on
                // for this class.
                _log.debug(sb.toString());
            }

            // Takes the oldest task and waits until it is due. Every task is due DELAY_MS after it
            // was queued, so insertion order matches due order.
            private void processCandidate() throws InterruptedException {
                Pair<Long, Runnable> candidate = delayedTasks.remove(0);
                long now = System.currentTimeMillis();
                // Sleeps only for the time left, so a task that is already overdue runs at once.
                if (candidate.getLeft() > now) {
                    Thread.sleep(candidate.getLeft() - now);
                }
                candidate.getRight().run();
            }
        };
        // A daemon thread, so this endless loop does not keep the JVM from exiting.
        delayedOperations.setDaemon(true);
        delayedOperations.start();
        return delayedOperations;
    }

    /**
     * Swaps the wrapped buffer for this wrapper and returns any other buffer as is. Used where
     * Netty returns the receiver for chaining.
     */
    private ByteBuf subst(ByteBuf b) {
        if (b == origByteBuf) {
            return this;
        } else {
            return b;
        }
    }

    /**
     * Like subst, but any other buffer is also turned into a tracked wrapper, unless it is already
     * one.
     */
    private ByteBuf wrap(ByteBuf b) {
        if (b == origByteBuf) {
            return this;
        }
        // A buffer that is already a DhmByteBuf is returned as is, so a buffer never gets a second
        // wrapper.
        if (b instanceof DhmByteBuf) {
            return b;
        }
        // Passes a supplier of the derived buffer to the allocator's wrap, which returns the
        // buffer the caller receives.
        return customByteBufAllocator.wrap(() -> b);
    }

    private void log(@SuppressWarnings("unused") Supplier<String> s) {
    }

}
