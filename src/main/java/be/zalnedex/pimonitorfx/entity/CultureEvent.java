package be.zalnedex.pimonitorfx.entity;

/**
 * The culture event a CID checks in for. Its number is not kept, since nothing shows it.
 */
public class CultureEvent {

    private final String cdbid;
    private final boolean autodetected;
    private final long usedSince;
    private final String title;

    public CultureEvent(String cdbid, long number, boolean autodetected, long usedSince, String title) {
        this.cdbid = cdbid;
        this.autodetected = autodetected;
        this.usedSince = usedSince;
        this.title = title;
    }

    public String getCdbid() {
        return cdbid;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAutodetected() {
        return autodetected;
    }

    public long getUsedSince() {
        return usedSince;
    }
}
