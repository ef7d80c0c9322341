/*
 * Builds a Swing panel for editing the simulated scene. The constructor loads trackers, nests,
 * targets, noise, material temperature and the coordinate type from the data file into local lists
 * and values, fills the combo boxes and text fields, and lays out one titled row per setting. Each
 * button handler edits the local lists first and then pushes the changed lists or values to the
 * simulator through sim, ending with updateSimPosition where the beam may have to move. The target
 * and nest lists are shared by every handler, and their order matches the items of targetBox and
 * nestBox, so a selected index picks the same entry in both.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import smx.tracker.Tracker;
import smx.tracker.TrackerApp;
import smx.tracker.TrackerKeystoneSim;

/**
 * Scene editor of TrackerKeystoneSim. It reads the scene from the simulator's data file and hands
 * every change to the simulator through the TrackerSimInterface it is given.
 */
public class SimulatorAPI extends TrackerApp {
    /**
     * The file TrackerKeystoneSim loads at construction, relative to the working directory.
     */
    private static final String DATA_FILE = "temp.dat";

    /**
     * Receives every scene change; handlers send it whole lists, so the local lists remain the
     * model the simulator copies from.
     */
    private TrackerSimInterface sim;

    /**
     * Never empty after loadScene, which adds a default tracker when the file has none; showPose
     * relies on that.
     */
    private LinkedList<Trackers> trackers = new LinkedList<Trackers>();

    /**
     * Item i of nestBox always shows entry i of this list, since refresh rebuilds the box in list
     * order; handlers index the list with the box's selected index.
     */
    private LinkedList<Nest> nests = new LinkedList<Nest>();

    /**
     * Kept in the same order as the items of targetBox, and that index is also what
     * setSimCurrentTarget and setSimPosition receive.
     */
    private LinkedList<Target> targets = new LinkedList<Target>();

    private Noise noise = new Noise();

    private MaterialTemp materialTemp = new MaterialTemp();

    /**
     * 0 means Cartesian and 1 spherical, matching the item order of coordinateBox; loadScene maps
     * any other file value to 0.
     */
    private int coordinate;

    JComboBox<String> targetBox = new JComboBox<String>();

    JComboBox<String> nestBox = new JComboBox<String>();

    JComboBox<String> trackerBox = new JComboBox<String>();

    JComboBox<String> coordinateBox = new JComboBox<String>(new String[] {
            "Cartesian x y z", "Spherical az zen dist" });

    /**
     * Six fields: position x, y, z followed by rotation rx, ry, rz, split this way by both
     * showPose and setTrackerPosition.
     */
    JTextField poseFields[] = fields(6);

    /**
     * Four fields in the order of the Noise array: angular, range, Cartesian, spare.
     */
    JTextField noiseFields[] = fields(4);

    JTextField temperatureField = new JTextField(6);

    JTextField statusField = new JTextField(4);

