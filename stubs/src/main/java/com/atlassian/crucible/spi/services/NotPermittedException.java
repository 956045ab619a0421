// Stands in for the FishEye/Crucible host API: the user may not see what was asked for.
package com.atlassian.crucible.spi.services;

public class NotPermittedException extends RuntimeException
{
}
