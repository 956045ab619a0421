// Stands in for the FishEye/Crucible host API: the identity of a plug-in.
package com.atlassian.crucible.spi;

public class PluginId
{
    private final String key;

    public PluginId(String key)
    {
        this.key = key;
    }
}
