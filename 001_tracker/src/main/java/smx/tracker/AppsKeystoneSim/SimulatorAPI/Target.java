package smx.tracker.AppsKeystoneSim.SimulatorAPI;

/**
 * A target of the simulated scene: its name, the nest it sits in and its status ("Blocked" or "").
 */
public class Target {
    private String targetName = "";

    private String classmate = "";

    private String targetStatus = "";

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String name) {
        targetName = name;
    }

    public String getClassmate() {
        return classmate;
    }

    public void setClassmate(String nestName) {
        classmate = nestName;
    }

    public String getTargetStatus() {
        return targetStatus;
    }

    public void setTargetStatus(String status) {
        targetStatus = status;
    }

    /**
     * Builds the copy field by field; the fields are immutable strings, so the copy and this
     * target never change each other.
     */
    public Object clone() {
        Target copy = new Target();
        copy.targetName = targetName;
        copy.classmate = classmate;
        copy.targetStatus = targetStatus;
        return copy;
    }
}
