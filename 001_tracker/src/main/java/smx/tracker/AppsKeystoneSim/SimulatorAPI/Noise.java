package smx.tracker.AppsKeystoneSim.SimulatorAPI;

/**
 * Simulated measurement noise, each a uniform +/- n: 0 angular (rad), 1 range (m), 2 per
 * Cartesian axis (m); 3 is only kept.
 */
public class Noise {
    private double noise[] = new double[4];

    public double[] getNoise() {
        // Returns the live array. setNoise copies, so only this getter shares it.
        return noise;
    }

    public void setNoise(double values[]) {
        noise = values.clone();
    }

    public Object clone() {
        Noise copy = new Noise();
        copy.setNoise(noise);
        return copy;
    }
}
