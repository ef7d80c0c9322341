/*
 * Holds a simulated material temperature and its sensor status as plain values, which SimulatorAPI
 * edits and hands to the simulator.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

/**
 * Simulated material temperature and its sensor status (0 or 64 read as good).
 */
public class MaterialTemp {
    private double temperature;

    private int status;

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Builds a new instance and copies both values without calling Object.clone, so no
     * CloneNotSupportedException can arise.
     */
    public Object clone() {
        MaterialTemp copy = new MaterialTemp();
        copy.temperature = temperature;
        copy.status = status;
        return copy;
    }
}
