// Stand-in for Paper 1.21.1's API: what a plug-in's plugin.yml says of it.
package io.papermc.paper.plugin.configuration;

import java.util.List;
import java.util.Map;

/**
 * Paper's PluginMeta is an interface; this stub reads a raw map.
 */
public class PluginMeta {
    private final Map<String, Object> yaml;

    public PluginMeta(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        return (String) yaml.get("name");
    }

    public String getMainClass() {
        return (String) yaml.get("main");
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    @SuppressWarnings("unchecked")
    public List<String> getAuthors() {
        return (List<String>) yaml.getOrDefault("authors", List.of());
    }
}
