package be.zalnedex.pimonitorfx;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class Constants {

    /**
     * The system's zone, since dates are also made from LocalDateTime.now().
     */
    public static final ZoneId ZONE = ZoneId.systemDefault();

    private Constants() {
    }

    public static String formatEpochMilli(long epochMilli, DateTimeFormatter formatter) {
        return formatter.format(Instant.ofEpochMilli(epochMilli).atZone(ZONE));
    }
}
