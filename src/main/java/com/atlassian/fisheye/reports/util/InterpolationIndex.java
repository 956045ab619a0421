/*
 * The order is built once in the constructor: both ends go first, then a FIFO queue of gaps yields
 * one midpoint for each gap wider than one, so each index is placed exactly once. get only reads
 * the array and throws outside 0..n-1.
 */
package com.atlassian.fisheye.reports.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * An order of the indices 0..n-1 that visits both ends first, then the middle, then the quarter
 * points and ever finer midpoints, so that any first part of it spreads over the whole range.
 */
public class InterpolationIndex
{
    private final int[] order;

    public InterpolationIndex(int n)
    {
        order = new int[n];
        int count = 0;
        if (n > 0)
        {
            order[count++] = 0;
        }
        if (n > 1)
        {
            order[count++] = n - 1;
        }
        // Breadth first over the gaps between indices already visited.
        Deque<int[]> gaps = new ArrayDeque<int[]>();
        gaps.add(new int[] {0, n - 1});
        while (!gaps.isEmpty())
        {
            int[] gap = gaps.poll();
            if (gap[1] - gap[0] > 1)
            {
                // Rounds down: for n = 52 the queue gives 25, then 12 and 38.
                int middle = (gap[0] + gap[1]) / 2;
                order[count++] = middle;
                gaps.add(new int[] {gap[0], middle});
                gaps.add(new int[] {middle, gap[1]});
            }
        }
    }

    public int get(int i)
    {
        return order[i];
    }
}
