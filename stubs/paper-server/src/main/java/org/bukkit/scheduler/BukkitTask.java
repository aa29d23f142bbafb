// Stand-in of the Paper server: a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {

    int getTaskId();

    void cancel();
}
