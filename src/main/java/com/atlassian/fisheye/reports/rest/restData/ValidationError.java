/*
 * A JAXB-serialized pair naming a request field that failed validation and the message key for its
 * error. Both are set once, in the constructor.
 */
package com.atlassian.fisheye.reports.rest.restData;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One invalid field and the key of its error message.
 */
@XmlRootElement
public class ValidationError
{
    @XmlElement
    private String field;

    @XmlElement
    private String error;

    public ValidationError(String field, String error)
    {
        this.field = field;
        this.error = error;
    }
}
