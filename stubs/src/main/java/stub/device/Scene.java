package stub.device;

/**
 * Stands in for what the tracker device sees in front of it: one SMR (or none; at power-up it sits
 * at the home pointing), whether the beam is locked on it (target.state), what the cameras of a
 * TrackerCypher or TrackerVector see of it (the target_camera.* tags) and the commands that bring
 * the beam onto it: fr (search: radius, or radius at a distance), force_gesture (pixels; -1 -1:
 * the target the cameras see), force_gesture2 (angles), moveaxis and set_camera_mode. The camera
 * of the Cypher counts rows upwards, the Vector's downwards.
 */
public class Scene
{
    static final int WIDTH = 640;
    static final int HEIGHT = 480;

    private final TrackerDevice device;
    private final double rows;
    private double[] target;

    /** target: az, zen (rad) and distance (m) of the SMR at power-up. */
    Scene(TrackerDevice device, boolean rowsUp, double[] target)
    {
        this.device = device;
        this.rows = rowsUp ? 1 : -1;
        this.target = target;
    }

    /** Puts the SMR at these tracker angles (rad) and distance (m). */
    public void place(double az, double zen, double dist)
    {
        synchronized (device) {
            target = new double[] {az, zen, dist};
        }
    }

    /** Takes the SMR away. */
    public void clear()
    {
        synchronized (device) {
            target = null;
        }
    }

    /** Angle between the beam and the direction to the SMR. */
    private double gap()
    {
        double az = device.get("az"), zen = device.get("zen");
        double dot = Math.sin(zen) * Math.sin(target[1]) * Math.cos(az - target[0]) + Math.cos(zen) * Math.cos(target[1]);
        return Math.acos(Math.min(1, dot));
    }

    /** The SMR's pixel in the camera image, null if it is not in view. */
    double[] pixel()
    {
        if (target == null) return null;
        double s = device.get("scale"), zen = device.get("zen");
        double x = device.get("cx") - Math.IEEEremainder(target[0] - device.get("az"), 2 * Math.PI) * Math.sin(zen) / s;
        double y = device.get("cy") + rows * (zen - target[1]) / s;
        return x >= 0 && x < WIDTH && y >= 0 && y < HEIGHT ? new double[] {x, y} : null;
    }

    /** Brings the tags it computes up to date (called before every tag read). */
    void see()
    {
        boolean locked = target != null && gap() * target[2] <= 0.002;
        double[] p = pixel();
        device.set("lock", locked ? 2 : 0);
        device.set("psd", locked ? 0.5 : 0);
        device.set("camx", p == null ? Double.NaN : p[0]);
        device.set("camy", p == null ? Double.NaN : p[1]);
        device.set("camdist", p == null ? Double.NaN : target[2]);
        device.set("camcount", p == null ? 0 : 1);
    }

    private void aim(double az, double zen)
    {
        device.set("az", az);
        device.set("zen", zen);
    }

    /** Servos the beam onto the SMR; the distance is then the SMR's. */
    private void lockOn()
    {
        aim(target[0], target[1]);
        device.set("dist", target[2]);
    }

    /** Runs the commands named above; null for any other. */
    String command(String[] w)
    {
        String c = w[0];
        if (c.equals("set_camera_mode")) return "200 Cameras reset";
        if (!c.equals("force_gesture") && !c.equals("force_gesture2") && !c.equals("fr") && !c.equals("moveaxis")) return null;
        if (device.get("motors") != 1) return "556 05 Motors are off";
        double a = Double.parseDouble(w[1].replace("?", ""));
        String second = w.length > 2 ? w[2].replace("?", "") : "";
        double b = second.length() > 0 && !second.startsWith("--") ? Double.parseDouble(second) : Double.NaN;
        if (c.equals("fr")) {
            if (target == null || gap() > (Double.isNaN(b) ? a : Math.atan(a / b))) return "556 0D Target not found";
            lockOn();
            return "200 Target found";
        }
        if (!c.equals("force_gesture")) aim(a, b);
        else if (a >= 0) {
            double s = device.get("scale"), zen = device.get("zen");
            aim(device.get("az") + (device.get("cx") - a) * s / Math.sin(zen), zen - rows * (b - device.get("cy")) * s);
        }
        if (!c.equals("moveaxis") && pixel() != null) lockOn();
        return "200 Done";
    }
}
