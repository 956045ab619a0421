/*
 * Collects general error messages and per-field validation errors as a JAXB root element. Callers
 * add to either list, then use hasErrors to decide whether anything was recorded.
 */
package com.atlassian.fisheye.reports.rest.restData;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ErrorCollection
{
    @XmlElement
    private Collection<String> errorMessages = new ArrayList<String>();
    
    @XmlElement
    private Collection<ValidationError> errors = new ArrayList<ValidationError>();
    
    public void addErrorMessage(String message)
    {
        errorMessages.add(message);
    }
    
    public void addFieldError(String field, String error)
    {
        errors.add(new ValidationError(field, error));
    }
    
    public boolean hasErrors()
    {
        // True when either list holds at least one entry.
        return !(errorMessages.isEmpty() && errors.isEmpty());
    }
}
