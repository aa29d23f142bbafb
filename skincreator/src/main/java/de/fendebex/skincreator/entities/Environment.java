package de.fendebex.skincreator.entities;

/**
 * Where the plugin runs: LOCAL with a local.txt in the data folder, DEVELOPMENT with a dev.txt,
 * PRODUCTION otherwise.
 */
public enum Environment {
    LOCAL,
    DEVELOPMENT,
    PRODUCTION
}
