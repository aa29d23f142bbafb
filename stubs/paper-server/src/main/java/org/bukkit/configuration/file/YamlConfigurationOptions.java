// Stand-in of the Paper server: how a YAML configuration copies defaults and what header it writes.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    private final FileConfiguration configuration;
    private String header;

    YamlConfigurationOptions(FileConfiguration configuration) {
        this.configuration = configuration;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        configuration.setCopyDefaults(value);
        return this;
    }

    public boolean copyDefaults() {
        return configuration.isCopyDefaults();
    }

    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }

    public String header() {
        return header;
    }
}
