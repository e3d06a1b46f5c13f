/*
 * Moves a player to another server behind a proxy: connect writes a "Connect" command and the
 * target server name with writeUTF, then sends those bytes as a plugin message on the "BungeeCord"
 * channel through that player.
 */
package mcast.worldbehaviorfighthere.proxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ProxyTransferService {
    private final JavaPlugin plugin;

    public ProxyTransferService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void connect(Player player, String serverName) {
        // A null or blank server name returns without sending or logging anything.
        if (serverName == null || serverName.isBlank()) return;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            output.writeUTF("Connect");
            output.writeUTF(serverName);
            player.sendPluginMessage(plugin, "BungeeCord", byteStream.toByteArray());
        } catch (IOException error) {
            plugin.getLogger().warning("Could not send player " + player.getName() + " to " + serverName + ": " + error.getMessage());
        }
    }
}
