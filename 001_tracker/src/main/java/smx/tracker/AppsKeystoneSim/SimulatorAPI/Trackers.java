package smx.tracker.AppsKeystoneSim.SimulatorAPI;

/**
 * A simulated tracker: name, IP address, the target on its TMR nest ("" if none) and its pose
 * (position x, y, z in metres and rotation rx, ry, rz in radians).
 */
public class Trackers {
    private String name = "";

    private String ipAddress = "";

    private String classmate = "";

    private double position[] = new double[3];

    private double rotation[] = new double[3];

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public void setIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getClassmate() {
        return classmate;
    }

    public void setClassmate(String targetName) {
        classmate = targetName;
    }

    public double[] getPosition() {
        return position;
    }

    public double[] getRotation() {
        return rotation;
    }

    public void setAbsPosition(double pos[], double rot[]) {
        // The arrays are cloned, so the caller may reuse its own afterwards.
        position = pos.clone();
        rotation = rot.clone();
    }

    public Object clone() {
        Trackers copy = new Trackers();
        copy.name = name;
        copy.ipAddress = ipAddress;
        copy.classmate = classmate;
        // Going through setAbsPosition gives the copy its own arrays instead of sharing this
        // tracker's; getPosition and getRotation return the stored arrays themselves.
        copy.setAbsPosition(position, rotation);
        return copy;
    }
}