    public SimulatorAPI(String param, Tracker tracker, JFrame frame, TrackerSimInterface sim) {
        super(param, tracker, frame);
        this.sim = sim;
        // The scene must be loaded before any box or field is filled, since they are all built
        // from the loaded lists and values.
        loadScene(DATA_FILE);

        // The first addItem selects index 0, so showPose finds a tracker; no listener is attached
        // yet, which is why showPose is called directly below.
        for (int i = 0; i < trackers.size(); i++)
            trackerBox.addItem(trackers.get(i).getName() + " " + trackers.get(i).getIPAddress());
        showPose();
        for (int i = 0; i < 4; i++)
            noiseFields[i].setText(String.valueOf(noise.getNoise()[i]));
        temperatureField.setText(String.valueOf(materialTemp.getTemperature()));
        statusField.setText(String.valueOf(materialTemp.getStatus()));
        // Set before the listener is attached further down, so the loaded type is shown without
        // calling setCoordinate and resending it to the simulator.
        coordinateBox.setSelectedIndex(coordinate);
        refresh();

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        row("Target", new JComponent[] { targetBox, button("Current", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chooseTarget();
            }
        }), button("Block", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                blockTarget(true);
            }
        }), button("Unblock", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                blockTarget(false);
            }
        }), button("Delete", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteTarget();
            }
        }) });
        row("Move the target to nest", new JComponent[] { nestBox, button("Move", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveTarget();
            }
        }) });
        JPanel pose = row("Tracker position x y z (m), rotation rx ry rz (rad)", poseFields);
        // Index 0 places the tracker chooser in front of the six pose fields.
        pose.add(trackerBox, 0);
        pose.add(button("Set", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setTrackerPosition();
            }
        }));
        row("Noise: angular (rad), range, Cartesian (m), spare", noiseFields)
                .add(button("Set", new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setNoise();
                    }
                }));
        row("Material temperature, status (0 or 64 good)", new JComponent[] { temperatureField,
                statusField, button("Set", new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setMaterialTemp();
                    }
                }) });
        row("Nest coordinates", new JComponent[] { coordinateBox });
        // Switching trackers only displays that tracker's stored pose; nothing reaches the
        // simulator until Set is pressed.
        trackerBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showPose();
            }
        });
        coordinateBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setCoordinate();
            }
        });
    }

    /**
     * Makes the selected target the simulator's current target; the beam goes to its nest.
     */
    void chooseTarget() {
        int i = targetBox.getSelectedIndex();
        if (i < 0)
            return;
        // The list goes first so the index sent next refers to the same order as targetBox.
        sim.setSimTargetList(targets);
        sim.setSimCurrentTarget(i);
        sim.updateSimPosition();
    }

    void blockTarget(boolean state) {
        int i = targetBox.getSelectedIndex();
        if (i < 0)
            return;
        Target target = targets.get(i);
        // A blocked target holds the status "Blocked" and an unblocked one the empty string, which
        // refresh reads to show the marker.
        target.setTargetStatus(state ? "Blocked" : "");
        sim.setSimTargetBlocked(state, target);
        refresh();
    }

    /**
     * Takes the selected target out of the scene: its nest becomes empty.
     */
    void deleteTarget() {
        int i = targetBox.getSelectedIndex();
        if (i < 0)
            return;
        Target target = targets.remove(i);
        // The nest named as the target's classmate is cleared by name, so another target can later
        // be moved into it.
        emptyNest(target.getClassmate());
        sim.deleteSimTarget(target);
        // Both lists are resent after the removal, because the target list and the nest's
        // classmate both changed.
        sim.setSimTargetList(targets);
        sim.setSimNestList(nests);
        refresh();
    }

    /**
     * Seats the selected target in the selected nest if that nest is empty.
     */
    void moveTarget() {
        int i = targetBox.getSelectedIndex();
        int j = nestBox.getSelectedIndex();
        // Nothing happens unless a target and a nest are selected and that nest is empty, that is,
        // its classmate name is the empty string.
        if (i < 0 || j < 0 || !nests.get(j).getClassmateName().equals(""))
            return;
        Target target = targets.get(i);
        Nest goal = nests.get(j);
        // The old nest is emptied before the new one is claimed: moving T1 from N1 to an empty N2
        // leaves N1 empty, N2 holding T1 and T1's classmate set to N2.
        emptyNest(target.getClassmate());
        goal.setClassmateName(target.getTargetName());
        target.setClassmate(goal.getNestName());
        // The lists go before setSimPosition so the simulator already sees the new seating when it
        // moves target i.
        sim.setSimTargetList(targets);
        sim.setSimNestList(nests);
        sim.setSimPosition(i, goal);
        refresh();
    }

    /**
     * Poses the connected tracker as given for the selected one; the nests are placed again in
     * its frame and the beam follows its target.
     */
    void setTrackerPosition() {
        // All six fields are parsed before any state changes, so a non-numeric entry throws
        // NumberFormatException and leaves both the pose and the simulator untouched.
        double v[] = values(poseFields);
        double position[] = { v[0], v[1], v[2] };
        double rotation[] = { v[3], v[4], v[5] };
        trackers.get(trackerBox.getSelectedIndex()).setAbsPosition(position, rotation);
        sim.setSimTrackerList(trackers);
        sim.setSimTrkPosition(position, rotation);
        // The nest list is resent after the new pose because the simulator moves nest positions
        // into the tracker frame with the current pose.
        sim.setSimNestList(nests);
        sim.updateSimPosition();
    }

    void setNoise() {
        noise.setNoise(values(noiseFields));
        sim.setSimNoiseData(noise);
    }

    void setMaterialTemp() {
        materialTemp.setTemperature(Double.parseDouble(temperatureField.getText().trim()));
        materialTemp.setStatus(Integer.parseInt(statusField.getText().trim()));
        sim.setSimMaterialTempData(materialTemp);
    }

    /**
     * The nest positions are read in the chosen coordinate type from now on.
     */
    void setCoordinate() {
        coordinate = coordinateBox.getSelectedIndex();
        // The type is sent before the nest list so the nests are read in the new coordinates.
        sim.setSimCoordinate(coordinate);
        sim.setSimNestList(nests);
        sim.updateSimPosition();
    }

    private void showPose() {
        Trackers tracker = trackers.get(trackerBox.getSelectedIndex());
        for (int i = 0; i < 3; i++) {
            poseFields[i].setText(String.valueOf(tracker.getPosition()[i]));
            poseFields[i + 3].setText(String.valueOf(tracker.getRotation()[i]));
        }
    }

    /**
     * Clears every nest with that name; a name that matches no nest changes nothing.
     */
    private void emptyNest(String name) {
        for (int i = 0; i < nests.size(); i++)
            if (nests.get(i).getNestName().equals(name))
                nests.get(i).setClassmateName("");
    }

    private void refresh() {
        // The old selections are kept across the rebuild and clamped to the new size: index 3
        // after deleting one of four targets becomes 2, and an empty list gives -1, which leaves
        // nothing selected.
        int t = targetBox.getSelectedIndex();
        int n = nestBox.getSelectedIndex();
        targetBox.removeAllItems();
        nestBox.removeAllItems();
        for (int i = 0; i < targets.size(); i++) {
            Target target = targets.get(i);
            targetBox.addItem(target.getTargetName() + " in " + target.getClassmate()
                    + (target.getTargetStatus().equals("") ? "" : " (blocked)"));
        }
        for (int i = 0; i < nests.size(); i++) {
            Nest nest = nests.get(i);
            nestBox.addItem(nest.getNestName() + (nest.getClassmateName().equals("") ? " (empty)"
                    : " holds " + nest.getClassmateName()));
        }
        targetBox.setSelectedIndex(Math.min(Math.max(t, 0), targets.size() - 1));
        nestBox.setSelectedIndex(Math.min(Math.max(n, 0), nests.size() - 1));
    }

    /**
     * Adds the titled panel to this component in call order and returns it so callers can add
     * further items.
     */
    private JPanel row(String title, JComponent components[]) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.setBorder(BorderFactory.createTitledBorder(title));
        for (int i = 0; i < components.length; i++)
            panel.add(components[i]);
        add(panel);
        return panel;
    }

    private static JButton button(String text, ActionListener action) {
        JButton button = new JButton(text);
        button.addActionListener(action);
        return button;
    }

    private static JTextField[] fields(int count) {
        JTextField fields[] = new JTextField[count];
        for (int i = 0; i < count; i++)
            fields[i] = new JTextField(6);
        return fields;
    }

    /**
     * Throws NumberFormatException at the first field that does not hold a number.
     */
    private static double[] values(JTextField fields[]) {
        double v[] = new double[fields.length];
        for (int i = 0; i < fields.length; i++)
            v[i] = Double.parseDouble(fields[i].getText().trim());
        return v;
    }

    /**
     * Reads the next count tokens as doubles; too few tokens throw NoSuchElementException.
     */
    private static double[] numbers(StringTokenizer tokens, int count) {
        double v[] = new double[count];
        for (int i = 0; i < count; i++)
            v[i] = Double.parseDouble(tokens.nextToken());
        return v;
    }

    /**
     * Reads the scene as TrackerKeystoneSim.loadData does: ';' starts a comment, the first quoted
     * string is the name, the second the classmate; every tracker gets a nest TMR_name holding
     * its classmate target; with no TRACKER line there is the simulator's default tracker.
     */
    private void loadScene(String file) {
        try {
            // An IOException, such as a missing file, ends reading but keeps what was read so far;
            // the default tracker and the TMR nests are still added below.
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                // Everything from the first ';' on is dropped before quotes are looked for.
                if (line.indexOf(';') != -1)
                    line = line.substring(0, line.indexOf(';'));
                String quoted[] = { "", "" };
                // Each pass takes the next quoted string and cuts it out of the line, so the
                // tokenizer sees only the unquoted words: TARGET "T1" "N2" YES leaves TARGET YES
                // with quoted holding T1 and N2.
                for (int i = 0; i < 2; i++) {
                    int first = line.indexOf('"');
                    int second = line.indexOf('"', first + 1);
                    // An unpaired quote stops the search, and any name not found stays empty.
                    if (first == -1 || second == -1)
                        break;
                    quoted[i] = line.substring(first + 1, second);
                    line = line.substring(0, first) + line.substring(second + 1);
                }
                StringTokenizer tokens = new StringTokenizer(line);
                if (!tokens.hasMoreTokens())
                    continue;
                String keyword = tokens.nextToken();
                if (keyword.equals("TRACKER")) {
                    Trackers tracker = new Trackers();
                    tracker.setName(quoted[0]);
                    tracker.setClassmate(quoted[1]);
                    // After the quoted name and classmate, a TRACKER line holds the IP address and
                    // six numbers: position x, y, z, then rotation rx, ry, rz.
                    tracker.setIPAddress(tokens.nextToken());
                    double v[] = numbers(tokens, 6);
                    tracker.setAbsPosition(new double[] { v[0], v[1], v[2] },
                            new double[] { v[3], v[4], v[5] });
                    trackers.add(tracker);
                } else if (keyword.equals("NEST")) {
                    addNest(quoted[0], quoted[1], numbers(tokens, 3));
                } else if (keyword.equals("TARGET")) {
                    // Only the word YES marks the target blocked; any other word leaves it
                    // unblocked.
                    addTarget(quoted[0], quoted[1],
                            tokens.nextToken().equals("YES") ? "Blocked" : "");
                } else if (keyword.equals("MATERIAL_TEMP")) {
                    materialTemp.setTemperature(Double.parseDouble(tokens.nextToken()));
                    materialTemp.setStatus(Integer.parseInt(tokens.nextToken()));
                } else if (keyword.equals("NOISE")) {
                    // Reads groups of four while tokens remain; each group replaces the previous
                    // one, so the last group is kept.
                    while (tokens.hasMoreTokens())
                        noise.setNoise(numbers(tokens, 4));
                } else if (keyword.equals("COORDINATE_SYSTEM_TYPE") && tokens.hasMoreTokens()) {
                    coordinate = Integer.parseInt(tokens.nextToken());
                    // Any value other than 1 counts as Cartesian.
                    if (coordinate != 1)
                        coordinate = 0;
                }
            }
            reader.close();
        } catch (IOException e) {
        }
        // With no TRACKER line read, one default tracker is added, so the tracker list is never
        // empty.
        if (trackers.isEmpty()) {
            Trackers tracker = new Trackers();
            tracker.setName("DefaultTracker");
            tracker.setIPAddress("203.0.113.100");
            trackers.add(tracker);
        }
        // Every tracker gets a TMR_ nest at TrackerKeystoneSim.TMR_LOCATION holding its classmate:
        // tracker A with classmate S1 yields nest TMR_A holding S1, plus target S1 in TMR_A. A
        // tracker without a classmate gets an empty nest and no target.
        for (int i = 0; i < trackers.size(); i++) {
            Trackers tracker = trackers.get(i);
            addNest("TMR_" + tracker.getName(), tracker.getClassmate(),
                    TrackerKeystoneSim.TMR_LOCATION);
            if (!tracker.getClassmate().equals(""))
                addTarget(tracker.getClassmate(), "TMR_" + tracker.getName(), "");
        }
    }

    private void addNest(String name, String classmate, double position[]) {
        Nest nest = new Nest();
        nest.setNestName(name);
        nest.setClassmateName(classmate);
        // Nest.setAbsPosition clones the array, so the nest does not share it with the caller.
        nest.setAbsPosition(position);
        nests.add(nest);
    }

    private void addTarget(String name, String classmate, String status) {
        Target target = new Target();
        target.setTargetName(name);
        target.setClassmate(classmate);
        target.setTargetStatus(status);
        targets.add(target);
    }
}
