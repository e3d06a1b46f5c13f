// Stand-in for the Bukkit API.
package org.bukkit.plugin.messaging;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;

public class Messenger {
    private final Set<String> outgoing = new HashSet<>();

    /**
     * The plugin argument is ignored; Bukkit tracks outgoing channels per plugin.
     */
    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.add(channel);
    }

    public void unregisterOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.remove(channel);
    }

    public boolean isOutgoingChannelRegistered(JavaPlugin plugin, String channel) {
        return outgoing.contains(channel);
    }
}
