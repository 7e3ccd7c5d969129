/*
 * Single-pass iterator that is also Iterable and Closeable, so it can drive a for-each loop and
 * then release its source; IteratorWrapper converts elements lazily as they are read.
 */
package com.huawei.huaweichain;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.Function;

public interface Iterator<T> extends Iterable<T>, java.util.Iterator<T>, Closeable {
    @Override
    default java.util.Iterator<T> iterator() {
        // Returns itself, so a second for-each resumes where the first stopped instead of
        // restarting.
        return this;
    }

    class IteratorWrapper<T, U> implements Iterator<T> {
        private final Iterator<U> iterator;
        private final Function<U, T> convert;

        public IteratorWrapper(Iterator<U> iterator, Function<U, T> convert) {
            this.iterator = iterator;
            this.convert = convert;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public T next() {
            return convert.apply(iterator.next());
        }

        @Override
        public void close() throws IOException {
            iterator.close();
        }
    }
}
