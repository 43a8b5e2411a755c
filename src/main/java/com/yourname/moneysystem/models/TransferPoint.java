/*
 * A saved ATM: its id, location, creator name and creation time; only the id can be read back
 * through a getter.
 */
package com.yourname.moneysystem.models;

import org.bukkit.Location;

public class TransferPoint {
    private final int id;
    private final Location location;
    private final String creator;
    private final long created;

    public TransferPoint(int id, Location location, String creator, long created) {
        this.id = id;
        this.location = location;
        this.creator = creator;
        this.created = created;
    }

    public int getId() {
        return id;
    }
}
