// Stands in for the FishEye/Crucible host API: the rows of a query, one value a returned column.
package com.atlassian.fisheye.spi.services;

import java.util.List;

public class TabularQueryResultData
{
    private final List<String> headings;
    private final List<List<Object>> rows;

    public TabularQueryResultData(List<String> headings, List<List<Object>> rows)
    {
        this.headings = headings;
        this.rows = rows;
    }

    public List<String> getHeadings()
    {
        return headings;
    }

    public List<List<Object>> getRows()
    {
        return rows;
    }
}
