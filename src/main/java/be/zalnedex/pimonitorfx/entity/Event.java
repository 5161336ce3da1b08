/*
 * Parses one pipe-separated line into an immutable event, and orders events by date.
 */
package be.zalnedex.pimonitorfx.entity;

import java.util.logging.Level;

/**
 * One log line of a Pi, read from the raw line
 * "{epoch ms}|{consumer key}|{host}|{address}|{LEVEL}|{TYPE}|{message}". The message is the rest
 * of the line, pipes included.
 */
public class Event implements Comparable<Event> {

    public enum MessageType { LOG, ONLINE, EVENT, PING, ACTION }

    private final long date;
    private final String cid;
    private final String host;
    private final String address;
    private final Level level;
    private final MessageType type;
    private final String message;

    public Event(String rawLine) {
        // The limit of 7 keeps any further pipes inside the message, so a message
        // "CHECKIN|version=2" stays whole for getPiSnapshot to split again. A line with fewer than
        // seven fields throws ArrayIndexOutOfBoundsException.
        String[] fields = rawLine.split("\\|", 7);
        date = Long.parseLong(fields[0]);
        cid = fields[1];
        host = fields[2];
        address = fields[3];
        // Level.parse accepts a level name or number, and throws IllegalArgumentException for an
        // unknown one, as valueOf does on the next line for an unknown type.
        level = Level.parse(fields[4]);
        type = MessageType.valueOf(fields[5]);
        message = fields[6];
    }

    public long getDate() {
        return date;
    }

    public String getCid() {
        return cid;
    }

    public String getHost() {
        return host;
    }

    public String getAddress() {
        return address;
    }

    public String getLevel() {
        return level.getName();
    }

    public Level getLogLevel() {
        return level;
    }

    public MessageType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Oldest first.
     */
    @Override
    public int compareTo(Event other) {
        // Only dates are compared, so two different events of the same millisecond compare as
        // equal.
        return Long.compare(date, other.date);
    }
}
