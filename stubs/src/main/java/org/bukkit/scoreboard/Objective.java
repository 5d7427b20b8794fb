// Stand-in for Paper 1.21.1's API: a named objective with its entries' scores.
package org.bukkit.scoreboard;

import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Unlike Paper, setting SIDEBAR does not take that slot from the board's other objectives, and a
 * second unregister passes silently where Paper throws.
 */
public class Objective {
    private final Scoreboard board;
    private final String name;
    private final Component displayName;
    private final Map<String, Integer> scores = new ConcurrentHashMap<>();
    DisplaySlot displaySlot;

    Objective(Scoreboard board, String name, Component displayName) {
        this.board = board;
        this.name = name;
        this.displayName = displayName;
    }

    public void setDisplaySlot(DisplaySlot slot) {
        displaySlot = slot;
    }

    public Score getScore(String entry) {
        return score -> scores.put(entry, score);
    }

    public void unregister() {
        board.objectives.remove(name);
    }

    @Override
    public String toString() {
        StringJoiner text = new StringJoiner(" | ", PlainTextComponentSerializer.plainText().serialize(displayName) + ": ", "");
        scores.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(entry -> text.add(entry.getKey()));
        return text.toString();
    }
}
