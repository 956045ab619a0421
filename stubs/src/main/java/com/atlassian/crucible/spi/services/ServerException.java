// Stands in for the FishEye/Crucible host API: a failure inside the host.
package com.atlassian.crucible.spi.services;

public class ServerException extends Exception
{
    public ServerException(String message)
    {
        super(message);
    }
}
