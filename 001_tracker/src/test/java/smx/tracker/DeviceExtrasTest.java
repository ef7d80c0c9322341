/*
 * Each test opens a device of a given kind through the base class's open(), drives one group of
 * tracker calls, and checks the results against values the device serves or state it records.
 * write() changes device values between calls. Tests with applications first compile a small
 * compensation application into a jar, once for the whole class, and copy it to the device. They
 * then start, modify, abort and stop it, checking exit codes and the arguments its panel shows.
 */
package smx.tracker;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.Test;

/** The drivers' remaining device jobs, on the stand-in device on 127.0.0.1. */
public class DeviceExtrasTest extends DeviceTestBase
{
    /**
     * Built on the first call to compIT() and reused by every later test.
     */
    private static File compIT;
    /**
     * Stores one unsigned 32-bit value under a device tag. Used to set readings such as battery
     * charge, warm-up time or AAC results between calls.
     */
    private void write(String tag, long value) throws TrackerException
    {
        trk.writeOneTimeData(new DataTag[] {new DataTagUnsigned32(tag)}, new Object[] {new Long(value)});
    }

    /** The jar of the stand-in compensation application (stubs/app), compiled here. */
    private static File compIT() throws Exception
    {
        // Reuses a jar already built in this run.
        if (compIT != null) return compIT;
        File classes = new File("target/compit");
        // The compile's class path is the directory or jar that TrackerApp was loaded from.
        String libraryClasses = new File(TrackerApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // Needs a JDK, since the system compiler is absent on a plain JRE, and a working directory
        // from which ../stubs/app resolves. run() returns 0 only on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-nowarn",
            "-cp", libraryClasses, "-d", classes.getPath(), "../stubs/app/stub/app/CompIT.java"));
        File jarFile = new File("target/compit.jar");
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile));
        // Every file in stub/app goes in, inner classes included, and no manifest is written.
        for (File f : new File(classes, "stub/app").listFiles()) {
            jar.putNextEntry(new JarEntry("stub/app/" + f.getName()));
            jar.write(Files.readAllBytes(f.toPath()));
        }
        jar.close();
        return compIT = jarFile;
    }

    /** Connects to a device that has the compensation application installed. */
    private void openWithCompIT(String kind) throws Exception
    {
        open(kind);
        // After this upload the tests expect an application named CompIT to be available.
        trk.writeFile("\\apps\\compit.jar", compIT().getPath());
    }

    @Test
    public void gesturesLedsBatteriesAndPowerButton() throws Exception
    {
        open("TrackerCypher");
        assertTrue(trk.wirelessCapable());
        assertTrue(trk.gesturesCapable());
        trk.changeGestureState(true);
        assertTrue(trk.gestureRecognitionOn());
        trk.changeGestureState(false);
        assertFalse(trk.gestureRecognitionOn());
        trk.changeLedState(2, 4);
        assertEquals("blue yellow 15", device.extras().led());
        try {
            // Light 7 is refused as a bad command.
            trk.changeLedState(7, 1);
            fail("unknown light accepted");
        }
        catch (BadCommandException e) {}
        assertEquals(80, trk.batteryChargeRemaining(1));
        assertEquals(0, trk.batteryState(1));
        // The default charge is 80 with state 0, and at 5 percent battery 1 reports state 3.
        // Battery 2 has no charge reading: its state is 4 and reading its charge fails.
        write("system.power.battery1.percent_remaining.value", 5);
        assertEquals(5, trk.batteryChargeRemaining(1));
        assertEquals(3, trk.batteryState(1));
        assertEquals(4, trk.batteryState(2));
        try {
            trk.batteryChargeRemaining(2);
            fail("missing battery read");
        }
        catch (InternalDeviceFailureException e) {}
        assertFalse(trk.powerButtonState());
        trk.changePowerButtonState(true);
        assertTrue(trk.powerButtonState());
    }

    @Test
    public void rebootsAndReconnects() throws Exception
    {
        open("TrackerCypher");
        trk.initialize();
        assertTrue(trk.initialized());
        // reboot() returns with the connection back up but the device no longer initialized.
        trk.reboot();
        assertTrue(trk.connected());
        assertFalse(trk.initialized());
    }

    @Test
    public void followMe() throws Exception
    {
        open("TrackerCypher");
        assertTrue(trk.isFollowMeCapable());
        assertFalse(trk.isFollowMeOn());
        trk.changeFollowMeState(true);
        assertTrue(trk.isFollowMeOn());
        assertEquals(3.0, trk.getFollowMeSearchRadius(), 0);
        trk.changeFollowMeSearchRadius(7.5);
        try {
            // A radius of 25 is refused and leaves 7.5 in place.
            trk.changeFollowMeSearchRadius(25);
            fail("radius out of range accepted");
        }
        catch (TrackerException e) {}
        assertEquals(7.5, trk.getFollowMeSearchRadius(), 0);
    }

    @Test
    public void externalTemperatureSensors() throws Exception
    {
        open("Tracker4xxx");
        assertEquals(8, trk.numExternalTempSensors());
        assertTrue(trk.externalTempTypeChangeable());
        // Sensors start unconfigured, and reading one then fails.
        assertTrue(trk.externalTempType(3) instanceof NullExtTemp);
        try {
            trk.measureExternalTempSensor(3);
            fail("sensor read before it was configured");
        }
        catch (InternalDeviceFailureException e) {}
        trk.changeExternalTempType(3, new MaterialExtTemp());
        assertTrue(trk.externalTempType(3) instanceof MaterialExtTemp);
        // Once configured, sensor 3 reads 21.0.
        assertEquals(21.0, trk.measureExternalTempSensor(3), 0);
        trk.changeExternalTempType(3, new AirExtTemp());
        assertTrue(trk.externalTempType(3) instanceof AirExtTemp);
        // Changing sensor 3 leaves sensor 4 unconfigured.
        assertTrue(trk.externalTempType(4) instanceof NullExtTemp);
    }

    /**
     * Compares all three values from a single getWeatherInfo() call within 1e-12.
     */
    private void assertWeather(double temperature, double pressure, double humidity) throws TrackerException
    {
        WeatherInformation w = trk.getWeatherInfo();
        assertEquals(temperature, w.getAirTemperature(), 1e-12);
        assertEquals(pressure, w.getAirPressure(), 1e-12);
        assertEquals(humidity, w.getHumidity(), 1e-12);
    }

    @Test
    public void weatherFromSensorsOrManual() throws Exception
    {
        open("TrackerCypher");
        assertWeather(20.0, 760.0, 0.45);
        trk.changeAirTemperatureToManual(25.5);
        trk.changeAirPressureToManual(700.0);
        // Humidity is set in percent and read back as a fraction, so 30.0 becomes 0.30.
        trk.changeHumidityToManual(30.0);
        assertWeather(25.5, 700.0, 0.30);
        // Each quantity switches back on its own: pressure returns to 760.0 while temperature and
        // humidity stay manual.
        trk.changeAirPressureToHardware();
        assertWeather(25.5, 760.0, 0.30);
        trk.changeAirTemperatureToHardware();
        trk.changeHumidityToHardware();
        assertWeather(20.0, 760.0, 0.45);
        try {
            // 99.0 lies outside the accepted temperature range.
            trk.changeAirTemperatureToManual(99.0);
            fail("temperature out of bounds accepted");
        }
        catch (TrackerException e) {}
    }

    @Test
    public void accuracyChecksAgainstPerformanceParameters() throws Exception
    {
        open("TrackerCypher");
        // 1 microradian at 10 m is 10 um off; MPE 2 * (15 um + 10 m * 6 um/m) = 150 um
        MPEResultsData angular = trk.checkAngularAccuracyError(new SimplePointPairData(
            new double[] {0.0, Math.PI / 2, 10.0}, new double[] {0.000001, Math.PI / 2, 10.0}));
        assertEquals(1e-5, angular.getObserved(), 1e-10);
        assertEquals(1.5e-4, angular.getMpe(), 1e-12);
        assertTrue(angular.isPass());
        // 100 um apart; MPE 16 um + 10.0001 m * 0.8 um/m = 24 um
        MPEResultsData adm = trk.checkADMAgainstIFM(new SimplePointPairData(
            new double[] {0.0, 1.0, 10.0001}, new double[] {0.0, 1.0, 10.0}));
        assertEquals(1e-4, adm.getObserved(), 1e-10);
        assertEquals(2.4e-5, adm.getMpe(), 1e-10);
        // The observed 100 um exceeds the 24 um MPE, so the check fails.
        assertFalse(adm.isPass());
    }

    @Test
    public void homesAndReportsReadiness() throws Exception
    {
        open("TrackerCypher");
        // The wait state is 0 with no thermal time set and 2 with 1500 written. The time is reset
        // to 0 before initialize().
        assertEquals(0, trk.smartWarmupWaitState());
        write("system.thermal_init.time.value", 1500);
        assertEquals(2, trk.smartWarmupWaitState());
        write("system.thermal_init.time.value", 0);
        assertFalse(trk.didAACPassSinceInitialization());
        trk.initialize();
        // home() succeeds before the device scene is cleared and fails after.
        assertTrue(trk.home(false, true));
        device.scene().clear();
        assertFalse(trk.home(false, true));
        // Check times are in whole seconds; waiting puts the AAC timestamp written below after the
        // initialize() call.
        Thread.sleep(2000);
        write("system.aa_check.result.value", 0);
        write("system.aa_check.time.value", System.currentTimeMillis() / 1000);
        assertTrue(trk.didAACPassSinceInitialization());
        // An AAC an hour old predates initialize() and no longer counts.
        write("system.aa_check.time.value", System.currentTimeMillis() / 1000 - 3600);
        assertFalse(trk.didAACPassSinceInitialization());
    }

    @Test
    public void listsStartsModifiesAndStopsApplications() throws Exception
    {
        // Builds target/local/apps/Cypher with the compiled jar as local.jar and an Apps.txt that
        // names it LocalApp with class stub.app.CompIT.
        File dir = new File("target/local").getAbsoluteFile();
        File apps = new File(dir, "apps/Cypher");
        apps.mkdirs();
        Files.copy(compIT().toPath(), new File(apps, "local.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(apps, "Apps.txt").toPath(), "LocalApp, stub.app.CompIT, \"local.jar\", LoadFirst=true\n".getBytes("UTF-8"));
        // the driver finds Apps.txt beside Tracker.jar on a class path of the form C:\dir\Tracker.jar;...
        String classPath = System.getProperty("java.class.path");
        System.setProperty("java.class.path", classPath + ";" + dir + "\\Tracker.jar");
        try {
            openWithCompIT("TrackerCypher");
        }
        finally {
            // Restored in finally, so later tests see the normal class path.
            System.setProperty("java.class.path", classPath);
        }
        // CompIT comes from the jar on the device and LocalApp from Apps.txt, listed in that
        // order.
        assertEquals(Arrays.asList("CompIT", "LocalApp"), Arrays.asList(trk.availableApplications()));
        JPanel panel = new JPanel();
        // Starting with a panel places the application's TrackerApp as the panel's first
        // component.
        trk.startApplication("CompIT", "-uLength=mm,1000", null, panel, 0);
        assertEquals(Arrays.asList("CompIT"), Arrays.asList(trk.startedApplications()));
        trk.modifyApplication("CompIT", "-uLength=in,39.37");
        // An empty task run on the event thread waits until GUI work queued before it has run,
        // such as the label update from modifyApplication().
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {}
        });
        TrackerApp app = (TrackerApp) panel.getComponent(0);
        assertEquals("-uLength=in,39.37", ((JLabel) app.getComponent(0)).getText());
        trk.stopApplication("CompIT");
        // With none running, startedApplications() gives null rather than an empty array.
        assertNull(trk.startedApplications());
        assertEquals(0, trk.applicationExitCode("CompIT"));
        trk.startApplication("LocalApp", "", null, panel, 0);
        assertEquals(Arrays.asList("LocalApp"), Arrays.asList(trk.startedApplications()));
        trk.stopApplication("LocalApp");
        assertNull(trk.startedApplications());
    }

    @Test
    public void runsAndAbortsSelfCompensationWithoutUI() throws Exception
    {
        openWithCompIT("TrackerKeystone");
        assertTrue(trk.isSelfCompensationNoUICapable());
        trk.runNoUISelfCompensation();
        assertEquals(Arrays.asList("CompIT"), Arrays.asList(trk.startedApplications()));
        assertTrue(trk.abortNoUISelfCompensation());
        // The abort ends the application asynchronously, so this polls up to 50 times at 100 ms, 5
        // s in all, before asserting.
        for (int i = 0; i < 50 && trk.startedApplications() != null; i++) Thread.sleep(100);
        assertNull(trk.startedApplications());
        // An aborted run exits with code 1; a completed one exits with 0.
        assertEquals(1, trk.applicationExitCode("CompIT"));
    }

    @Test
    public void runsQuickCompensationAndAbortsAACWithoutUI() throws Exception
    {
        openWithCompIT("TrackerCypher");
        assertTrue(trk.isQuickCompensationNoUICapable());
        assertTrue(trk.isAACNoUICapable());
        assertTrue(trk.isNoUIAACWithCompensationOptionSupported());
        trk.runNoUIQuickCompensation();
        // runNoUIQuickCompensation() returns only after the application has finished, so none is
        // running and the exit code is 0.
        assertNull(trk.startedApplications());
        assertEquals(0, trk.applicationExitCode("CompIT"));
        try {
            // The point containing x is refused.
            trk.runNoUIAAC("0.1, x, 5");
            fail("bad point accepted");
        }
        catch (TrackerException e) {}
        // runNoUIAAC() blocks until the application ends, so it runs on another thread while this
        // one reads its parameters and aborts it.
        FutureTask<Void> run = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception
            {
                trk.runNoUIAAC("0.1, 1.2, 5; 0.4, 1.3, 6, 0, 0");
                return null;
            }
        });
        new Thread(run).start();
        // Waits up to 5 s for the start, then 500 ms more for its frame to show.
        for (int i = 0; i < 50 && trk.startedApplications() == null; i++) Thread.sleep(100);
        Thread.sleep(500);
        // The user points follow the base parameters as an option of their own.
        String params = null;
        // Takes the arguments shown by the label of a displayed application frame.
        for (Frame f : Frame.getFrames())
            if (f instanceof TrackerAppFrame && f.isDisplayable())
                params = ((JLabel) ((TrackerApp) ((TrackerAppFrame) f).getAppPanel().getComponent(0)).getComponent(0)).getText();
        // Point values come back formatted as doubles, so 5 becomes 5.0. Only the start of the
        // text is checked.
        assertTrue(params, params.startsWith("-a AAC_NO_UI -faac= , continue_on -UserPoints 0.1, 1.2, 5.0, "));
        assertTrue(trk.abortNoUIAAC());
        // Rethrows any exception from runNoUIAAC(), and fails if it has not returned within 15 s.
        run.get(15, TimeUnit.SECONDS);
        assertEquals(1, trk.applicationExitCode("CompIT"));
    }
}
