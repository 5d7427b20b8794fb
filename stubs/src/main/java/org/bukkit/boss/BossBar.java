// Stand-in for Paper 1.21.1's API: a boss bar, printed for each of its players whenever it changes.
package org.bukkit.boss;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final BarColor color;
    private final BarStyle style;
    private String title;
    private double progress = 1.0;
    private boolean visible = true;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    private void showTo(Player player) {
        if (visible) {
            player.show("boss bar (" + color + ", " + Math.round(progress * 100) + "%): " + title);
        }
    }

    public void addPlayer(Player player) {
        players.add(player);
        showTo(player);
    }

    public void removeAll() {
        players.forEach(player -> player.show("boss bar removed"));
        players.clear();
    }

    public void setTitle(String title) {
        this.title = title;
        players.forEach(this::showTo);
    }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        // Stored, but not shown to players until the next title change or addPlayer, whereas Paper
        // sends new progress to each viewer.
        this.progress = progress;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
