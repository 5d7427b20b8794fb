// Stand-in for Paper 1.21.1's API: a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
