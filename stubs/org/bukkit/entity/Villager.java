// Stand-in for the Bukkit API: a villager.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/**
 * Lists only two professions and one villager type, unlike Bukkit's many.
 */
public class Villager extends Entity {
    public enum Profession { LIBRARIAN, CLERIC }

    public enum Type { PLAINS }

    private Profession profession;
    private Type villagerType;

    public Villager(Location location) {
        super(EntityType.VILLAGER, location, UUID.randomUUID());
    }

    public void setProfession(Profession profession) {
        this.profession = profession;
    }

    public void setVillagerType(Type villagerType) {
        this.villagerType = villagerType;
    }
}
