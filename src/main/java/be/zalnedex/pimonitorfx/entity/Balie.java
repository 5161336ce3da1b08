/*
 * Immutable holder of a Balie's name, set once when built.
 */
package be.zalnedex.pimonitorfx.entity;

public class Balie {

    private final String name;

    public Balie(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
