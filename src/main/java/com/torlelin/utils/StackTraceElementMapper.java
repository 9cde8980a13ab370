/*
 * Removes duplicate stack traces through a process-wide singleton and hands back small integer
 * indexes that later map back to the stored arrays. Equal StackTraceElement objects are interned
 * so repeated frames share one instance, and whole arrays are keyed by content. A new array is
 * appended to a list under a write lock, and index lookups read that list under a read lock.
 */
package com.torlelin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class StackTraceElementMapper {

    private static final StackTraceElementMapper msInstance = new StackTraceElementMapper();


    public static StackTraceElementMapper getInstance() {
        return msInstance;
    }

    /**
     * Maps stack content to its position in stacks, and computeIfAbsent adds each distinct stack
     * only once.
     */
    private final Map<StackTraceElementArray, Integer> stackMap = new ConcurrentHashMap<>();
    private final ArrayList<StackTraceElement[]> stacks = new ArrayList<>();
    private final Map<StackTraceElement, StackTraceElement> elements = new ConcurrentHashMap<>();

    private final ReadWriteLock elementsLock = new ReentrantReadWriteLock();

    private StackTraceElementMapper() {

    }

    // Drops the frames above the deepest frame belonging to fromClass, then registers the rest.
    public int redactStackTraceElementArray(Class<?> fromClass) {
        StackTraceElement[] curStack = Thread.currentThread().getStackTrace();
        int latestFrameIdxOfThisClass = 0;
        int idx = 0;
        for (StackTraceElement frame : curStack) {
            // A prefix test, so any class name that begins with the canonical name of fromClass
            // counts, including its nested classes.
            if (frame.getClassName().startsWith(fromClass.getCanonicalName())) {
                latestFrameIdxOfThisClass = idx;
            }
            idx++;
        }

        // Example: with 10 frames and the last match at index 3 the length is 7, copying indexes 3
        // to 9; with no match the index stays 0 and all 10 frames are kept.
        StackTraceElement redacted[] = new StackTraceElement[curStack.length - latestFrameIdxOfThisClass];
        System.arraycopy(curStack, latestFrameIdxOfThisClass, redacted , 0, redacted.length);
        return acceptStackTraceElementArray(redacted);
    }


    // Interns the elements and returns the index of an identical stack, adding it if new.
    public int acceptStackTraceElementArray(StackTraceElement[] stackElements) {
        for (int i = 0; i < stackElements.length; i++) {
            StackTraceElement elem = stackElements[i];
            // Replaces each element in the caller's array with the first equal instance seen, so
            // the input array is changed in place and then stored as is.
            StackTraceElement previouslyFound = elements.putIfAbsent(elem, elem);
            if (previouslyFound != null) {
                stackElements[i] = previouslyFound;
            }
        }
        StackTraceElementArray arr = new StackTraceElementArray(stackElements);
        return stackMap.computeIfAbsent(arr, this::addStackTrace);
    }

    public StackTraceElement[] getStackTraceElementArray(int idx) {
        elementsLock.readLock().lock();
        try {
            // Throws IndexOutOfBoundsException for an index that accept or redact never returned.
            return stacks.get(idx);
        } finally {
            elementsLock.readLock().unlock();
        }
    }

    private int addStackTrace(StackTraceElementArray stackTrace) {
        elementsLock.writeLock().lock();
        try {
            // The index is the list size before appending, so indexes run 0, 1, 2 in the order
            // stacks are first seen.
            int idx = stacks.size();
            stacks.add(stackTrace.array);
            return idx;
        } finally {
            elementsLock.writeLock().unlock();
        }
    }

    private static final class StackTraceElementArray {

        private final StackTraceElement[] array;

        StackTraceElementArray(StackTraceElement[] elementArray) {
            array = elementArray;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof StackTraceElementArray && Arrays.equals(array, ((StackTraceElementArray) o).array);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(array);
        }

        @Override
        public String toString() {
            return Arrays.toString(array);
        }
    }
}
