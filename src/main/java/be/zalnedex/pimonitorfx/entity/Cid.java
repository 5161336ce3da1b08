package be.zalnedex.pimonitorfx.entity;

import java.util.List;
import java.util.Optional;

import javafx.beans.Observable;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * A device of a card system, watched through its Pi.
 */
public class Cid {

    private final String consumerKey;
    private final String name;
    private final CardSystem cardSystem;
    private final List<Balie> balies;
    private final CultureEvent actualEvent;
    private Optional<Pi> pi = Optional.empty();
    /**
     * Counts the times new Pi information came in, so that a list extracting it tests the CID
     * again.
     */
    private final IntegerProperty piInformation = new SimpleIntegerProperty();

    public Cid(String consumerKey, String name, CardSystem cardSystem, List<Balie> balies, CultureEvent actualEvent) {
        this.consumerKey = consumerKey;
        this.name = name;
        this.cardSystem = cardSystem;
        this.balies = balies;
        this.actualEvent = actualEvent;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getName() {
        return name;
    }

    public CardSystem getCardSystem() {
        return cardSystem;
    }

    public List<Balie> getBalies() {
        return balies;
    }

    public Optional<Pi> getPi() {
        return pi;
    }

    /**
     * A present Pi gets this CID's actual event.
     */
    public void setPi(Optional<Pi> pi) {
        this.pi = pi;
        pi.ifPresent(p -> p.setActualCurrentEvent(actualEvent));
    }

    public void piInit(Pi pi) {
        setPi(Optional.of(pi));
    }

    public void piInformationBecameAvailable(Pi pi) {
        piInformation.set(piInformation.get() + 1);
    }

    public Observable piInformation() {
        return piInformation;
    }
}
