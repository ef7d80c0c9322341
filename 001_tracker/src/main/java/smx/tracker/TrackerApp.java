package smx.tracker;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JPanel;

import smx.utility.UnitsConversion;

/**
 * Class that defines a SpatialAnalyzer application GUI. Provides the base
 * functionality that the application GUI must implement. Some of the default
 * implementations in this class throw UnsupportedFeatureException
 * 
 */

public class TrackerApp extends JPanel {
   // minimum number of decimal places for unit precision
   private final static int MIN_DECIMAL_PLACES = 1;

   protected Tracker trk = null;

   protected JFrame frame = null;

   // default length units parameters
   private static final String DEFAULT_LENGTH_NAME = "m";

   /**
    * Also the base for working out decimal places when a length option gives none.
    */
   private static final int DEFAULT_LENGTH_DECIMAL_PLACES = 8;

   // default angular units parameters
   private static final String DEFAULT_ANGULAR_NAME = "rad";

   private static final int DEFAULT_ANGULAR_DECIMAL_PLACES = 7;

   // default pressure units parameters
   private static final String DEFAULT_PRESSURE_NAME = "mmHg";

   private static final int DEFAULT_PRESSURE_DECIMAL_PLACES = 2;

   // default temperature units parameters
   private static final String DEFAULT_TEMPERATURE_NAME = "\u00B0C";

   private static final int DEFAULT_TEMPERATURE_DECIMAL_PLACES = 2;

   // application units
   protected UnitsConversion lengthUnits = new UnitsConversion(
         DEFAULT_LENGTH_NAME, 1.0, 0.0, 0.0, DEFAULT_LENGTH_DECIMAL_PLACES);

   protected UnitsConversion angularUnits = new UnitsConversion(
         DEFAULT_ANGULAR_NAME, 1.0, 0.0, 0.0, DEFAULT_ANGULAR_DECIMAL_PLACES);

   protected UnitsConversion pressureUnits = new UnitsConversion(
         DEFAULT_PRESSURE_NAME, 1.0, 0.0, 0.0, DEFAULT_PRESSURE_DECIMAL_PLACES);

   protected UnitsConversion temperatureUnits = new UnitsConversion(
         DEFAULT_TEMPERATURE_NAME, 1.0, 0.0, 0.0,
         DEFAULT_TEMPERATURE_DECIMAL_PLACES);

   /**
    * A one-element array used both as a monitor and as an exit flag. stop() sets element 0 to 1
    * and wakes every thread waiting on it.
    */
   int appExitLock[] = new int[1];

   /**
    * Default constructor for a TrackerApp application
    */
   public TrackerApp() {
   }

   /**
    * The value is "name,factor[,decimals]", e.g. "mm,1000,5". lengthUnits stays unchanged if the
    * name is empty, the factor is missing, not a number or <= 0, or the decimals are below
    * MIN_DECIMAL_PLACES or not an integer.
    */
   private void processLengthUnits(String value) {
      try {
         StringTokenizer tok = new StringTokenizer(value, ",");
         // get unit name
         String lengthUnitsName = tok.nextToken().trim();

         if (lengthUnitsName.length() == 0)
            return;

         // get unit scaling factor
         double lengthUnitsFactor = Double.parseDouble(tok.nextToken().trim());
         if (lengthUnitsFactor <= 0)
            return;

         // get number of decimal places for precision
         int decimalPlaces;
         try {
            // Only a missing third token is caught here. A non-numeric one throws
            // NumberFormatException to the outer catch and drops the whole option.
            decimalPlaces = Integer.parseInt(tok.nextToken().trim());
            // Too few decimal places reject the option rather than being raised to the minimum.
            if (decimalPlaces < MIN_DECIMAL_PLACES)
               return;
         } catch (NoSuchElementException e) {
            // calculate default display digits if no number of decimal places
            // was provided
            decimalPlaces = Math.max(MIN_DECIMAL_PLACES, UnitsConversion
                  .calculateDecimalPlaces(
                        1.0,
                        DEFAULT_LENGTH_DECIMAL_PLACES, lengthUnitsFactor));
         }

         lengthUnits = new UnitsConversion(lengthUnitsName, lengthUnitsFactor,
               0.0, 0.0, decimalPlaces);
      } catch (NoSuchElementException e) {
      } catch (NumberFormatException e) {
      }
   }

