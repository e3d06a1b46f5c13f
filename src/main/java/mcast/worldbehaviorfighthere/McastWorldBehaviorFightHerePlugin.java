/*
 * Limits how many times a player may die here before being sent off the server for a configured
 * time, and stages a frozen particle-and-sound show before the death that triggers that lock.
 * Settings are read once at enable into fields, death counts and lock state come from the store,
 * and players are moved through the proxy service, or kicked when no fallback server is set. Fatal
 * damage starts the show, a repeating task pins the player in place until the duration elapses,
 * and then the player is killed while marked as completing. The gravity and invulnerability maps
 * hold each player's prior flags so cleanup can restore them.
 */
package mcast.worldbehaviorfighthere;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mcast.worldbehaviorfighthere.proxy.ProxyTransferService;
import mcast.worldbehaviorfighthere.store.FightLockStore;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public final class McastWorldBehaviorFightHerePlugin extends JavaPlugin implements Listener {
    private boolean enabled;
    private int maxDeaths;
    private long lockMillis;
    private String fallbackServer;
    private int connectDelayTicks;
    private String bypassPermission;
    private boolean opBypass;
    private String lockedMessage;
    private String deathLockedMessage;
    private String deathWarningMessage;
    private boolean showEnabled;
    private int showDurationTicks;
    private int showIntervalTicks;
    private int showParticleCount;
    private String showSound;
    private float showSoundVolume;
    private float showSoundPitch;

    private FightLockStore store;
    private ProxyTransferService proxy;

    /**
     * Players currently in the final-death show; while present, other damage is cancelled and the
     * show task keeps running.
     */
    private final Set<UUID> pendingFinalDeaths = new HashSet<>();
    /**
     * Players being killed by the show's closing setHealth(0); the entry lasts only until a task
     * on the next tick removes it.
     */
    private final Set<UUID> completingFinalDeaths = new HashSet<>();
    /**
     * Fixed show centre per player, which onMove uses to hold them in place.
     */
    private final Map<UUID, Location> frozenLocations = new HashMap<>();
    /**
     * Flag values captured before the show changes them, restored and removed by cleanup.
     */
    private final Map<UUID, Boolean> previousGravity = new HashMap<>();
    private final Map<UUID, Boolean> previousInvulnerable = new HashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        saveResourceIfMissing("README_Mcast-WorldBehaviorFIGHThere.txt");
        saveResourceIfMissing("README_Mcast-WorldBehaviorFIGHThere_cs.txt");
        saveResourceIfMissing("fight-locks.yml");
        // Config must be loaded before the enabled check below and before any handler reads the
        // fields.
        reloadLocalConfig();
        store = new FightLockStore(this);
        proxy = new ProxyTransferService(this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
        // Handlers are registered only when the config enables the feature at startup.
        if (enabled) {
            getServer().getPluginManager().registerEvents(this, this);
        }
        getLogger().info("Mcast-WorldBehaviorFIGHThere is enabled.");
    }

    @Override
    public void onDisable() {
        getServer().getMessenger().unregisterOutgoingPluginChannel(this, "BungeeCord");
        // Players caught mid-show get their gravity and invulnerability restored rather than being
        // left floating when the plugin unloads.
        for (Player player : Bukkit.getOnlinePlayers()) {
            cleanupFinalDeathState(player);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!enabled || bypass(event.getPlayer())) {
            return;
        }
        FightLockStore.FightState state = store.state(event.getPlayer().getUniqueId());
        long now = System.currentTimeMillis();
        // A still-locked player is told why and moved off after the configured delay.
        if (state.locked(now)) {
            event.getPlayer().sendMessage(lockedMessage);
            transferLater(event.getPlayer(), connectDelayTicks);
            return;
        }
        // The lock has expired, so the death counter starts over.
        if (state.deaths() >= maxDeaths) {
            store.reset(event.getPlayer().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFatalDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player) || !enabled || bypass(player)) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // The show itself is killing the player; let the damage through.
        if (completingFinalDeaths.contains(uuid)) {
            return;
        }
        // Any further damage during the show is cancelled, so nothing but the show ends the
        // player's life.
        if (pendingFinalDeaths.contains(uuid)) {
            event.setCancelled(true);
            return;
        }
        // Counts as fatal when remaining health would reach zero, e.g. health 4 and final damage 4
        // gives 0, which is not above 0.
        if (!showEnabled || player.getHealth() - event.getFinalDamage() > 0.0) {
            return;
        }
        // Only the death that triggers the lock gets the show.
        FightLockStore.FightState state = store.state(uuid);
        // With maxDeaths 3, a player with 2 recorded deaths gets the show (2 + 1 = 3) while one
        // with 1 death dies normally.
        if (state.deaths() + 1 < maxDeaths) {
            return;
        }
        // Cancelling keeps the player alive; the death itself is recorded later, when the show
        // kills them and onDeath runs.
        event.setCancelled(true);
        startFinalDeathShow(player);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getPlayer();
        if (!enabled || bypass(player)) {
            return;
        }
        // The state returned after recording this death decides between transfer and warning.
        FightLockStore.FightState state = store.recordDeath(player.getUniqueId(), player.getName(), maxDeaths, lockMillis);
        if (state.locked(System.currentTimeMillis())) {
            player.sendMessage(deathLockedMessage);
            transferLater(player, connectDelayTicks);
        } else {
            player.sendMessage(deathWarningMessage);
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        if (!enabled || bypass(event.getPlayer())) {
            return;
        }
        if (store.isLocked(event.getPlayer().getUniqueId(), System.currentTimeMillis())) {
            // Half the usual delay, never below one tick: 20 becomes 10, and 1 becomes 0, then 1.
            transferLater(event.getPlayer(), Math.max(1, connectDelayTicks / 2));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location frozen = frozenLocations.get(event.getPlayer().getUniqueId());
        if (frozen == null || event.getTo() == null) {
            return;
        }
        // Keep the player in place but allow looking around.
        Location to = frozen.clone();
        to.setYaw(event.getTo().getYaw());
        to.setPitch(event.getTo().getPitch());
        event.setTo(to);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Ordinary quits are left alone; only players mid-show are handled.
        if (!pendingFinalDeaths.contains(uuid)) {
            return;
        }
        // Leaving during the show still counts as the final death.
        cleanupFinalDeathState(event.getPlayer());
        // The show cancelled the killing blow, so without this the death would never be recorded.
        store.recordDeath(uuid, event.getPlayer().getName(), maxDeaths, lockMillis);
    }

    private void reloadLocalConfig() {
        FileConfiguration config = getConfig();
        enabled = config.getBoolean("enabled", true);
        // Floored at 1 so a death limit of zero or below still allows one death.
        maxDeaths = Math.max(1, config.getInt("max-deaths", 1));
        long lockDays = Math.max(0L, config.getLong("lock-time.days", 0L));
        long lockHours = Math.max(0L, config.getLong("lock-time.hours", 24L));
        long lockMinutes = Math.max(0L, config.getLong("lock-time.minutes", 0L));
        // With the defaults 0 days, 24 hours and 0 minutes: (0 + 24) * 60 + 0 = 1440 minutes,
        // times 60,000 gives 86,400,000 ms.
        lockMillis = (((lockDays * 24L) + lockHours) * 60L + lockMinutes) * 60L * 1000L;
        fallbackServer = config.getString("fallback-server", "LOBBY");
        connectDelayTicks = Math.max(1, config.getInt("connect-delay-ticks", 20));
        bypassPermission = config.getString("bypass-permission", "mcast.worldbehavior.fight.bypass");
        opBypass = config.getBoolean("op-bypass", false);
        lockedMessage = color(config.getString("messages.locked", "&cYou cannot return to this fight world yet."));
        deathLockedMessage = color(config.getString("messages.death-locked", "&cYou died in the fight world."));
        deathWarningMessage = color(config.getString("messages.death-warning", "&eDeath recorded."));
        showEnabled = config.getBoolean("final-death-show.enabled", true);
        // Floors keep the show at least 5 ticks long and the timer period at least 1 tick.
        showDurationTicks = Math.max(5, config.getInt("final-death-show.duration-ticks", 40));
        showIntervalTicks = Math.max(1, config.getInt("final-death-show.interval-ticks", 5));
        showParticleCount = Math.max(1, config.getInt("final-death-show.particle-count", 24));
        showSound = config.getString("final-death-show.sound", "block.amethyst_block.chime");
        showSoundVolume = (float) Math.max(0.0, config.getDouble("final-death-show.sound-volume", 1.4));
        showSoundPitch = (float) Math.max(0.1, config.getDouble("final-death-show.sound-pitch", 0.65));
    }

    private void transferLater(Player player, int delayTicks) {
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // The player may have left during the delay.
            if (!player.isOnline()) {
                return;
            }
            // With no fallback server, the locked message without colour codes becomes the kick
            // reason.
            if (fallbackServer.isBlank()) {
                player.kickPlayer(ChatColor.stripColor(lockedMessage));
                return;
            }
            proxy.connect(player, fallbackServer);
        }, Math.max(1, delayTicks));
    }

    private boolean bypass(Player player) {
        // Operators bypass only when op-bypass is set; a blank permission disables the permission
        // check.
        if (opBypass && player.isOp()) {
            return true;
        }
        return !bypassPermission.isBlank() && player.hasPermission(bypassPermission);
    }

    private void startFinalDeathShow(Player player) {
        UUID uuid = player.getUniqueId();
        // add returns false for a player already in the show, so a second trigger cannot start a
        // second task.
        if (!pendingFinalDeaths.add(uuid)) {
            return;
        }
        Location center = safeShowLocation(player.getLocation());
        World world = center.getWorld();
        // Bails out before any flag is changed, so there is nothing to restore.
        if (world == null) {
            pendingFinalDeaths.remove(uuid);
            return;
        }

        frozenLocations.put(uuid, center);
        // Recorded before the flags are changed below, so cleanup restores the player's own
        // values.
        previousGravity.put(uuid, player.hasGravity());
        previousInvulnerable.put(uuid, player.isInvulnerable());

        player.teleport(center);
        player.setVelocity(new Vector(0, 0, 0));
        player.setFallDistance(0.0F);
        player.setFireTicks(0);
        player.setGravity(false);
        player.setInvulnerable(true);
        setShowHealth(player);
        world.playSound(center, showSound, showSoundVolume, showSoundPitch);

        // Runs every interval starting now; with duration 40 and interval 5 it pulses at ages 0,
        // 5, ... 35, then finishes on the run where age reaches 40.
        new BukkitRunnable() {
            private int ageTicks;

            @Override
            public void run() {
                // Cleanup from a quit or disable removes the player, which stops this task on its
                // next run.
                if (!pendingFinalDeaths.contains(uuid)) {
                    cancel();
                    return;
                }
                if (!player.isOnline()) {
                    cleanupFinalDeathState(player);
                    cancel();
                    return;
                }
                if (ageTicks >= showDurationTicks) {
                    finishFinalDeathShow(player);
                    cancel();
                    return;
                }

                // Reapplied each run so drift, knockback or fire between runs is undone.
                player.teleport(center);
                player.setVelocity(new Vector(0, 0, 0));
                player.setFallDistance(0.0F);
                player.setFireTicks(0);
                setShowHealth(player);
                playShowPulse(world, center, ageTicks);
                ageTicks += showIntervalTicks;
            }
        }.runTaskTimer(this, 0L, showIntervalTicks);
    }

    private void playShowPulse(World world, Location center, int ageTicks) {
        Location pulseCenter = center.clone().add(0.0, 1.05, 0.0);
        world.spawnParticle(Particle.REVERSE_PORTAL, pulseCenter, showParticleCount, 0.75, 0.55, 0.75, 0.018);
        world.spawnParticle(Particle.WITCH, pulseCenter, Math.max(3, showParticleCount / 4), 0.55, 0.35, 0.55, 0.008);

        // A rotating ring that widens as the show progresses.
        double radius = 0.8 + ((double) ageTicks / Math.max(1, showDurationTicks)) * 1.4;
        for (int i = 0; i < 12; i++) {
            // Twelve points 30 degrees apart, the whole ring turning 0.18 radians per tick of age.
            double angle = (Math.PI * 2.0 * i / 12.0) + (ageTicks * 0.18);
            Location ring = pulseCenter.clone().add(
                    Math.cos(angle) * radius,
                    0.12 * Math.sin(ageTicks * 0.4),
                    Math.sin(angle) * radius
            );
            world.spawnParticle(Particle.END_ROD, ring, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    private void finishFinalDeathShow(Player player) {
        // Cleanup runs first so the player's own invulnerability is back and they are no longer
        // pending when health is set to zero.
        cleanupFinalDeathState(player);
        if (!player.isOnline()) {
            return;
        }
        UUID uuid = player.getUniqueId();
        completingFinalDeaths.add(uuid);
        player.setHealth(0.0);
        // Scheduled for the next tick, so the marker covers the death handling triggered now.
        Bukkit.getScheduler().runTask(this, () -> completingFinalDeaths.remove(uuid));
    }

    private void cleanupFinalDeathState(Player player) {
        UUID uuid = player.getUniqueId();
        pendingFinalDeaths.remove(uuid);
        frozenLocations.remove(uuid);
        // remove returns null for a player never frozen, and then that flag is not touched.
        Boolean gravity = previousGravity.remove(uuid);
        Boolean invulnerable = previousInvulnerable.remove(uuid);
        if (player.isOnline()) {
            if (gravity != null) {
                player.setGravity(gravity);
            }
            if (invulnerable != null) {
                player.setInvulnerable(invulnerable);
            }
            player.setFallDistance(0.0F);
        }
    }

    private void setShowHealth(Player player) {
        double maxHealth = player.getAttribute(Attribute.MAX_HEALTH) == null ? 20.0 : player.getAttribute(Attribute.MAX_HEALTH).getValue();
        // Leaves the player at 1 health, or at max health if lower, never below 0.5: max 20 gives
        // 1.0, max 0.6 gives 0.6, max 0.2 gives 0.5.
        player.setHealth(Math.max(0.5, Math.min(1.0, maxHealth)));
    }

    private Location safeShowLocation(Location location) {
        Location result = location.clone();
        World world = result.getWorld();
        if (world == null) {
            return result;
        }
        // Keeps the centre 3 blocks above the world floor and 2 below its ceiling before lifting
        // out of blocks.
        double minY = world.getMinHeight() + 3.0;
        double maxY = world.getMaxHeight() - 2.0;
        if (result.getY() < minY) {
            result.setY(minY);
        } else if (result.getY() > maxY) {
            result.setY(maxY);
        }
        // Move up out of solid blocks, a few steps at most.
        for (int i = 0; i < 6 && result.getBlock().isSolid(); i++) {
            result.add(0.0, 1.0, 0.0);
        }
        return result;
    }

    private static String color(String value) {
        // A missing config string becomes an empty message instead of failing.
        return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
    }

    private void saveResourceIfMissing(String path) {
        File file = new File(getDataFolder(), path);
        // Copies the bundled file only when absent, so edits on disk are kept.
        if (!file.isFile()) {
            saveResource(path, false);
        }
    }
}
