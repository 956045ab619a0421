// Stands in for the FishEye/Crucible host API: work run on the host's behalf.
package com.atlassian.crucible.spi.services;

public interface Operation<T, E extends Throwable>
{
    T perform() throws E;
}
