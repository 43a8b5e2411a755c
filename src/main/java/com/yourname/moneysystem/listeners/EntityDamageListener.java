package com.yourname.moneysystem.listeners;

import com.yourname.moneysystem.MoneySystem;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

/**
 * Listener bảo vệ System Villagers khỏi bị tấn công/phá hủy
 *
 * Cancels damage to and interaction with shop and quest villagers and ATM hologram armor
 * stands.
 */
public class EntityDamageListener implements Listener {
    
    private final MoneySystem plugin;
    
    public EntityDamageListener(MoneySystem plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        Entity entity = event.getEntity();
        
        // Bảo vệ System Villagers
        if (plugin.getVillagerManager().isShopVillager(entity) || 
            plugin.getVillagerManager().isQuestVillager(entity)) {
            event.setCancelled(true);
            return;
        }
        
        // Bảo vệ ATM Hologram (ArmorStand)
        if (entity instanceof ArmorStand armorStand) {
            if (plugin.getTransferManager().isATMHologram(armorStand)) {
                event.setCancelled(true);
            }
        }
    }
    
    /**
     * EntityDamageByEntityEvent is a subtype of EntityDamageEvent, so onEntityDamage also handles
     * these hits. This handler adds the warning to the attacking player.
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        Entity entity = event.getEntity();
        Entity damager = event.getDamager();
        
        // Block tấn công System Villagers
        if (plugin.getVillagerManager().isShopVillager(entity) || 
            plugin.getVillagerManager().isQuestVillager(entity)) {
            event.setCancelled(true);
            
            // Thông báo cho player (nếu là player tấn công)
            if (damager instanceof Player player) {
                plugin.getMessageUtil().send(player, "villager.protected");
            }
            return;
        }
        
        // Bảo vệ ATM Hologram
        if (entity instanceof ArmorStand armorStand) {
            if (plugin.getTransferManager().isATMHologram(armorStand)) {
                event.setCancelled(true);
            }
        }
    }
    
    @EventHandler
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        // No instanceof check is needed here because getRightClicked already returns an
        // ArmorStand.
        ArmorStand armorStand = event.getRightClicked();
        
        // Block tương tác với ATM Hologram
        if (plugin.getTransferManager().isATMHologram(armorStand)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("§c✖ This ATM hologram is protected!");
        }
    }
    
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // Bảo vệ ATM hologram khỏi tương tác
        Entity entity = event.getRightClicked();
        if (entity instanceof ArmorStand armorStand) {
            if (plugin.getTransferManager().isATMHologram(armorStand)) {
                event.setCancelled(true);
            }
        }
    }
}