   /**
    * Same format and rejection rules as processLengthUnits.
    */
   private void processAngularUnits(String value) {
      try {
         StringTokenizer tok = new StringTokenizer(value, ",");
         // get unit name
         String angularUnitsName = tok.nextToken().trim();

         if (angularUnitsName.length() == 0)
            return;

         // get unit scaling factor
         double angularUnitsFactor = Double.parseDouble(tok.nextToken().trim());
         if (angularUnitsFactor <= 0)
            return;

         // get number of decimal places for precision
         int decimalPlaces;
         try {
            decimalPlaces = Integer.parseInt(tok.nextToken().trim());
            if (decimalPlaces < MIN_DECIMAL_PLACES)
               return;
         } catch (NoSuchElementException e) {
            // calculate default display digits if no number of decimal places
            // was provided
            decimalPlaces = Math.max(MIN_DECIMAL_PLACES, UnitsConversion
                  .calculateDecimalPlaces(
                        1.0,
                        DEFAULT_ANGULAR_DECIMAL_PLACES, angularUnitsFactor));
         }
         angularUnits = new UnitsConversion(angularUnitsName,
               angularUnitsFactor, 0.0, 0.0, decimalPlaces);
      } catch (NoSuchElementException e) {
      } catch (NumberFormatException e) {
      }
   }

   /**
    * Same format and rejection rules as processLengthUnits.
    */
   private void processPressureUnits(String value) {
      try {
         StringTokenizer tok = new StringTokenizer(value, ",");
         // get unit name
         String pressureUnitsName = tok.nextToken().trim();

         if (pressureUnitsName.length() == 0)
            return;

         // get unit scaling factor
         double pressureUnitsFactor = Double.parseDouble(tok.nextToken()
               .trim());

         if (pressureUnitsFactor <= 0)
            return;

         // get number of decimal places for precision
         int decimalPlaces;
         try {
            decimalPlaces = Integer.parseInt(tok.nextToken().trim());
            if (decimalPlaces < MIN_DECIMAL_PLACES)
               return;
         } catch (NoSuchElementException e) {
            // calculate default display digits if no number of decimal places
            // was provided
            decimalPlaces = Math.max(MIN_DECIMAL_PLACES, UnitsConversion
                  .calculateDecimalPlaces(
                        1.0,
                        DEFAULT_PRESSURE_DECIMAL_PLACES, pressureUnitsFactor));
         }

         pressureUnits = new UnitsConversion(pressureUnitsName,
               pressureUnitsFactor, 0.0, 0.0, decimalPlaces);
      } catch (NoSuchElementException e) {
      } catch (NumberFormatException e) {
      }
   }

   /**
    * The value is "name,factor,offset[,decimals]". The offset is required: "F,1.8" has no third
    * token, so the option is dropped.
    */
   private void processTemperatureUnits(String value) {
      try {
         StringTokenizer tok = new StringTokenizer(value, ",");
         // get unit name
         String temperatureUnitsName = tok.nextToken().trim();

         if (temperatureUnitsName.length() == 0)
            return;

         // get unit scaling factor
         double temperatureUnitsFactor = Double.parseDouble(tok.nextToken()
               .trim());

         if (temperatureUnitsFactor <= 0)
            return;

         // get offset
         double offset = Double.parseDouble(tok.nextToken().trim());

         // get number of decimal places for precision
         int decimalPlaces;
         try {
            decimalPlaces = Integer.parseInt(tok.nextToken().trim());
            if (decimalPlaces < MIN_DECIMAL_PLACES)
               return;
         } catch (NoSuchElementException e) {
            // calculate default display digits if no number of decimal places
            // was provided
            decimalPlaces = Math.max(MIN_DECIMAL_PLACES, UnitsConversion
                  .calculateDecimalPlaces(
                        1.0,
                        DEFAULT_TEMPERATURE_DECIMAL_PLACES,
                        temperatureUnitsFactor));
         }

         // The offset goes in the argument where the other units pass 0.0.
         temperatureUnits = new UnitsConversion(temperatureUnitsName,
               temperatureUnitsFactor, 0.0, offset, decimalPlaces);
      } catch (NoSuchElementException e) {
      } catch (NumberFormatException e) {
      }
   }

