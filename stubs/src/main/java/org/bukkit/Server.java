// Stand-in for the Bukkit server: loads the plug-in that plugin.yml names and plays the host from console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final World world;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final Messenger messenger = new Messenger();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private JavaPlugin plugin;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.world = new World(out);
        Bukkit.server = this;
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        Server server = new Server(new File("."), System.out);
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            try {
                if (!server.run(line)) {
                    return;
                }
            } catch (RuntimeException error) {
                System.out.println("could not run '" + line + "': " + error);
            }
        }
    }

    public void start() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugin.onEnable();
    }

    // Runs one console line; false after stop.
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        Player player = words.length > 1 ? players.get(words[1]) : null;
        if (player == null && words.length > 1 && !words[0].equals("join") && !words[0].equals("tick")) {
            out.println(words[1] + " never joined");
            return true;
        }
        switch (words[0]) {
            case "join" -> {
                player = players.computeIfAbsent(words[1], name -> new Player(this, name));
                player.setOnline(true);
                // Every join puts the player at spawn with full health; a real server restores a
                // returning player's saved position and health.
                player.teleport(world.spawn());
                player.setHealth(Player.MAX_HEALTH);
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "damage" -> {
                EntityDamageEvent event = new EntityDamageEvent(player, Double.parseDouble(words[2]));
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    // Health drops by the raw amount after the event, with none of a real server's
                    // armour or other damage reduction.
                    player.setHealth(Math.max(0.0, player.getHealth() - event.getFinalDamage()));
                }
            }
            case "respawn" -> {
                player.setHealth(Player.MAX_HEALTH);
                pluginManager.callEvent(new PlayerRespawnEvent(player));
            }
            case "move" -> {
                Location at = player.getLocation();
                boolean turns = words.length > 6;
                PlayerMoveEvent event = new PlayerMoveEvent(player, new Location(world, Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                        turns ? Float.parseFloat(words[5]) : at.getYaw(), turns ? Float.parseFloat(words[6]) : at.getPitch()));
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    player.teleport(event.getTo());
                }
            }
            case "quit" -> quit(player);
            case "op" -> player.setOp(true);
            case "perm" -> player.addPermission(words[2]);
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    scheduler.tick();
                }
            }
            case "status" -> out.println(player.getName() + (player.isOnline() ? " online" : " offline") + ", health "
                    + player.getHealth() + ", at " + player.getLocation() + ", gravity " + player.hasGravity()
                    + ", invulnerable " + player.isInvulnerable());
            case "stop" -> {
                plugin.onDisable();
                return false;
            }
            default -> out.println("unknown line: " + line);
        }
        return true;
    }

    public void print(String line) {
        out.println(line);
    }

    public void die(Player player) {
        // The death event fires only from setHealth reaching zero and carries no drops, message or
        // killer, unlike Bukkit's PlayerDeathEvent.
        out.println(player.getName() + " died");
        pluginManager.callEvent(new PlayerDeathEvent(player));
    }

    // The player leaves: the quit event runs while it is still online.
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
    }

    // The proxy's part of a plug-in message: Connect, then the server to send the player to.
    public void proxy(Player player, byte[] message) {
        // The hand-off is printed and the player quits at once, inside sendPluginMessage; with a
        // real proxy the player moves later and leaves through a normal disconnect.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
            if (in.readUTF().equals("Connect")) {
                out.println(player.getName() + " -> " + in.readUTF());
                quit(player);
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
