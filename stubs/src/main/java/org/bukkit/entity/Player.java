// Stand-in for the Bukkit API.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class Player extends Entity {
    public static final double MAX_HEALTH = 20.0;

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = new HashSet<>();
    private boolean online;
    private boolean op;
    private Location location;
    private double health;
    private boolean gravity = true;
    private boolean invulnerable;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        // The id comes from the name alone, so the same name gets the same id on every Server;
        // real ids come from the account.
        this.uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean hasPermission(String permission) {
        // Being op counts for nothing here; in Bukkit an op holds every permission whose default
        // is op, including undeclared ones.
        return permissions.contains(permission);
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public Location getLocation() {
        return location.clone();
    }

    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    public double getHealth() {
        return health;
    }

    // Health reaching zero from above is a death.
    public void setHealth(double health) {
        // Any value is accepted; Bukkit's setHealth throws below zero or above the maximum.
        boolean alive = this.health > 0.0;
        this.health = health;
        if (alive && health <= 0.0) {
            server.die(this);
        }
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return new AttributeInstance(MAX_HEALTH);
    }

    public boolean hasGravity() {
        return gravity;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    // Falling, fire and motion are not simulated.
    public void setFallDistance(float fallDistance) {
    }

    public void setFireTicks(int fireTicks) {
    }

    public void setVelocity(Vector velocity) {
    }

    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public void kickPlayer(String reason) {
        server.print(name + " kicked: " + reason);
        server.quit(this);
    }

    public void sendPluginMessage(JavaPlugin plugin, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(plugin, channel)) {
            throw new IllegalArgumentException("Channel " + channel + " is not registered");
        }
        server.proxy(this, message);
    }
}
