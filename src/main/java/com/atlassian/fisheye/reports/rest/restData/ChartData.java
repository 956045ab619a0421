/*
 * A JAXB-serialized carrier for the weekly review chart, which is sent in steps. All fields are
 * set only by the constructors, through the annotated private fields.
 */
package com.atlassian.fisheye.reports.rest.restData;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The weekly points of a chart computed so far: current is the index to continue from, total the
 * number of points in the whole chart.
 */
@XmlRootElement
public class ChartData
{
    @XmlElement
    private int current;

    /**
     * A Long, so unlike the int fields it may be null.
     */
    @XmlElement
    private Long start;

    @XmlElement
    private int total;

    @XmlElement
    private List<Point> points;

    /**
     * The points list is stored as passed, not copied here.
     */
    public ChartData(int current, Long start, int total, List<Point> points)
    {
        this.current = current;
        this.start = start;
        this.total = total;
        this.points = points;
    }

    /**
     * The reviewed percentage of the week starting at weekMillis.
     */
    @XmlRootElement
    public static class Point
    {
        @XmlElement
        private long weekMillis;

        @XmlElement
        private int percentage;

        public Point(long weekMillis, int percentage)
        {
            this.weekMillis = weekMillis;
            this.percentage = percentage;
        }
    }
}
