/*
 * Remembers up to capacity recent nonzero indices in arrival order, with the oldest at the head,
 * for Cart's selection history.
 */
package com.mivirel.android.domiciliosbogota.supercategory;

import java.io.Serializable;
import java.util.Deque;
import java.util.LinkedList;

public class RecentSelections implements Serializable {
    private int capacity;
    private Deque<Integer> recent;

    public RecentSelections(int capacity){
        recent = new LinkedList<>();
        this.capacity = capacity;
    }

    // Index 0 is never recorded; the oldest entry is dropped once capacity is reached.
    public void push(int current) {

        if (current != 0) {
            if (recent.size() == capacity) {
                recent.poll();
            }

            recent.add(current);
        }
    }

    /**
     * Both readers return null when empty. popLast removes the newest entry, while peek reads the
     * oldest without removing it.
     */
    public Integer popLast() {
        return recent.pollLast();
    }

    public Integer peek() {
        return recent.peek();
    }
}
