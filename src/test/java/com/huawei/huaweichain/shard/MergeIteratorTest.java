/*
 * Tests EventFlow.MergeIterator, which merges several project Iterator sources in turns, one
 * element from each source per round, dropping sources that run out. The second test checks that
 * it hands out an element without first asking that source for the next one, so a live stream that
 * blocks for its next block does not hold back the element already received.
 */
package com.huawei.huaweichain.shard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.huaweichain.Iterator;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

class MergeIteratorTest {
    @Test
    void takesFromEachIteratorInTurnUntilAllAreDone() {
        EventFlow.MergeIterator<String> merged = new EventFlow.MergeIterator<>(Arrays.asList(
                of("a1", "a2", "a3"), of(), of("b1"), of("c1", "c2")));
        List<String> order = new ArrayList<>();
        merged.forEachRemaining(order::add);
        // Round one gives a1, skips the empty source, then b1 and c1; round two gives a2 and c2
        // since b is done; round three gives a3, and next then throws NoSuchElementException.
        assertEquals(Arrays.asList("a1", "b1", "c1", "a2", "c2", "a3"), order);
        assertFalse(merged.hasNext());
        assertThrows(NoSuchElementException.class, merged::next);
    }

    @Test
    void handsOutAnElementWithoutAskingItsSourceForTheNextOne() {
        // hasNext fails through assertFalse if asked after next, standing in the role of a stream
        // that would block.
        Iterator<String> live = new Iterator<String>() {
            private boolean taken;

            @Override
            public boolean hasNext() {
                assertFalse(taken, "a live stream waits here for its next block");
                return true;
            }

            @Override
            public String next() {
                taken = true;
                return "b1";
            }

            @Override
            public void close() {
            }
        };
        EventFlow.MergeIterator<String> merged = new EventFlow.MergeIterator<>(Collections.singletonList(live));
        assertTrue(merged.hasNext());
        assertEquals("b1", merged.next());
    }

    /**
     * Wraps a fixed list as the project's Iterator, with a close that does nothing; of() with no
     * items gives an empty source.
     */
    private static Iterator<String> of(String... items) {
        java.util.Iterator<String> inner = Collections.unmodifiableList(Arrays.asList(items)).iterator();
        return new Iterator<String>() {
            @Override
            public boolean hasNext() {
                return inner.hasNext();
            }

            @Override
            public String next() {
                return inner.next();
            }

            @Override
            public void close() {
            }
        };
    }
}
