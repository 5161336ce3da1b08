/*
 * Holds what is known of one Pi: host, address, boot time, type, a config read from a
 * "key=value|..." string, an event list, the last activity time and two action counters. A
 * listener set up in the constructor updates the counters as events are added to the list.
 * lastActivity moves only forward, through touch, and activityStatus derives UNKNOWN, ACTIVE or
 * INACTIVE from it. currentEvent and actualCurrentEvent hold culture events, the latter set from
 * the CID by Cid.setPi.
 */
package be.zalnedex.pimonitorfx.entity;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.logging.Level;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * The Raspberry Pi of one CID, kept up to date from its events.
 */
public class Pi {

    public enum CidType { CHECKIN, KIOSK }

    public enum ActivityStatus { UNKNOWN, ACTIVE, INACTIVE }

    /**
     * A Pi whose last activity is older than this is inactive.
     */
    private static final long ACTIVE_MILLIS = 5 * 60 * 1000L;

    private final String cid;
    private boolean known;
    private String hostName;
    private String address;
    private long lastBoot;
    private CidType cidType;
    private String eventError;
    private long timeShift;
    /**
     * Stays null until setConfig is called; until then the property getters below answer
     * "unknown".
     */
    private Properties properties;
    private final ObservableList<Event> events = FXCollections.observableArrayList();
    private final LongProperty lastActivity = new SimpleLongProperty();
    private final IntegerProperty numberSucceededActions = new SimpleIntegerProperty();
    private final IntegerProperty numberFailedActions = new SimpleIntegerProperty();
    private final ObjectProperty<CultureEvent> currentEvent = new SimpleObjectProperty<>();
    private final ObjectProperty<CultureEvent> actualCurrentEvent = new SimpleObjectProperty<>();

    public Pi(String cid) {
        // A Pi made from a CID alone counts as known.
        this(cid, true);
    }

    public Pi(String cid, boolean known) {
        this.cid = cid;
        this.known = known;
        // An ACTION event below WARNING is a succeeded action, any other a failed one.
        events.addListener((ListChangeListener.Change<? extends Event> change) -> {
            // One change can hold several parts, so all of them are walked. Removals are ignored,
            // so the counters never go down when events leave the list.
            while (change.next()) {
                change.getAddedSubList().stream()
                        .filter(e -> e.getType() == Event.MessageType.ACTION)
                        .forEach(e -> {
                            // For example, an ACTION at INFO (800) counts as succeeded, while one
                            // at WARNING (900) or SEVERE counts as failed.
                            IntegerProperty count = e.getLogLevel().intValue() < Level.WARNING.intValue() ? numberSucceededActions : numberFailedActions;
                            count.set(count.get() + 1);
                        });
            }
        });
    }

    public String getCid() {
        return cid;
    }

    public boolean isKnown() {
        return known;
    }

    public void setKnown(boolean known) {
        this.known = known;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getLastBoot() {
        return lastBoot;
    }

    public void setLastBoot(long lastBoot) {
        this.lastBoot = lastBoot;
    }

    public CidType getCidType() {
        return cidType;
    }

    public void setCidType(CidType cidType) {
        this.cidType = cidType;
    }

    public String getEventError() {
        return eventError;
    }

    public void setEventError(String eventError) {
        this.eventError = eventError;
    }

    /**
     * Seconds between the Pi's clock and this one's, as the last PING told.
     */
    public void setTimeShift(long timeShift) {
        this.timeShift = timeShift;
    }

    public ObservableList<Event> events() {
        return events;
    }

    /**
     * Reads the "key=value" pairs of the config, separated by "|".
     */
    public void setConfig(String config) {
        Properties configProperties = new Properties();
        try {
            // Turning each pipe into a line break lets Properties read the pairs;
            // "version=2|production=true" gives version 2 and production true. If a key repeats,
            // the later value wins.
            configProperties.load(new StringReader(config.replace('|', '\n')));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // The new Properties replaces the old one whole, so keys missing from a later config are
        // gone.
        properties = configProperties;
    }

    /**
     * Null until a config is set.
     */
    public Properties getProperties() {
        return properties;
    }

    public String getVersion() {
        return getProperty("version");
    }

    public String getPrivateIpAddresses() {
        return getProperty("privateIpAddresses");
    }

    public boolean goesToProduction() {
        // Only the exact text "true" counts; a missing config or key gives "unknown", and so
        // false.
        return "true".equals(getProperty("production"));
    }

    private String getProperty(String key) {
        // A missing config and a missing key give the same default, so callers can't tell them
        // apart.
        return properties == null ? "unknown" : properties.getProperty(key, "unknown");
    }

    /**
     * Keeps the latest of the last activity and date.
     */
    public void touch(long date) {
        // Math.max keeps lastActivity from moving back when an older date is touched after a newer
        // one: touching 2000 and then 1000 leaves 2000.
        lastActivity.set(Math.max(lastActivity.get(), date));
    }

    /**
     * Epoch milliseconds of the last activity seen, 0 for none.
     */
    public LongProperty lastActivityProperty() {
        return lastActivity;
    }

    /**
     * Each call creates a new binding that depends only on lastActivity.
     */
    public ObjectBinding<ActivityStatus> activityStatus() {
        return Bindings.createObjectBinding(() -> {
            // 0 is the property's initial value, so it means that nothing was touched yet.
            if (lastActivity.get() == 0) return ActivityStatus.UNKNOWN;
            // The clock is read when the binding computes its value, and it is invalidated only by
            // changes of lastActivity. With the five-minute limit, activity 300000 ms ago is still
            // ACTIVE and 300001 ms ago is INACTIVE.
            return System.currentTimeMillis() - lastActivity.get() <= ACTIVE_MILLIS ? ActivityStatus.ACTIVE : ActivityStatus.INACTIVE;
        }, lastActivity);
    }

    public IntegerProperty numberSucceededActionsProperty() {
        return numberSucceededActions;
    }

    public IntegerProperty numberFailedActionsProperty() {
        return numberFailedActions;
    }

    public ObjectProperty<CultureEvent> currentEventProperty() {
        return currentEvent;
    }

    public CultureEvent getCurrentEvent() {
        return currentEvent.get();
    }

    public void setCurrentEvent(CultureEvent currentEvent) {
        this.currentEvent.set(currentEvent);
    }

    /**
     * The event that the CID's card system says the CID is set to.
     */
    public ObjectProperty<CultureEvent> actualCurrentEventProperty() {
        return actualCurrentEvent;
    }

    public CultureEvent getActualCurrentEvent() {
        return actualCurrentEvent.get();
    }

    /**
     * Cid.setPi calls this with the CID's event, which is null when getCids found no cdbid for the
     * CID.
     */
    public void setActualCurrentEvent(CultureEvent actualCurrentEvent) {
        this.actualCurrentEvent.set(actualCurrentEvent);
    }
}
