package solnevo;

import java.util.StringTokenizer;


/**
 * The version numbers for SolneVo are defined here.
 * The master version is labeled by, versionString.
 *   
 */

public class SolneVoVersionInfo {
   
   private static final String versionString = "SolneVo_v2.0.1.1";
   /**
    * Substituted when the fourth field is not an integer, for example 7.0.1.xx gives 7.0.1.9999.
    */
   public static final int DUMMY_BUILD_VERSION_NUMBER = 9999;
 
   private static String version = "0.0.0.0";
	
/**
 * Static initializer for SolneVoVersionInfo class. 
 */
   
   static { 
      version = createVersionInformation(versionString);
   }
   
/**
 * Retrieves the version information currently stored.
 * 	 
 * @return A String containing the version information    
 */
   
   public static String getVersionInfo() {
      return version;           
   }

  /**
   * Create the version label.
   * A version label is of the form:
   *     #.#.#.# followed by a space and "A", "B", "Development" or nothing,
   * where # means "integer value".
   * 
   * @param s  The version identifier (e.g. _A7.0.2.99 or 
   *        SolneVo_v7.0.1.99).  
   * @return version label.
   */

    public static String createVersionInformation (String s) {

    // Create main version information    
      StringBuffer sbuf = new StringBuffer ();
      int major = 0, minor = 0, micro = 0, patch = 0;
      String letters = "";

      try {
      // If an "_" is in the version, anything before that is not relevant
         if (s.indexOf('_') != -1) {
            s = s.substring (s.lastIndexOf ('_') + 1) ;
         }
      // Extract the first letter (if it exists)
         s = s.toLowerCase ();
         // Only a, b and x give a label; "v" gives none. An empty string throws here, and the
         // result is 0.0.0.0.
         switch (s.charAt (0)) {
             case 'a' : letters = "A"; break;
             case 'b' : letters = "B"; break;
             case 'x' : letters = "Development"; break;
             default : letters = "";
         }
      // Remove the first character if it is a letter, else keep for processing
         String scopy = s;
         try { 
         //  Check if the first char of version string is an integer
         //  value. If so, don't remove first char.
            Integer.parseInt (s.substring(0,1));
         } catch (NumberFormatException nfe) {
         //  Remove first letter
            scopy = s.substring (1);
         }
      
         StringTokenizer st = new StringTokenizer (scopy, ".");
         if (st.hasMoreTokens ()) {
            major = Integer.parseInt(st.nextToken());
         }
         if (st.hasMoreTokens ()) {
            minor = Integer.parseInt(st.nextToken());
         }
         if (st.hasMoreTokens()) {
            micro = Integer.parseInt(st.nextToken());
         }
         if (st.hasMoreTokens()) {
         	try {
            patch = Integer.parseInt(st.nextToken());
          } catch (Exception e){
          	patch = SolneVoVersionInfo.DUMMY_BUILD_VERSION_NUMBER;
          }
         }
      } catch (Exception e) {
      //  ignore exception, just concatenate the values already parsed.
      }
      sbuf.append (major).append (".");
      sbuf.append (minor).append (".");
      sbuf.append (micro).append (".");
      sbuf.append (patch);  
    
   // Append the letters to the main version if the letters were present
      if (letters.equals ("")) 
         sbuf.append (" ");
      else sbuf.append (" ").append (letters);
      
      sbuf.trimToSize ();
      return (sbuf.toString ());
   }
}
