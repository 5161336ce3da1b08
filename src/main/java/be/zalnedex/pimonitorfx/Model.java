/*
 * Holds, in one shared instance, the state the views read and write: the events, the card systems
 * and CIDs, the selected CID and the production-only setting. Callers change the returned lists
 * and properties directly, since the getters hand out the fields themselves.
 */
package be.zalnedex.pimonitorfx;

import be.zalnedex.pimonitorfx.entity.CardSystem;
import be.zalnedex.pimonitorfx.entity.Cid;
import be.zalnedex.pimonitorfx.entity.Event;

import java.util.Optional;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * What the windows share: the events, the card systems and CIDs of the user, the selected CID and
 * the settings.
 */
public class Model {

    /**
     * Created when the class loads, so getInstance needs no locking and returns the same object on
     * each call.
     */
    private static final Model INSTANCE = new Model();

    private final ObservableList<Event> events = FXCollections.observableArrayList();
    private final ObservableList<CardSystem> cardSystems = FXCollections.observableArrayList();
    /**
     * Reports an update of a CID when new information of its Pi is available.
     */
    private final ObservableList<Cid> cardSystemCids = FXCollections.observableArrayList(cid -> new Observable[]{cid.piInformation()});
    private final ObjectProperty<Cid> selectedCid = new SimpleObjectProperty<>();
    private final BooleanProperty showProductionOnly = new SimpleBooleanProperty(false);

    private Model() {
    }

    public static Model getInstance() {
        return INSTANCE;
    }

    public ObservableList<Event> events() {
        return events;
    }

    public ObservableList<CardSystem> cardSystems() {
        return cardSystems;
    }

    public ObservableList<Cid> cardSystemCids() {
        return cardSystemCids;
    }

    public ObjectProperty<Cid> selectedCid() {
        return selectedCid;
    }

    public BooleanProperty showProductionOnly() {
        return showProductionOnly;
    }

    /**
     * Searches the list in order and returns the first CID with an equal consumer key. It is empty
     * when none matches, as it is before any login has filled the list.
     */
    public Optional<Cid> getCidByConsumerKey(String consumerKey) {
        return cardSystemCids.stream().filter(cid -> cid.getConsumerKey().equals(consumerKey)).findFirst();
    }
}