   /**
    * The option looks like "uLength=mm,1000". substring(1, ...) drops the leading 'u'. Names match
    * by prefix, and unknown names or options without '=' are ignored.
    */
   private void processUnits(String option) {
      try {
         int eqIdx = option.indexOf("=");
         if (-1 == eqIdx)
            return;
         String name = option.substring(1, eqIdx).trim();
         String value = option.substring(eqIdx + 1).trim();
         if (name.startsWith("Length")) {
            processLengthUnits(value);
         } else if (name.startsWith("Angular")) {
            processAngularUnits(value);
         } else if (name.startsWith("Pressure")) {
            processPressureUnits(value);
         } else if (name.startsWith("Temperature")) {
            processTemperatureUnits(value);
         }
      } catch (IndexOutOfBoundsException e) {
         // ignore unit option if indexing fails
      }
   }

   /**
    * Only text after a '-' is treated as an option, and runs of '-' are skipped. "-uLength=mm
    * -uAngular=deg,57.3" gives "uLength=mm" and "uAngular=deg,57.3".
    */
   private void processParam(String param) {
      if (param == null)
         return;

      try {
         // parse tokens
         StringTokenizer tok = new StringTokenizer(param, "-", true);

         // loop ends when the tokenizer runs out of tokens
         while (true) {
            // find next delimiter
            String curTok = tok.nextToken();
            if (!curTok.equals("-"))
               continue;

            // find next token
            do {
               curTok = tok.nextToken();
            } while (curTok.equals("-"));

            String delimitedToken = curTok.trim();
            if (delimitedToken.length() == 0)
               continue;
            // branch on the first character in the parameter string
            switch (delimitedToken.charAt(0)) {
            case 'u': // for the -u[n=v,,[m,]] (units and scaling parameters)
               // option
               processUnits(delimitedToken);
               break;
            default:
               break;
            }
         }
      } catch (NoSuchElementException e) {
      }
   }

   /**
    * Constructor for TrackerApp application
    * 
    * @param param
    *           Application parameter
    * @param tracker
    *           Tracker instance
    * @param appFrame
    *           Instance of frame that is running this application
    */
   public TrackerApp(String param, Tracker tracker, JFrame appFrame) {
      // Fields are set before processParam, and units not named in param keep their defaults.
      appExitLock[0] = 0;
      trk = tracker;
      frame = appFrame;
      processParam(param);
   }

   /**
    * Method that modifies application settings at run time. Default
    * implementation calls processParam. TrackerApp implementations can override
    * this method to implement more functionality at run time
    * 
    * @param parameters
    *           New settings for the application. Parameter string format is a
    *           '-' delimited string
    */
   public synchronized void modifyParameters(String parameters) {
      // Options not named in parameters keep their current values. Only calls to this method are
      // serialized, not the constructor's parse.
      processParam(parameters);
   }

   /**
    * TrackerApps implement this method to block till their process is complete.
    * Default does nothing
    */
   public void waitUntilStable() {
   }

   /**
    * Stops the application
    */
   public void stop() {
      // References are cleared first, then threads waiting on appExitLock are released.
      trk = null;
      frame = null;
      synchronized (appExitLock) {
         appExitLock[0] = 1;
         appExitLock.notifyAll();
      }
   }

   public void abortApp() throws TrackerException {
      throw new UnsupportedFeatureException("Feature not supported");
   }

   /**
    * Returns a fixed 4 unless a subclass overrides this.
    */
   public int applicationExitCode() throws TrackerException {
      return 4;
   }

   public ApplicationResults applicationResults() throws TrackerException {
      return new ApplicationResults("Unknown result", 0L);
   }

   public int applicationPercentComplete() throws TrackerException {
      throw new UnsupportedFeatureException("Feature not supported");
   }
}
