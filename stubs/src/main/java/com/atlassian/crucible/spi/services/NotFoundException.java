// Stands in for the FishEye/Crucible host API: what was asked for does not exist.
package com.atlassian.crucible.spi.services;

public class NotFoundException extends RuntimeException
{
    public NotFoundException(String message)
    {
        super(message);
    }
}
