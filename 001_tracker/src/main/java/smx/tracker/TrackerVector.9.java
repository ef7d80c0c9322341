package smx.tracker;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import javax.swing.JOptionPane;

public class TrackerVector implements TrackerInterface
{
    PrintWriter combo_search_log_writer = null;
    /**
     * Static, so the log location dialog appears once per JVM, not once per instance.
     */
    static boolean showed_once = false; // shows logging location only once

    /**
     * On any failure the error is shown in a dialog and the writer stays null.
     */
    private void createComboDebugWriter()
    {
        try
        {
            String file = ("ComboSearch" +"Log.txt");
            file = getLogFileEnvPath(file);
            if (!showed_once)
            {
                JOptionPane.showMessageDialog(null, file, "Debug File Location",JOptionPane.ERROR_MESSAGE);
                showed_once = true;
            }
            // Appends to the file. Autoflush is off, so text reaches the file only on flush or
            // close.
            combo_search_log_writer = new PrintWriter(new FileWriter(file, true), false);
            log(combo_search_log_writer, "");
            log(combo_search_log_writer, "Combo Search debug info:");
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(null, e, "Error",JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Nulling the writer makes a second call do nothing.
     */
    private void closeComboDebugWriter()
    {
        if (combo_search_log_writer != null)
        {
            combo_search_log_writer.flush();
            combo_search_log_writer.close();
            combo_search_log_writer = null;
        }
    }

    private void logComboSearch(String msg)
    {
        log(combo_search_log_writer, msg);
    }
    /**
     * data must follow the index layout of the tag array in comboSearchInternal. Unsigned32 values
     * arrive as Long and the ADM status as Integer, and any other type throws ClassCastException.
     * Index 16 is not logged, and the line ends with a comma.
     */
    private void logComboSearch(Object[] data)
    {
        StringBuffer strBuf = new StringBuffer(256);
        strBuf.append((((Double)data[0]).doubleValue())); // Double SMR center x
        strBuf.append((',')); // comma
        strBuf.append((((Double)data[1]).doubleValue())); // Double SMR center y
        strBuf.append((',')); // comma
        strBuf.append((((Long)data[2]).intValue())); // Long # reg. targets seen by camera
        strBuf.append((',')); // comma
        strBuf.append((((Double)data[3]).doubleValue())); // Double ADM reading
        strBuf.append((',')); // comma
        strBuf.append((((Integer)data[4]).intValue())); // Integer ADM status
        strBuf.append((',')); // comma
        strBuf.append((((Double)data[5]).doubleValue())); // Double PSD intensity
        strBuf.append((',')); // comma
        strBuf.append((((Double)data[6]).doubleValue())); // Double tracking center x, y in pixels
        strBuf.append((',')); // comma
        strBuf.append((((Double)data[7]).doubleValue()));
        strBuf.append((',')); // comma
        strBuf.append((((Long)data[8]).intValue())); // targetState 
        strBuf.append((',')); // comma
        strBuf.append((((Double)data[9]).doubleValue())); // az
        strBuf.append((',')); // comma
        strBuf.append((((Double)data[10]).doubleValue())); // ze
        strBuf.append((',')); // comma
        strBuf.append((((Long)data[11]).intValue())); // cameraState
        strBuf.append((',')); // comma
        strBuf.append((((Long)data[12]).intValue())); // left pixel_avg 
        strBuf.append((',')); // comma
        strBuf.append((((Long)data[13]).intValue())); // right pixel_avg 
        strBuf.append((',')); // comma
        strBuf.append((((Long)data[14]).intValue())); // left target count
        strBuf.append((',')); // comma
        strBuf.append((((Long)data[15]).intValue())); // right target count
        strBuf.append((',')); // comma
        log(combo_search_log_writer, strBuf.toString());
    }

    /**
     * Two phases. First it waits up to 2 s for camera_state to reach 4 or more, which is taken as
     * the search having started. After that it waits for the state to drop below 4. The whole wait
     * is bounded at about 10 s, and it returns the last target.state read.
     */
    private int waitTillCamerasAreDoneSearching() throws TrackerException
    {
        DataTag dataTags[] = new DataTag[]{new DataTagUnsigned32("target_camera.diag.camera_state"),
                                           new DataTagUnsigned32("target.state")};
        boolean started = false;
        long start = System.currentTimeMillis();
        long t = System.currentTimeMillis() - start;
        int target_state = -1;
        while (t < 10000)
        {
            t = System.currentTimeMillis() - start;
            Object[] data = readOneTimeData(dataTags);
            target_state = ((Long) data[1]).intValue();
            int camera_state = ((Long) data[0]).intValue();
            log("CAM state: " + camera_state);
            if (started || camera_state >= 4)
            {
                started = true;
                // A state below 4 after one of 4 or more means the camera search finished.
                if (camera_state < 4) break;
            }
            else
            {                
                try { Thread.sleep(100); } catch (InterruptedException ie) { }
                // Keeps polling every 100 ms until 2 s have passed; a camera that never reaches
                // state 4 by then ends the wait.
                if (t < 2000) continue; // at least 2 secs
                log("Camera Search state didn't change till min time out");
                break;
            }
        }
        log("\n\t\t\t\t\ttotal time waiting for camera hunt: " +
            t + ", and the target state value = " + target_state);
        return target_state;
    }

    /**
     * force_gesture takes pixel coordinates. Callers treat a returned target state of 2 as found.
     */
    private int searchUsingCamera2(double x, double y) throws TrackerException
    {
        log("\n\n\t\tForce Gesture to (" + x + ", " + y + ")\n\n");
        int target_state = -1;
        trackerCommand("force_gesture  " +  x + " " + y, 10000);
        target_state = waitTillCamerasAreDoneSearching();
        return target_state;
    }

    /**
     * Turns a pixel column into an azimuth by adding the column's offset from the camera center,
     * times the scale factor, divided by sin(ze) because an azimuth step covers less image width
     * away from the horizon. Angles are radians (Math.sin). Example: cx=320, x=300, scale=0.0001
     * gives az+0.002 at ze=π/2 and az+0.004 at ze=π/6. As ze nears 0 the result grows without
     * bound, and at exactly 0 it is infinite or NaN.
     */
    private double convertXPixelToAzAngle(double x, double az, double ze,
        double cx, double scale_factor) throws TrackerException
    {
        double az_angle = 0.0;
        az_angle = az + ((cx - x) * scale_factor) / (Math.sin(ze));
        return az_angle;
    }
    /**
     * Sign is flipped, so a row below the center raises zenith. Example: cy=240, y=250,
     * scale=0.0001 gives ze+0.001.
     */
    private double convertYPixelToZeAngle(double y, double ze,
        double cy, double scale_factor) throws TrackerException
    {
        double ze_angle = 0.0;
        ze_angle = ze + ((cy - y) * -scale_factor);
        return ze_angle;
    }
    /**
     * Expects the full tag layout, because the encoders are read from indices 9 and 10. If either
     * axis is further than its tolerance from the nominal, the tracker is driven back to the
     * nominal and false is returned, so calling this can move the tracker.
     */
    private boolean checkIfCameraSearchFoundTargetCloseToNominal(DataTag[] tags,
        double salted_az, double salted_ze, double tolAz, double tolZe) throws TrackerException
    {
        boolean ok_status = true;
        log("Checking...with tols (" + tolAz + ", " + tolZe + ")");
        Object data[] = readOneTimeData(tags);
        double az2 = ((Double)data[9]).doubleValue(),
               ze2 = ((Double)data[10]).doubleValue();
        log("Delta from Nominal : (" + Math.abs(az2 - salted_az) + ", " +
            Math.abs(ze2 - salted_ze) + ")");
        if (Math.abs(az2 - salted_az) > tolAz ||
            Math.abs(ze2 - salted_ze) > tolZe)
        {
            log("Moving back to NOMINAL location");
            executeTrackerCommand("moveaxis " + salted_az + " " + salted_ze + " a", 15000);
            ok_status = false;
        }
        return ok_status;
    }

    public void comboSearch(double cx, double cy, boolean hunt) throws TrackerException
    {
        comboSearchInternal(-1.0, -1.0, -1.0, cx, cy, hunt);
    }

    /**
     * Tolerances of -1 leave the computed ones in force.
     */
    public void comboSearch(double salted_az, double salted_ze, double salted_rad, boolean hunt) throws TrackerException
    {
        comboSearch(salted_az, salted_ze, salted_rad, -1, -1, hunt);
    }

    @Override
    public void comboSearch(double salted_az, double salted_ze, double salted_rad,
        double tolAz, double tolZe, boolean hunt) throws TrackerException
    {
        // The tracker is moved first only if some coordinate is positive. The radius is also
        // passed on as the spiral radius.
        if (salted_az > 0 || salted_ze > 0 || salted_rad > 0)
        {
            move(salted_az, salted_ze, salted_rad, false);
        }
        comboSearchInternal(-1.0, -1.0, salted_rad, tolAz, tolZe, hunt);
    }

    @Override
    public void comboSearchInternal(double cx, double cy,
        double salted_spiral_rad) throws TrackerException
    {
        comboSearchInternal(cx, cy, salted_spiral_rad, -1.0, -1.0, true);
    }

    // this is the actual method that does a pixel-based combo search
    private void comboSearchInternal(final double cx0, final double cy0, final double salted_spiral_rad,
        final double tolAzUser, final double tolZeUser, final boolean hunt) throws TrackerException
    {
         // Flow: read camera data, pick a view center, turn it into nominal az/ze, pick
         // tolerances, run a camera search, then maybe a second camera search, then a spiral
         // search if hunt is set. If none succeeds, the method throws. Debug mode is switched on
         // for the whole run and switched off in the finally block, and a failure of either
         // command is ignored.
         try { trackerCommand("debug on", 5000); } catch (TrackerException te) { }
         try
        {
            DataTag[] ta = {
                new DataTagDouble("target_camera.diag.center_smr.x.value"), // 0
                new DataTagDouble("target_camera.diag.center_smr.y.value"), // 1
                new DataTagUnsigned32("target_camera.diag.tgt_count.registered"), // 2
                new DataTagDouble("position_device.adm.reading.value"), // 3
                new DataTagUnsigned16("position_device.adm.reading.status"), // 4
                new DataTagDouble("position_device.psd.reading.intensity.value"), // 5
                new DataTagDouble("target_camera.compensation.tracking_center_x.value"), // 6            
                new DataTagDouble("target_camera.compensation.tracking_center_y.value"), // 7
                new DataTagUnsigned32("target.state"), // 8
                new DataTagDouble("position_device.azimuth_encoder.reading.value"), // 9
                new DataTagDouble("position_device.zenith_encoder.reading.value"), // 10
                new DataTagUnsigned32("target_camera.diag.camera_state"), // 11
                new DataTagUnsigned32("target_camera.diag.pixel_avg.left"), // 12
                new DataTagUnsigned32("target_camera.diag.pixel_avg.right"), // 13
                new DataTagUnsigned32("target_camera.diag.tgt_count.left"), // 14
                new DataTagUnsigned32("target_camera.diag.tgt_count.right"), // 15
                new DataTagDouble("target_camera.compensation.scale_factor.value") // 16
            };
            // 0. target_camera.diag.center_smr.x.value is SMR center x position in pixels.
            // 1. target_camera.diag.center_smr.y.value is SMR center y position.
            // 2. target_camera.diag.tgt_count.registered is the # of targets seen by camera. 
            // 3. position_device.adm.reading.value is ADM reading
            // 4. position_device.adm.reading.status is ADM status
            // 5. position_device.psd.reading.intensity.value
            // 6. target_camera.compensation.tracking_center_x.value
            // 7. target_camera.compensation.tracking_center_y.value
            // 8. target.state
            // 9. position_device.azimuth_encoder.reading.value
            // 10. position_device.zenith_encoder.reading.value
            // 11. target_camera.diag.camera_state 
            // 12. target_camera.diag.pixel_avg.left
            // 13. target_camera.diag.pixel_avg.right
            // 14. target_camera.diag.tgt_count.left
            // 15. target_camera.diag.tgt_count.right
            // 16. target_camera.compensation.scale_factor.value
            Object[] data = null;
            try
            {
                // fromQuick keeps an already-locked tracker from producing null here. If no target
                // is seen in the window, a single plain read is used instead, and its SMR center
                // may be NaN or 0.
                data = getCameraSearchData(ta, true);
            }
            catch (TrackerException te)
            {
                data = readOneTimeData(ta);
            }

            // These hold the SMR center in pixels at this point, not angles.
            double salted_az = ((Double)data[0]).doubleValue(),
                   salted_ze = ((Double)data[1]).doubleValue();

            boolean cxy_dumped = false;
            double cx = cx0, cy = cy0;
            // Both must be negative; a single negative coordinate is used as given.
            if (cx < 0 && cy < 0) // no view center given, use the camera's tracking center
            {
                cx = ((Double)data[6]).doubleValue();
                cy = ((Double)data[7]).doubleValue();
                cxy_dumped = true;
            }
            log("View Center coords (" + cx + ", " + cy + "), " +
                "while closest target coords are (" + salted_az +
                ", " + salted_ze + ")\n");

            // convert pixel coords to az/ze coords for comparison
            double cen_az = convertXPixelToAzAngle(cx, ((Double)data[9]).doubleValue(),
                                            ((Double)data[10]).doubleValue(),
                                            ((Double)data[6]).doubleValue(),
                                            ((Double)data[16]).doubleValue());
            double cen_ze = convertYPixelToZeAngle(cy, ((Double)data[10]).doubleValue(),
                                            ((Double)data[7]).doubleValue(),
                                            ((Double)data[16]).doubleValue());

            double targ_az = convertXPixelToAzAngle(salted_az, ((Double)data[9]).doubleValue(),
                                            ((Double)data[10]).doubleValue(),
                                            ((Double)data[6]).doubleValue(),
                                            ((Double)data[16]).doubleValue());
            double targ_ze = convertYPixelToZeAngle(salted_ze, ((Double)data[10]).doubleValue(),
                                            ((Double)data[7]).doubleValue(),
                                            ((Double)data[16]).doubleValue());
            // With no view center, cx is the tracking center, so the pixel offset is zero and the
            // encoder angles equal what the conversion gives.
            if (cxy_dumped) // there was no view center sent, so use the current encoder angles
            {
                cen_az = ((Double)data[9]).doubleValue();
                cen_ze = ((Double)data[10]).doubleValue();
            }
            double deltaAz = Math.abs(cen_az - targ_az);
            double deltaZe = Math.abs(cen_ze - targ_ze);
            // Only for a defaulted view center: a target within 0.006 az and 0.0035 ze of it
            // becomes the search center instead.
            if (cxy_dumped &&
                deltaAz < 0.006 && deltaZe < 0.0035)
            {
                cx = salted_az;
                cy = salted_ze;
                cen_az = targ_az;
                cen_ze = targ_ze;
                log("\t Using Target Center coords instead of View center coords " +
                    "because deltas are (" + deltaAz + ", " + deltaZe + ")");
            }
            log("NOMINALS : " + cen_az + " " + cen_ze + "\t(" + targ_az + ", " +
                    targ_ze + ")\t Delta : (" + (cen_az - targ_az) + ", " +
                    (cen_ze - targ_ze) + ")");
            double delta_x = Math.abs(cx - ((Double)data[6]).doubleValue());
            double delta_y = Math.abs(cy - ((Double)data[7]).doubleValue());

            // Tight default tolerances in radians, matching the snap limits above.
            double tolAz = 0.006, tolZe = 0.0035;
            
            log("\t\t AZ DELTA Pixels = " + delta_x);
            log("\t\t ZE DELTA Pixels = " + delta_y);

            double wideFactor = 1.20;
            // Far from the tracking center the tolerances widen: 0.01×1.20=0.012 in az beyond 300
            // px, and 0.007×1.20=0.0084 in ze beyond 100 px.
            if (delta_x > 300)
            {
                tolAz = 0.01 * wideFactor; // roughly doubled
                log("\t\t Using WIDE Tolerance for AZ: 0.01");
            }
            else
            {
                log("\t\t Using TIGHT Tolerance for AZ: 0.006");
            }
            if (delta_y > 100)
            {
                tolZe = 0.007 * wideFactor;
                log("\t\t Using WIDE Tolerance for ZE: 0.007");
            }
            else
            {
                log("\t\t Using TIGHT Tolerance for ZE: 0.0035");
            }
            // Both must be positive; one alone is ignored.
            if (tolAzUser > 0.0 && tolZeUser > 0.0) // tolerances given by the caller override the computed ones
            {
                tolAz = tolAzUser;
                tolZe = tolZeUser;
            }
            
            int target_state = 0;
            target_state = searchUsingCamera2(cx, cy);
            boolean cam_targetFound = false;
            if (target_state == 2)
            {
                cam_targetFound = true;                
            }

            // ADM status is read before the check below, which may move the tracker. The
            // unsigned16 tag comes back as Integer.
            int admStatus = ((Integer)readOneTimeData(ta)[4]).intValue();
            boolean nearNominal = false;
            // When found, the check's result replaces the found flag. When not found, it only
            // records nearness. In both cases an off-nominal tracker is moved back.
            if (cam_targetFound)
                cam_targetFound = checkIfCameraSearchFoundTargetCloseToNominal(
                                      ta, cen_az, cen_ze, tolAz, tolZe);
            else
                nearNominal = checkIfCameraSearchFoundTargetCloseToNominal(ta, cen_az, cen_ze,
                    tolAz, tolZe);
            if (cam_targetFound)
            {
                log("\n\t\t FIRST New CAM Search found it");
                // Bit 0 of the ADM status. With hunt false, the method returns even when the bit
                // is set.
                if (hunt && (admStatus & 0x00000001) != 0) // ADM status flags a problem: try the spiral search
                {
                    log("\t\t PSD is good, but ADM is not, will try SPIRAL");
                }
                else
                {
                    return;
                }
            }

            boolean firstSearchWouldHaveFoundWhatnot = false;
            // The second camera search is skipped when the first one ended within tolerance with
            // target state 1.
            if (nearNominal && target_state == 1)
            {
                firstSearchWouldHaveFoundWhatnot = true;
                log("\n\t\t SKIPPING 2nd CAM search\n");
            }
            // failSafe turns false only when a TrackerException leaves the block below. The spiral
            // then runs only if a positive spiral radius was given.
            boolean reassignedNominal = false, failSafe = true;
            Object another[] = null;
            try
            {
                if (!firstSearchWouldHaveFoundWhatnot)
                {
                    try
                    {
                        log("\n\t\tZZZZZZZZZZZZZZZZZZZ....\n");
                        Thread.sleep(500L);
                    }
                    catch (InterruptedException ie) { }
                    // The non-quick read returns null if the tracker is already on a target, and
                    // throws if the camera sees none within 3.5 s.
                    another = getCameraSearchData(ta);
                    if (another == null)
                    {
                        int admStatus2 = ((Integer)readOneTimeData(ta)[4]).intValue();
                        if (hunt && (admStatus2 & 0x00000001) != 0) // ADM status flags a problem: try the spiral search
                        {
                            log("\t\t PSD is good, but ADM is not, will try SPIRAL");
                        }
                        else
                        {
                            return;
                        }
                    }
                    salted_az = ((Double)another[0]).doubleValue();
                    salted_ze = ((Double)another[1]).doubleValue();
                    // The conversion uses the encoder and compensation values from this newer
                    // read.
                    salted_az = convertXPixelToAzAngle(salted_az, ((Double)another[9]).doubleValue(),
                                            ((Double)another[10]).doubleValue(),
                                            ((Double)another[6]).doubleValue(),
                                            ((Double)another[16]).doubleValue());
                                    
                    salted_ze = convertYPixelToZeAngle(salted_ze, ((Double)another[10]).doubleValue(),
                                            ((Double)another[7]).doubleValue(),
                                            ((Double)another[16]).doubleValue());
                
                    log("NOMINALS for 2nd Search: " + salted_az + " " + salted_ze +
                        "(Diff from previous nominals : (" +(cen_az - salted_az) +
                        " , " + (cen_ze - salted_ze) + "), pixels for center coords are (" +
                        ((Double)another[0]).doubleValue() + ", " +
                        ((Double)another[1]).doubleValue() + ")");
                    // The new nominal is adopted only if it lies within the current tolerances of
                    // the first one.
                    if (Math.abs(cen_az - salted_az) <= tolAz &&
                        Math.abs(cen_ze - salted_ze) <= tolZe) // if ok to reset
                    {
                        // second target lies within tolerance of the first nominal, so use it
                        cen_az = salted_az;
                        cen_ze = salted_ze;
                        reassignedNominal = true;
                        log("\t\t RE-ASSIGNED the NOMINALS\n");
                    }

                    if (reassignedNominal)
                    {
                        // repeat the camera search on the new nominal
                        cam_targetFound = false;
                        int target_stateNew = 0;
                        // The search is aimed at the raw pixel center of the newer read.
                        target_stateNew = searchUsingCamera2(((Double)another[0]).doubleValue(), ((Double)another[1]).doubleValue());
                        if (target_stateNew == 2)
                        {
                            cam_targetFound = true;                
                        }
                        // Always true here, so tolerances return to the tight 0.006/0.0035 unless
                        // the caller gave both.
                        if (reassignedNominal) // make tols narrow
                        {
                            tolAz = 0.006;
                            tolZe = 0.0035;
                        }
                        if (tolAzUser > 0.0 && tolZeUser > 0.0) // tolerances given by the caller override the computed ones
                        {
                            tolAz = tolAzUser;
                            tolZe = tolZeUser;
                        }
            
                        if (cam_targetFound)
                        {
                            cam_targetFound = checkIfCameraSearchFoundTargetCloseToNominal(
                                      ta, cen_az, cen_ze, tolAz, tolZe);
                        }
                        else
                        {
                            // The result is ignored; the call is made for its move back to
                            // nominal.
                            checkIfCameraSearchFoundTargetCloseToNominal(ta, cen_az, cen_ze,
                                tolAz, tolZe);
                        }
                        if (cam_targetFound)
                        {
                            int admStatus2 = ((Integer)readOneTimeData(ta)[4]).intValue();
                            if (hunt && (admStatus2 & 0x00000001) != 0) // ADM status flags a problem: try the spiral search
                            {
                                log("\t\t PSD is good, but ADM is not, will try SPIRAL");
                            }
                            else
                            {
                                return;
                            }
                        }
                    }
                }
            }
            catch (TrackerException te)
            {
                failSafe = false;
            }
            if (hunt && (failSafe || salted_spiral_rad > 0)) // run the spiral search
            {
                // A result of 0 is taken as success.
                if (checkAndRunSpiralSearch(null, ta, 10000, salted_spiral_rad) == 0)
                {
                    log("\n\t\t SPIRAL Search found it");
                    // A fixed 0.005 on both axes replaces the earlier tolerances. Outside it the
                    // tracker is moved back and the method throws.
                    if (checkIfCameraSearchFoundTargetCloseToNominal(ta, cen_az, cen_ze, 0.005, 0.005))
                    {
                        return;
                    }
                }
            }
            throw new TrackerException("Camera search failed to find target.");
        }
        finally
        {
            // Runs whether the search returned or threw.
            try { trackerCommand("debug of", 5000); } catch (TrackerException te) { }
        }
    }

    private Object[] getCameraSearchData(DataTag[] dataTags) throws TrackerException
    {
        return getCameraSearchData(dataTags, false);
    }
    /**
     * Waits 500 ms to settle, then polls back to back for up to 3.5 s for a frame whose SMR center
     * is not NaN, has no zero coordinate and has at least one registered target.
     */
    private Object[] getCameraSearchData(DataTag[] dataTags, boolean fromQuick) throws TrackerException
    {
        long start = System.currentTimeMillis();
        
        Object[] data2 = null;
        double intensity = 0;
        boolean foundGood = false;
        try { Thread.sleep(500); } catch (InterruptedException ie) { }
        while (System.currentTimeMillis() - start <= 3500)
        {
            foundGood = false;
            data2 = readOneTimeData(dataTags);
            double x = ((Double)data2[0]).doubleValue();
            double y = ((Double)data2[1]).doubleValue();
            long registered = ((Long)data2[2]).longValue();
            intensity = ((Double)data2[5]).doubleValue() * 100.0;
            int target_state = ((Long)data2[8]).intValue();
            int msg_status = ((Integer)data2[4]).intValue();
            // Only on the non-quick path: target state 2 with ADM status 0 means the tracker is
            // already on a target, and null is returned.
            if (!fromQuick && target_state == 2 && msg_status == 0)
            {
                // tracker is already on a target
                return null;
            }
            if (!Double.isNaN(x) && !Double.isNaN(y) && x != 0 && y != 0 &&
                registered >= 1)
            {
                // target is seen by camera
                foundGood = true;
                break;
            }
        }                    

        // The last frame is still returned if PSD intensity times 100 is at least 0.05. A raw
        // value of 0.0004 gives 0.04 and is rejected. A NaN intensity passes, since NaN < 0.05 is
        // false.
        if (data2 != null && (foundGood || !(intensity < 0.05)))
        {
            log("Time to get CAM data after a move = " + (System.currentTimeMillis() - start) + " millis");
            return data2;
        }
        throw new TrackerException ("No target in field of view");
    }
    
    /**
     * No view center, no caller tolerances and no spiral radius; hunt is on.
     */
    public void comboSearch() throws TrackerException
    {
        comboSearchInternal(-1.0, -1.0, -1.0, -1.0, -1.0, true);
    }

    // looks at last AAC, to see if it passed, it gives a true AAC pass condition
    // only if it passed after the tracker was initialized
    @Override
    public boolean didAACPassSinceInitialization() throws TrackerException {
        boolean accuracyPassed=false;
        ApplicationResults apr = applicationResults("AngularAccuracy");
        long aacSeconds= apr.getTime();
        Date aacDate=new Date(aacSeconds*1000);
        log("Last AAC: "+apr.getResult()+", ran @ : "+apr.getTime()+ " Date: "+aacDate.toString()+" (Details:"+apr.getDetails()+")");
        
        // now check tracker start up time and initialization time
        Object[] startUpTimeArray = getTrackerPowerupTime();
        // Index 0 is the Boolean result, 1 the seconds since power-on, 2 the initialization time
        // in seconds after power-on, and 3 a flag that is 0 once initialized. A null array gives
        // false.
        if(startUpTimeArray!=null){
            // make sure the command returned ok
            if(!(Boolean)startUpTimeArray[0]){
                log ("Failed to get the tracker start up time. Possible communication issue.");
                throw new TrackerException("Failed to determine when tracker was turned on possibly due to communication/network issue.");
            }
            long startUpTime = (Long) startUpTimeArray[1];
            long currentTime= System.currentTimeMillis();
            
            long initializeTime = -1;
            int notInitialized = 1;
            // A shorter array is treated as not initialized, which yields false.
            if (startUpTimeArray.length > 2) {
                initializeTime = (Long) startUpTimeArray[2];
                notInitialized = (Integer) startUpTimeArray[3];
            }
            log("Tracker Powered on since @ "+(startUpTime)+" seconds, in other words @ "
                    +new Date(currentTime-startUpTime*1000).toString());
            if(notInitialized!=0){
                log("Tracker is not initialized yet!");
            }else{
                log ("Tracker initialized @ "+initializeTime+" seconds since powered on, in other words @ "+new Date(currentTime-(startUpTime-initializeTime)*1000).toString());
                // check if aac was run since initialization
                if (aacSeconds*1000 >= currentTime - (startUpTime - initializeTime) * 1000) {
                    // The result must equal "pass", ignoring case and surrounding spaces.
                    if (apr.getResult().trim().equalsIgnoreCase("pass")) {
                        log("Last AAC since initializing the tracker passed, so OK to use the tracker :) .");
                        accuracyPassed = true;
                    }else {
                        accuracyPassed = false;
                        log("Last AAC that was run after initializing the tracker failed. Re-run AAC.");
                    }
                }else{
                    accuracyPassed = false;
                    log("Tracker accuracy is not checked since initializing the tracker. Run AAC.");
                }
            }
        }
        
        return accuracyPassed;    
    }
}
