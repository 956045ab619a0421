// Stands in for the FishEye/Crucible host API: evaluates the EyeQL revision queries that the plug-in writes over the host data file.
package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import host.HostData;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SearchService
{
    /**
     * This stub understands only this one fixed form of revision query and throws
     * IllegalArgumentException for any other text, unlike FishEye, which parses general EyeQL.
     */
    private static final Pattern QUERY = Pattern.compile("select revisions from dir \"(.*)\" where date in \\[(\\S+), (\\S+)\\]"
            + " order by date (asc|desc) return (\\w+(?:, \\w+)*) limit (\\d+), (\\d+)");
    private final HostData data;

    public SearchService(HostData data)
    {
        this.data = data;
    }

    public TabularQueryResultData queryAsRows(String repository, String eyeql, int maxResults)
    {
        Matcher query = QUERY.matcher(eyeql);
        RepositoryDataFE repositoryData = data.repository(repository);
        if (!query.matches() || repositoryData == null)
            throw new IllegalArgumentException("Cannot run " + eyeql + " on " + repository);
        Instant from = Instant.parse(query.group(2));
        Instant to = Instant.parse(query.group(3));
        List<String> columns = Arrays.asList(query.group(5).split(", "));
        Comparator<Map<String, Object>> order = Comparator.comparing((Map<String, Object> r) -> date(r))
                .thenComparing(r -> (String) r.get("csid"));
        List<List<Object>> rows = repositoryData.revisions.stream()
                .filter(r -> HostData.isUnder(query.group(1), r.get("path")))
                .filter(r -> !date(r).isBefore(from) && !date(r).isAfter(to))
                .sorted(query.group(4).equals("desc") ? order.reversed() : order)
                .skip(Long.parseLong(query.group(6)))
                .limit(Math.min(maxResults, Long.parseLong(query.group(7))))
                .map(r -> columns.stream().map(c -> c.equals("date") ? date(r) : r.get(c)).collect(Collectors.toList()))
                .collect(Collectors.toCollection(ArrayList::new));
        return new TabularQueryResultData(columns, rows);
    }

    private static Instant date(Map<String, Object> revision)
    {
        return Instant.parse((String) revision.get("date"));
    }
}
