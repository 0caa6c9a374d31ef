/**
 * Base for the collectors, each recording one group of device capabilities.
 */
public abstract class InfoCollector {

    // Public methods  ----------------------------------------------------------

    /**
     * Extracts and calculates additional platform info.
     *
     * @param pInfo platform info of the tested device
     */
    public abstract void collect(PlatformInfo pInfo);


}
