/*
 * Call hasNext, then next, then peekAt as often as needed. Calling peekAt before the first next
 * fails, because there is no current row yet.
 */
package com.atlassian.fisheye.reports.util;

import com.atlassian.fisheye.reports.storage.Column;
import com.atlassian.fisheye.spi.services.TabularQueryResultData;

import java.util.List;

/**
 * Steps through the rows of a search batch, dropping each row from the batch as it becomes the
 * current one, so that a batch is not held twice while it is turned into report data.
 */
public class AnnihilatingResultsIterator
{
    private final List<String> headings;
    private final List<List<Object>> rows;
    private int index = 0;
    private List<Object> current;

    public AnnihilatingResultsIterator(TabularQueryResultData data)
    {
        this.headings = data.getHeadings();
        this.rows = data.getRows();
    }

    public boolean hasNext()
    {
        return index < rows.size();
    }

    public void next()
    {
        // set returns the old element, so the row is taken and its slot nulled in one step. The
        // list must allow set, and its size never changes, which is why hasNext compares an index
        // rather than testing for emptiness.
        current = rows.set(index++, null);
    }

    /**
     * The current row's value of the column.
     */
    public Object peekAt(Column column)
    {
        // A column missing from the headings gives index -1, and get then throws.
        return current.get(headings.indexOf(column.name()));
    }
}
