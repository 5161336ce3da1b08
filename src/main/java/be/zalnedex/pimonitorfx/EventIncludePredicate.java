package be.zalnedex.pimonitorfx;

import be.zalnedex.pimonitorfx.entity.Event;

import java.util.function.Predicate;
import java.util.logging.Level;

/**
 * Includes the events of one level from a date on.
 */
public class EventIncludePredicate implements Predicate<Event> {

    protected final Level level;
    protected final long fromDate;

    public EventIncludePredicate(Level level, long fromDate) {
        this.level = level;
        this.fromDate = fromDate;
    }

    @Override
    public boolean test(Event event) {
        return event.getLogLevel().intValue() == level.intValue() && event.getDate() >= fromDate;
    }

    public boolean canUseInQuery() {
        return true;
    }

    /**
     * The "include" parameter of a logs query: "{LEVEL}:{fromDate}".
     */
    public String asQueryString() {
        return level.getName() + ":" + fromDate;
    }
}
