/*
 * Immutable id and name of a card system; equality is identity, since equals is not overridden.
 */
package be.zalnedex.pimonitorfx.entity;

public class CardSystem {

    private final int id;
    private final String name;

    public CardSystem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
