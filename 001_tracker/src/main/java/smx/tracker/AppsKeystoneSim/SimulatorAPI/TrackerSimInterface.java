package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import java.util.LinkedList;

/**
 * What the simulator lets SimulatorAPI change in its scene. Lists and data objects are copied by
 * the simulator; nest lists are moved into the tracker frame with the current pose.
 */
public interface TrackerSimInterface {
    /**
     * The target named as the nest's classmate has been moved into that nest (switchNum: the
     * target's index); the beam follows it if it is the locked target.
     */
    void setSimPosition(int switchNum, Nest nest);

    /**
     * Sets the pose that nest lists are moved into the tracker frame with.
     */
    void setSimTrkPosition(double position[], double rotation[]);

    /**
     * Re-acquires a target at the current pointing, or follows the nest of the locked one.
     */
    void updateSimPosition();

    void setSimMaterialTempData(MaterialTemp temp);

    void setSimNoiseData(Noise noise);

    /**
     * Takes a raw LinkedList; the simulator keeps its own copy, so later changes to the caller's
     * list are not seen.
     */
    void setSimNestList(LinkedList nestList);

    void setSimTargetList(LinkedList targetList);

    void setSimTrackerList(LinkedList trackerList);

    void setSimCurrentTarget(int targetNum);

    void setSimTargetBlocked(boolean state, Target target);

    void deleteSimTarget(Target target);

    /**
     * 0: nest positions are Cartesian x, y, z; 1: azimuth, zenith, distance.
     */
    void setSimCoordinate(int coordinate);
}
