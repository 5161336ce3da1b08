package be.zalnedex.pimonitorfx;

import be.zalnedex.pimonitorfx.entity.Event;

import java.util.logging.Level;

/**
 * Includes the events of a level or a lower one from a date on. A logs query can't ask for it.
 */
public class EventMaxLevelIncludePredicate extends EventIncludePredicate {

    public EventMaxLevelIncludePredicate(Level level, long fromDate) {
        super(level, fromDate);
    }

    @Override
    public boolean test(Event event) {
        return event.getLogLevel().intValue() <= level.intValue() && event.getDate() >= fromDate;
    }

    @Override
    public boolean canUseInQuery() {
        return false;
    }
}
