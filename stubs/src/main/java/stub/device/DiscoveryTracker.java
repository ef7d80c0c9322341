package stub.device;

/**
 * One tracker presented by the Discovery stand-in, with the settings it reports and that its
 * commands change. An old-protocol tracker has a decimal serial number (sent as a dotted quad)
 * and may have wireless; a TrackerV2 tracker has an id, a wired eth1 (DHCP or static) and may
 * have a wlan0.
 */
public class DiscoveryTracker
{
    public static final int NO_WIFI = 0, WIFI_ON = 1, WIFI_OFF = 2;

    final boolean v2;
    final String serial;
    String ip;
    String mask;
    boolean dhcp;
    int wifi;
    String wifiIp;
    String wifiMask;

    private DiscoveryTracker(boolean v2, String serial, String ip, String mask, boolean dhcp, int wifi, String wifiIp,
            String wifiMask)
    {
        this.v2 = v2;
        this.serial = serial;
        this.ip = ip;
        this.mask = mask;
        this.dhcp = dhcp;
        this.wifi = wifi;
        this.wifiIp = wifiIp;
        this.wifiMask = wifiMask;
    }

    /** Old protocol; wifi is NO_WIFI, WIFI_ON or WIFI_OFF, and wifiIp its wireless address. */
    public static DiscoveryTracker old(long serial, String ip, String mask, int wifi, String wifiIp)
    {
        return new DiscoveryTracker(false, String.valueOf(serial), ip, mask, false, wifi, wifiIp, null);
    }

    /** TrackerV2; a null wifiIp means it has no wlan0, wifiMask is the mask of wlan0. */
    public static DiscoveryTracker v2(String id, String ip, String mask, boolean dhcp, String wifiIp, String wifiMask)
    {
        return new DiscoveryTracker(true, id, ip, mask, dhcp, wifiIp == null ? NO_WIFI : WIFI_ON, wifiIp, wifiMask);
    }
}
