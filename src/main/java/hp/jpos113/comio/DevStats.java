/*
 * Holds device statistics as public String fields with no behavior, so callers set and read each
 * value directly.
 */
package hp.jpos113.comio;

/**
 * Class for representing the Device Statistics
 */
public class DevStats {

    public String deviceName;
    public String unifiedPOSVersion;
    public String deviceCategory;
    public String manufacturerName;
    public String modelName;
    public String serialNumber;
    public String manufactureDate;
    public String mechanicalRevision;
    public String firmwareRevision;
    public String interfaceType;
    public String installationDate;
    /**
     * The counts are stored as Strings, so they must be parsed before any arithmetic.
     */
    public String hoursPoweredCount;
    public String communicationErrorCount;
    public String drawerGoodOpenCount;
    public String drawerFailedOpenCount;

    /**
     * Leaves every field null until a caller assigns it.
     */
    public DevStats() {

    }


}
