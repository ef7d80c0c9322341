package smx.tracker.AppsKeystoneSim.SimulatorAPI;

/**
 * A nest of the simulated scene: its name, the target seated in it ("" if none) and its
 * position (x, y, z in metres, or azimuth, zenith, distance in the simulator's frame).
 */
public class Nest {
    private String nestName = "";

    private String classmateName = "";

    private double position[] = new double[3];

    public String getNestName() {
        return nestName;
    }

    public void setNestName(String name) {
        nestName = name;
    }

    public String getClassmateName() {
        return classmateName;
    }

    public void setClassmateName(String name) {
        classmateName = name;
    }

    public double[] getPosition() {
        // Returns the array itself, so writing into it changes this nest's position.
        return position;
    }

    public void setAbsPosition(double pos[]) {
        // Copies, so the caller's array stays separate. pos must not be null.
        position = pos.clone();
    }

    public Object clone() {
        Nest copy = new Nest();
        copy.nestName = nestName;
        copy.classmateName = classmateName;
        // Goes through setAbsPosition so that the copy gets its own position array.
        copy.setAbsPosition(position);
        return copy;
    }
}
