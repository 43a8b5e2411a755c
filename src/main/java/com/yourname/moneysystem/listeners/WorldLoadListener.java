/*
 * Logs each loaded world, then uses the Bukkit scheduler to recover that world's system villagers
 * after 40 ticks and its marked ATMs after 60 ticks, both on the main thread.
 */
package com.yourname.moneysystem.listeners;

import com.yourname.moneysystem.MoneySystem;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;

public class WorldLoadListener implements Listener {
    private final MoneySystem plugin;
    
    public WorldLoadListener(MoneySystem plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        plugin.getLogger().info("World loaded: " + event.getWorld().getName());
        plugin.getLogger().info("Shop villagers will be reloaded from database");
        // The two delays set the order: villager recovery runs 20 ticks, about one second at 20
        // ticks per second, before ATM recovery.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            plugin.getVillagerManager().recoverSystemVillagersInWorld(event.getWorld());
        }, 40L);
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            plugin.getTransferManager().recoverMarkedATMsInWorld(event.getWorld());
        }, 60L);
    }

}
