/*
 * Each constant holds the comparator for its order. getSort picks one by constant name and
 * reverses it when asked.
 */
package com.atlassian.fisheye.reports.data;

import java.util.Comparator;
import java.util.Locale;

/**
 * The orders of the report's changeset list.
 */
public enum Sort
{
    /** Lowest reviewed share first. */
    PERCENT(Comparator.comparingInt(ChangesetInfo::getPercentReviewed)),
    /** Newest first. */
    DATE(Comparator.comparing(ChangesetInfo::getDate).reversed());

    public enum Direction
    {
        DEFAULT, REVERSE;

        public String getName()
        {
            return name().toLowerCase(Locale.US);
        }
    }

    private final Comparator<ChangesetInfo> comparator;

    Sort(Comparator<ChangesetInfo> comparator)
    {
        this.comparator = comparator;
    }

    /**
     * The sort of that name, reversed when the direction is REVERSE's name.
     */
    public static Comparator<ChangesetInfo> getSort(String sortName, String directionName)
    {
        // valueOf needs the exact constant name, such as PERCENT. Any other text, lower case
        // included, throws IllegalArgumentException, and null throws NullPointerException.
        Comparator<ChangesetInfo> comparator = valueOf(sortName).comparator;
        // Only the text reverse reverses the order; null or any other direction keeps the default.
        return Direction.REVERSE.getName().equals(directionName) ? comparator.reversed() : comparator;
    }
}
