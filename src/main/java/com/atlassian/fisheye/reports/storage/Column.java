/*
 * Each name serves as both a returned column and a result-row heading.
 */
package com.atlassian.fisheye.reports.storage;

/**
 * The fields that the revision search returns, named as in EyeQL.
 */
public enum Column
{
    csid, author, date, comment, path, revision, linesAdded, linesRemoved, reviews
}
