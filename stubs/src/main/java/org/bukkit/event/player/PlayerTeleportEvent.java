// Stand-in for Paper 1.21.1's API: only the causes of a teleport.
package org.bukkit.event.player;

public class PlayerTeleportEvent {
    public enum TeleportCause {
        PLUGIN
    }
}
