// Stands in for the FishEye/Crucible host API: a plug-in class that is handed its PluginId.
package com.atlassian.crucible.spi;

public interface PluginIdAware
{
    void setPluginId(PluginId pluginId);
}
