package stub.device;

import java.util.Arrays;

/**
 * Stands in for more of a tracker device: its clock since power-up (tags of role uptime, in
 * seconds) and smart warm-up (warming is 1 until the uptime reaches warmup), the zero correction
 * an init makes (zerotime, zerostatus), the weather readings (roles air_temperature,
 * air_pressure, humidity with .status, .source 1 hardware or 2 manual, and .manual) taken from
 * the hardware sensors or the manual values, battery alarm words from the charge (batteryN,
 * batteryN.alarm), the LED triad, gesture control (gesture), savecfg, reboot and home with
 * target_required.
 */
public class Extras
{
    private static final String[] WEATHER = {"air_temperature", "air_pressure", "humidity"};
    private static final String[] SERVO = {"az", "zen", "dist", "motors", "tracking", "encoder", "zerostatus"};
    private final TrackerDevice device;
    private final double[] sensors = new double[WEATHER.length];
    private long boot = System.currentTimeMillis();
    private volatile String led = "";

    Extras(TrackerDevice device)
    {
        this.device = device;
        for (int i = 0; i < WEATHER.length; i++) sensors[i] = device.get(WEATHER[i]);
    }

    /** The LED triad's colours and period as last set, e.g. "blue yellow 15". */
    public String led()
    {
        return led;
    }

    private long uptime()
    {
        return (System.currentTimeMillis() - boot) / 1000;
    }

    /** Brings the tags it computes up to date (called before every tag read). */
    void refresh()
    {
        long up = uptime();
        device.set("uptime", up);
        device.set("warming", device.get("warmup") > up ? 1 : 0);
        for (int i = 0; i < WEATHER.length; i++) {
            boolean manual = device.get(WEATHER[i] + ".source") == 2;
            device.set(WEATHER[i], manual ? device.get(WEATHER[i] + ".manual") : sensors[i]);
            device.set(WEATHER[i] + ".status", manual ? 0x40 : 0);
        }
        for (int n = 1; n <= 2; n++) {
            device.set("battery" + n + ".alarm", 0xC0 | (device.get("battery" + n) <= 10 ? 0x200 : 0));
        }
    }

    /** Runs the commands named above (init only notes its time); null for any other. */
    String command(String[] w)
    {
        String c = w[0];
        if (c.equals("init")) {
            device.set("zerotime", uptime());
            device.set("zerostatus", 0);
            return null;
        }
        if (c.equals("led")) {
            String light = w.length < 4 ? "" : String.join(" ", Arrays.copyOfRange(w, 2, w.length - 1));
            if (!Arrays.asList("yellow", "blue", "blue yellow").contains(light) || !w[1].equals("triad")
                || !Arrays.asList("0", "1", "2", "5", "15").contains(w[w.length - 1])) return "501 Bad LED setting";
            led = light + " " + w[w.length - 1];
            return "200 OK";
        }
        if (c.equals("gesture_ctrl")) {
            device.set("gesture", w.length > 1 && w[1].equals("on") ? 1 : 0);
            return "200 OK";
        }
        if (c.equals("savecfg")) return "200 Configuration saved";
        if (c.equals("reboot")) {
            boot = System.currentTimeMillis();
            for (String role : SERVO) device.reset(role);
            return "200 Rebooting";
        }
        return null;
    }

    /** The reply to home: with target_required it fails if the beam holds no target afterwards. */
    String homed(String[] w)
    {
        device.scene().see();
        if (Arrays.asList(w).contains("target_required") && device.get("lock") != 2) return "556 0D Target not found";
        return "200 Home";
    }
}
