package smx.tracker;

/**
 * Object that represents state of a physical Probe tool
 * 
 */
public class Probe
{
   private String originalName;
   private String originalAdapterName;
   private String name;
   private String adapterName;
   private double dateOfCalibration;
   private double diameter;
   private double x;
   private double y;
   private double z;
   private double temp;
   private int type = 0; //standard probe = 0, custom probe = 1
   private int active = 0; //0 = inactive, 1 = active
   private double length = 0.0;
   private int compensated = 0; //0 = not compensated, 1 = compensated
   private int factory = 0; //0 = not factory, 1 = factory
   
   /**
    * STANDARD: Tip shapes selected from ProbeShapeDefinitions
    */
   public static final int STANDARD = 0;
             
   /**
    * CUSTOM: Tip shapes obtained from .sbp file
    */
   public static final int CUSTOM = 1;
   
   /**
    * Creates a custom probe (type 1, CUSTOM) that is inactive, not compensated and not factory,
    * with zero position, temperature and calibration date.
    */
   public Probe(String name, String adapterName, double diameter, double length){
	   this(name, adapterName, diameter, 0.0, 0.0, 0.0, 0.0, 0.0, CUSTOM, 0, length, 0, 0);
   }
   
	/**
	 * Stores every argument as given without range checks. The original names start out equal to
	 * the current names.
	 */
	Probe(String name, String adapterName, double diameter, double x, double y, double z, double dateOfCalibration, 
		double temp, int type, int active, double length, int compensated, int factory)
   {
		this.name = name;
		// setName changes only name, so this keeps the name given here and the two differ after a
		// rename.
		this.originalName = name;
		this.adapterName = adapterName;
		this.originalAdapterName = adapterName;
		this.diameter = diameter;
		this.x = x;
		this.y = y;
		this.z = z;
		this.dateOfCalibration = dateOfCalibration;
		this.temp = temp;
		this.type = type;
		this.active = active;
		this.length = length;
		this.compensated = compensated;
		this.factory = factory;
   }
   
   /**
    * Copy ctor
    * Copies everything except the original names
    */
   Probe(Probe probe)
   {
      // The original names are not copied and stay null until setOriginalName and
      // seetOriginalAdapterName are called.
      this.name = probe.name;
      this.adapterName = probe.adapterName;
      this.diameter = probe.diameter;
      this.x = probe.x;
      this.y = probe.y;
      this.z = probe.z;
      this.dateOfCalibration = probe.dateOfCalibration;
      this.temp = probe.temp;
      this.type = probe.type;
      this.active = probe.active;
      this.length = probe.length;
      this.compensated = probe.compensated;
      this.factory = probe.factory;
   }
   
   /**
    * Returns the name of this probe
    * @return Name
    */
    public String getName()
    {
       return name;
    }
    
   /**
    * Returns the name of the probe on the adapter
    * @return Adapter name
    */
    
   public String getAdapterName()
    {
       return adapterName;
    }
    
   /**
    * Returns the date of last calibration in seconds
    * @return Date of last calibration
    */
   public double getDateOfCalibration()
   {
      return dateOfCalibration;
   }

   /**
    * Returns the diameter of this probe
    * @return Diameter
    */
    public double getDiameter()
    {
       return diameter;
    }
    
   /**
    * Returns X
    * @return X
    */
    public double getX()
    {
       return x;
    }
    
   /**
    * Returns Y
    * @return Y
    */
    public double getY()
    {
       return y;
    }
    
   /**
    * Returns Z
    * @return Z
    */
    public double getZ()
    {
       return z;
    }
    
   /**
    * Returns the recorded temperature
    * @return Recorded temperature
    */
    public double getTemp()
    {
       return temp;
    }

   /**
    * Returns the recorded length
    * @return length
    */
    public double getLength()
    {
       return length;
    }
    
   /**
    * Returns the recorded type
    * @return type
    */
    public int type()
    {
       // Expected to be STANDARD or CUSTOM, but the constructor stores any int.
       return type;
    }
    
   /**
    * Returns the original name
    * @return original name
    */
    String getOriginalName()
    {
       return originalName;
    }
    
   /**
    * Returns the original adapter name
    * @return original adapter name
    */
   String getOriginalAdapterName()
    {
       return originalAdapterName;
    }
    
   /**
    * Returns the active state
    * @return active state
    */
   public boolean active()
    {
       // Any non-zero value counts as active. setActive stores only 0 or 1, but the full
       // constructor accepts any int.
       if (active == 0)
         return false;
       return true;
    }
   
    
    /**
    * Sets the name of this probe
    * @param name
    */
   public void setName(String name)
   {
       this.name = name;
    }

    /**
    * Sets the name of the probe on the adapter
    * @param adapter name
    */
   void setAdapterName(String adapterName)
   {
       this.adapterName = adapterName;
    }  
   
    /**
    * Sets the diameter of this probe
    * @param diameter
    */
   public void setDiameter(double diameter)
   {
       this.diameter = diameter;
    }  
   
    /**
    * Sets the length of this probe
    * @param length
    */
   public void setLength(double length)
   {
       this.length = length;
    }  
   
    /**
    * Sets the original name of this probe
    * @param name
    */

   void setOriginalName(String name)
   {
       this.originalName = name;
    }
    
    /**
    * Sets the original name of the probe on the adapter
    * @param adapter name
    */

   void seetOriginalAdapterName(String adapterName)
   {
       this.originalAdapterName = adapterName;
    }  
    
   /** 
    * Sets the active state for the probe
    */
   void setActive(boolean active)
   {
	   // Kept as 1 or 0 to match the encoding noted on the field.
	   this.active = (active ? 1 : 0);
   }
   
   /*
    * These setters are here because the Tracker attribs containing
    * the Probe database need to return Probes as attrib values. 
    */

   void setX(double value)
   {
	   x = value;
   }
   
   void setY(double value)
   {
	   y = value;
   }
   
   void setZ(double value)
   {
	   z = value;
   }
   
   void setTemp(double value)
   {
	   temp = value;
   }
   
   void setDateOfCalibration(double value)
   {
	   dateOfCalibration = value;
   }
   
   void setCompensated(boolean value)
   {
	   compensated = (value ? 1 : 0);
   }
   
   /**
    * Returns the compensated state
    * @return compensated state
    */
   public boolean compensated()
   {
	   // Any non-zero value counts as compensated, the same as active().
	   if(compensated==0)
		   return false;
	   return true;
   }
   
}
