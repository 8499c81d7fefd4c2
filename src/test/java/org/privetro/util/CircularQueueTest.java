/*
 * JUnit tests of a capacity-3 CircularQueue. They check the availability flags after each push,
 * stepping back and forward through history, and overflow, where a fourth push drops the oldest
 * entry.
 */
package org.privetro.util;

import org.junit.Assert;
import org.junit.Test;

public class CircularQueueTest {
    @Test
    public void testAdd() {
        CircularQueue<String> queue = new CircularQueue<>(3);
        Assert.assertFalse(queue.isPrevAvailable());
        Assert.assertFalse(queue.isNextAvailable());
        queue.push("one");
        Assert.assertFalse(queue.isPrevAvailable());
        Assert.assertFalse(queue.isNextAvailable());
        queue.push("two");
        Assert.assertTrue(queue.isPrevAvailable());
        Assert.assertFalse(queue.isNextAvailable());
        queue.push("three");
        Assert.assertTrue(queue.isPrevAvailable());
        Assert.assertFalse(queue.isNextAvailable());
        // The fourth push moves bottom to 1, but the cursor at 3 is still above it, so prev stays
        // available.
        queue.push("four");
        Assert.assertTrue(queue.isPrevAvailable());
        Assert.assertFalse(queue.isNextAvailable());
    }

    @Test
    public void testUndoRedo() {
        CircularQueue<String> queue = new CircularQueue<>(3);
        Assert.assertFalse(queue.isPrevAvailable());
        Assert.assertFalse(queue.isNextAvailable());
        queue.push("one");
        Assert.assertFalse(queue.isPrevAvailable());
        Assert.assertFalse(queue.isNextAvailable());
        queue.push("two");
        Assert.assertTrue(queue.isPrevAvailable());
        Assert.assertFalse(queue.isNextAvailable());
        queue.push("three");
        Assert.assertTrue(queue.isPrevAvailable());
        Assert.assertFalse(queue.isNextAvailable());
        // The cursor goes from 2 to 1 and returns "two"; with entries on both sides, both flags
        // turn true.
        String result = queue.prev();
        Assert.assertEquals("two", result);
        Assert.assertTrue(queue.isPrevAvailable());
        Assert.assertTrue(queue.isNextAvailable());
        String result1 = queue.prev();
        Assert.assertEquals("one", result1);
        // The cursor at 0 equals bottom, so no earlier entry remains.
        Assert.assertFalse(queue.isPrevAvailable());
        Assert.assertTrue(queue.isNextAvailable());
        // The first next returns "two"; only the second reaches "three" at the top.
        queue.next();
        String result2 = queue.next();
        Assert.assertEquals("three", result2);
        Assert.assertTrue(queue.isPrevAvailable());
        Assert.assertFalse(queue.isNextAvailable());
    }

    @Test
    public void testCycle() {
        CircularQueue<String> queue = new CircularQueue<>(3);
        Assert.assertFalse(queue.isPrevAvailable());
        Assert.assertFalse(queue.isNextAvailable());
        queue.push("one");
        queue.push("two");
        queue.push("three");
        // "four" takes slot 3 % 3 = 0, overwriting "one", and bottom becomes 1.
        queue.push("four");
        Assert.assertTrue(queue.isPrevAvailable());
        Assert.assertFalse(queue.isNextAvailable());
        queue.prev();
        // Two steps back take the cursor from 3 to 1, slot 1, "two"; 1 equals bottom, so prev is
        // then unavailable.
        Assert.assertEquals("two", queue.prev());
        Assert.assertFalse(queue.isPrevAvailable());
        Assert.assertTrue(queue.isNextAvailable());
        queue.next();
        // Two steps forward return the cursor to 3, slot 0, which now holds "four".
        Assert.assertEquals("four", queue.next());
        Assert.assertTrue(queue.isPrevAvailable());
        Assert.assertFalse(queue.isNextAvailable());
    }
}
