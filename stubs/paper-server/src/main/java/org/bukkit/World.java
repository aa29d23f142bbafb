// Stand-in of the Paper server: a world.
package org.bukkit;

public interface World {

    String getName();

    Environment getEnvironment();

    long getSeed();

    WorldType getWorldType();

    Difficulty getDifficulty();

    enum Environment {
        /**
         * Bukkit also has CUSTOM, which this enum lacks.
         */
        NORMAL(0), NETHER(-1), THE_END(1);

        private final int id;

        Environment(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
