package smx.tracker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.JFrame;

import smx.tracker.AppsKeystoneSim.SimulatorAPI.MaterialTemp;
import smx.tracker.AppsKeystoneSim.SimulatorAPI.Nest;
import smx.tracker.AppsKeystoneSim.SimulatorAPI.Noise;
import smx.tracker.AppsKeystoneSim.SimulatorAPI.Target;
import smx.tracker.AppsKeystoneSim.SimulatorAPI.TrackerSimInterface;
import smx.tracker.AppsKeystoneSim.SimulatorAPI.Trackers;

public class TrackerKeystoneSim implements TrackerInterface {

	/**
	 * Kept from the last successful connect call.
	 */
	private String ipAddress;

	private String userName;

	private String userPassword;

	/**
	 * A relative name, so FileReader resolves it against the process working directory.
	 */
	private String fileName;

	/**
	 * Set by connect and cleared by disconnect; connect, disconnect, startApplication,
	 * stopApplication and the three privilege queries test it.
	 */
	private boolean isConnected = false;

	private boolean isTrackingOn = false;

	/**
	 * Switched on by initialize and changeMotorState. Together with isInitialized it gates move,
	 * search, toggleSightOrientation and measureLevel.
	 */
	private boolean isMotorOn = false;

	/**
	 * True while the beam sits on a nest whose target was accepted. The search methods return at
	 * once while it is set, and readBkndMeasurePointData reports zero angles and distance while it
	 * is clear.
	 */
	private boolean targetPresent = false;

	/**
	 * Whether the distance reading counts as good. It can be false while a target is present, for
	 * example in interferometer-only mode after the beam reaches a different target; that case
	 * gives point state 0x1.
	 */
	private boolean targetValid = false;

	/**
	 * True when the last move folded a back-facing direction to the front or the caller asked for
	 * backsight. readBkndMeasurePointData unfolds the reported angles when it is set.
	 */
	private boolean isBacksight = false;

	/**
	 * Set only by initialize and initializeSmart. Nothing here clears it, including disconnect.
	 */
	private boolean isInitialized = false;

	/**
	 * Default target type; changeTargetType replaces it with any SMR or mirror type.
	 */
	private TargetType targetType = new SMRTargetType( 0.0381 );

	/**
	 * distanceMeasureMode returns null until changeDistanceMeasureMode has run; the mode the code
	 * actually tests is held in useADM.
	 */
	private DistanceMode distanceMode;

	/**
	 * Filter accepted by startBkndMeasurePoint.
	 */
	private Filter filterType;

	/**
	 * Trigger stored by startBkndMeasurePoint; it decides how readBkndMeasurePointData paces
	 * points and whether setSimPosition queues points. While it is null, readBkndMeasurePointData
	 * returns an array of nulls.
	 */
	private ContinueTrigger conTrigger;

	/**
	 * Trackers from the data file or from setSimTrackerList; connect looks up the IP address here.
	 */
	private LinkedList trackerList;

	/**
	 * Nests, held in tracker-frame spherical form (azimuth, zenith, distance) after
	 * relocateNestList. Every lookup by angle or by classmate name walks this list.
	 */
	private LinkedList nestList;

	/**
	 * Targets; each names the nest it sits in through its classmate. A status of Blocked hides a
	 * target from findCurrentTarget.
	 */
	private LinkedList targetList;

	private MaterialTemp materialTemp;

	/**
	 * readBkndMeasurePointData uses index 0 for both angles, index 1 for the distance and index 2
	 * for each Cartesian axis.
	 */
	private Noise noise;

	/**
	 * The connected tracker, or a fresh Trackers object when none is connected. Its position and
	 * rotation place the nests in this tracker's frame, and its rotation drives measureLevel.
	 */
	private Trackers tracker;

	/**
	 * The target under the beam. Code throughout treats a target whose name equals the empty
	 * string as no target.
	 */
	private Target target;

	/**
	 * 1 means nest positions are already spherical; 0 means they are Cartesian and
	 * relocateNestList converts them. loadData turns any other value read from the file into 0.
	 */
	private int coordinate;

	/**
	 * Samples per observation from the last MeasureCfg. With the null trigger each point waits
	 * sampleNum / 4 ms; for example 1000 samples wait 250 ms, which matches 4000 samples per
	 * second.
	 */
	private int sampleNum;

	/**
	 * Index in trackerList of the tracker chosen by connect.
	 */
	private int trackerIndex = 0;

	/**
	 * Distance mode as one of the three constants below; the starting value 3 is
	 * INTERFEROMETER_SETBY_ADM.
	 */
	private int useADM = 3;

	/**
	 * No method here assigns it, so it stays 0: once connected, standardPrivilege returns true and
	 * adminPrivilege and factoryPrivilege return false.
	 */
	private int accessLevel;

	/**
	 * Current beam direction in radians, in the tracker frame. move keeps zenith out of [-pi, 0]
	 * by folding such directions to the front.
	 */
	private double azimuth;

	private double zenith;

	/**
	 * Offset added to baseDistance in the interferometer modes. setSimPosition and
	 * updateSimPosition set it to a nest's distance minus ADMDistance so that the reading follows
	 * a moved target.
	 */
	private double distanceDelta;

	/**
	 * Last distance reported or commanded. readBkndMeasurePointData recomputes it, move with
	 * change true adds to it, and the search overloads without a distance use it.
	 */
	private double workingDistance;

	/**
	 * Interferometer starting distance; the reported value in those modes is baseDistance plus
	 * distanceDelta.
	 */
	private double baseDistance;

	/**
	 * Distance reported in ADM_ONLY mode, taken from the nest that holds the target.
	 */
	private double ADMDistance;

	/**
	 * Spherical points queued by sendPoints and taken oldest first by receivePoints, always under
	 * this object's monitor.
	 */
	private ArrayList pendingPoints = new ArrayList();

	/**
	 * Counts stop and abort calls, so a reader in receivePoints can tell it was released.
	 */
	private int pointsStopCount = 0;

	/**
	 * Name-to-value store behind readOneTimeData and writeOneTimeData; only names that
	 * initDatabase put in can be read or written.
	 */
	private HashMap database = new HashMap();

	/**
	 * Thread now sleeping in executionDelay, or null. abort and the stop calls interrupt it, then
	 * wait until executionDelay clears it and calls notifyAll.
	 */
	private Thread workingThread = null;

	/**
	 * Created in the constructor; startApplication gives the SimulatorAPI application a separate
	 * new instance.
	 */
	private TrkSimInterfaceImplementer simInterface;

	/**
	 * Table of applications that can be started. setAppInfo fills it on connect and clearAppInfo
	 * sets it to null on disconnect.
	 */
	private AppRec appInfo[];

	/**
	 * Tags from startBkndMeasure that readBkndMeasureData reads on each call. While it is null,
	 * readOneTimeData throws NoDataAvailableException.
	 */
	private DataTag tagList[];

	/**
	 * Values of useADM. ADM_ONLY reports ADMDistance, and the two interferometer modes report
	 * baseDistance plus distanceDelta; they differ in where baseDistance comes from when a target
	 * is found.
	 */
	private final static int ADM_ONLY = 1;

	private final static int INTERFEROMETER = 2;

	private final static int INTERFEROMETER_SETBY_ADM = 3;

	// TMR = {0, 135 deg, 14 cm}

	public final static double TMR_LOCATION[] = { 0, Math.PI * 3 / 4, 0.14 };

	/**
	 * Privilege levels compared with accessLevel; each check passes for its own level and for any
	 * higher one.
	 */
	private final static int ACCESS_STANDARD = 0;

	private final static int ACCESS_ADMIN = 1;

	private final static int ACCESS_FACTORY = 2;

	/**
	 * Returned by sampleRate; it also fits the sampleNum / 4 ms pacing used with the null trigger.
	 */
	private final static int TRACKER_SAMPLES_PER_SECOND = 4000;

	/**
	 * The order matters: loadData replaces the lists and reads the coordinate type,
	 * relocateNestList then needs both, and initDatabase fills the one-time store. At this point
	 * tracker is still a new Trackers object, not one from the file, so the nests are placed
	 * relative to that object's pose.
	 */
	public TrackerKeystoneSim() {

		fileName = "temp.dat";
		simInterface = new TrkSimInterfaceImplementer();

		trackerList = new LinkedList();
		nestList = new LinkedList();
		targetList = new LinkedList();
		materialTemp = new MaterialTemp();
		noise = new Noise();

		// tracker must exist before relocateNestList reads its position and rotation.
		tracker = new Trackers();
		target = new Target();

		// Must run before relocateNestList, which converts the positions this call stores, using
		// the coordinate type it read.
		loadData( fileName );
		relocateNestList( nestList );
		initDatabase();

	}

	public void connect( String ipAddress, String userName,
			String userPassword ) throws TrackerException {

		if( isConnected )
			throw new AlreadyConnectedException();

		int i;

		boolean found = false;
		// find if ipAddress is in the trackerList

		for( i = 0; i < trackerList.size(); i++ ) {

			// The scan has no break, so if several trackers share an address the last one is
			// chosen.
			if( ipAddress.equals( ( (Trackers)trackerList.get( i ) )
					.getIPAddress() ) ) {

				found = true;
				trackerIndex = i;
			}

		}

		if( found ) {

			this.ipAddress = ipAddress;
			this.userName = userName;
			this.userPassword = userPassword;
			// Nest positions keep the frame that relocateNestList last computed; choosing a
			// tracker here does not recompute them.
			tracker = (Trackers)trackerList.get( trackerIndex );

			target = new Target();

			azimuth = 0;
			zenith = 0;
			ADMDistance = 0;
			baseDistance = 0;
			distanceDelta = 0;

			// Fills the application table that startApplication, availableApplications and
			// stopApplication depend on.
			setAppInfo();
			isConnected = true;
		} else {

			throw new ConnectFailedException( "ipAddress not found" );

		}

	}

	public void disconnect() throws TrackerException {

		if( !isConnected )
			throw new NotConnectedException();

		tracker = new Trackers();
		target = new Target();

		azimuth = 0;
		zenith = 0;
		ADMDistance = 0;
		baseDistance = 0;
		distanceDelta = 0;
		targetPresent = false;
		targetValid = false;
		// clearAppInfo throws InterfaceBusyException while an application runs. Because the
		// pointing state was reset above and isConnected is cleared only afterwards, the simulator
		// then stays connected with a reset beam.
		clearAppInfo();
		isConnected = false;
	}

	public void trackerCommand( String tag, int timeout )
			throws TrackerException {

	}

	public void initialize() throws TrackerException {

		initialize( true );

	}

	/**
	 * readyToInitialize in this class returns true, so this check passes.
	 */
	public void initialize( boolean adminPriv ) throws TrackerException {

		if( !readyToInitialize( adminPriv ) )
			throw new TrackerException( "Tracker is not ready." );

		// Stands for the 30 s homing. An abort cuts the delay short and the home state below is
		// still applied, because executionDelay returns normally after an interrupt.
		executionDelay( 30000 );

		// find home
		azimuth = 0;
		zenith = 0;
		ADMDistance = 0;
		baseDistance = 0;
		distanceDelta = 0;
		targetPresent = false;
		targetValid = false;
		isInitialized = true;
		isMotorOn = true;

	}

	public void initializeSmart() throws TrackerException {

		initializeSmart( true );

	}

	/**
	 * Same effect as initialize; level is passed to readyToInitialize.
	 */
	public void initializeSmart( boolean level ) throws TrackerException {

		if( !readyToInitialize( level ) )
			throw new TrackerException( "Tracker is not ready." );

		executionDelay( 30000 );

		// find home
		azimuth = 0;
		zenith = 0;
		ADMDistance = 0;
		baseDistance = 0;
		distanceDelta = 0;
		targetPresent = false;
		targetValid = false;
		isInitialized = true;
		isMotorOn = true;

	}

	/**
	 * With change true, azimuth, zenith and radialDistance are offsets from the current angles and
	 * from workingDistance; otherwise they are absolute. Every move drops the held target first
	 * and then looks for one in the new direction.
	 */
	public void move( double azimuth, double zenith, double radialDistance,
			boolean change ) throws TrackerException {

		if( !( isInitialized && isMotorOn ) )
			throw new MotorStateException( "Tracker is not initialized" );

		executionDelay( 2000 );

		if( change ) {

			this.azimuth += azimuth;
			this.zenith += zenith;
			// radialDistance becomes absolute before it is copied into the four distance fields
			// below.
			radialDistance += workingDistance;

		} else {

			this.azimuth = azimuth;
			this.zenith = zenith;

		}
		distanceDelta = 0;
		baseDistance = radialDistance;
		ADMDistance = radialDistance;
		workingDistance = radialDistance;
		targetPresent = false;
		targetValid = false;
		target = new Target();
		// A zenith in [-pi, 0] means the beam points out the back. The direction is folded to the
		// front by adding pi to azimuth and negating zenith, and isBacksight records this.
		// Example: azimuth 0 and zenith -pi/4 become azimuth pi and zenith pi/4.
		if( this.zenith >= -Math.PI && this.zenith <= 0 ) {

			this.azimuth += Math.PI;
			this.azimuth = Math.IEEEremainder( this.azimuth, 2 * Math.PI );
			this.zenith = -this.zenith;
			this.zenith = Math.IEEEremainder( this.zenith, 2 * Math.PI );
			isBacksight = true;

		} else {

			isBacksight = false;

		}

		// The search runs on the folded angles, the same form the nests are stored in.
		target = findCurrentTarget( this.azimuth, this.zenith );

		if( !( target.getTargetName().equals( "" ) ) ) {

			// Snaps azimuth, zenith and the distances to the nest that holds the target, so any
			// move close enough ends exactly on that nest.
			setCurrentTargetPosition( radialDistance );
			targetPresent = true;
			targetValid = true;

		} else {

			targetPresent = false;
			targetValid = false;
		}

	}

	/**
	 * Copies the position of the nest whose classmate matches the held target into the pointing
	 * fields. In ADM_ONLY and INTERFEROMETER_SETBY_ADM baseDistance takes the nest distance; in
	 * INTERFEROMETER it keeps radialDistance. The loop has no break, so the last matching nest
	 * wins, and with no match nothing changes.
	 */
	private void setCurrentTargetPosition( double radialDistance ) {

		Nest nest = new Nest();
		for( int i = 0; i < nestList.size(); i++ ) {
			nest = (Nest)nestList.get( i );
			if( nest.getClassmateName().equals( target.getTargetName() ) ) {

				azimuth = nest.getPosition()[0];
				zenith = nest.getPosition()[1];
				ADMDistance = nest.getPosition()[2];
				distanceDelta = 0;
				if( useADM == ADM_ONLY || useADM == INTERFEROMETER_SETBY_ADM ) {

					baseDistance = nest.getPosition()[2];

				} else if( useADM == INTERFEROMETER ) {

					baseDistance = radialDistance;

				}

			}

		}

	}

	/**
	 * A nest qualifies when its angular offset times its distance is at most 0.002 in the nests'
	 * distance unit. Among qualifying nests with a matching target, the one with the smallest
	 * distance is kept. The result is an empty Target when nothing qualifies or when the chosen
	 * target is Blocked.
	 */
	private Target findCurrentTarget( double azimuth, double zenith ) {

		// start stays 1 until the first matching target is taken; after that a candidate replaces
		// it only when its nest is nearer.
		int start = 1;
		double linkDistance = 0;
		double distance = 0;
		double distanceBound = 0.002;
		boolean found = false;
		Target target = new Target();
		Target candidate;
		Nest nest;

		for( int i = 0; i < nestList.size(); i++ ) {

			nest = (Nest)nestList.get( i );
			double cur_az = nest.getPosition()[0];
			double cur_zen = nest.getPosition()[1];
			double cur_dis = nest.getPosition()[2];
			// Plain Euclidean difference of the two angles in radians.
			double cur_linkDis = Math.sqrt( Math.pow( ( azimuth - cur_az ), 2 )
					+ Math.pow( ( zenith - cur_zen ), 2 ) );
			// Multiplying by the nest distance gives an approximate arc length, so the 0.002 bound
			// is tighter in angle for far nests. For example, at distance 2 it allows 0.001 rad
			// and at distance 4 only 0.0005 rad.
			distance = cur_linkDis * cur_dis;
			if( distance <= distanceBound ) {

				if( !nest.getClassmateName().equals( "" ) ) {

					for( int j = 0; j < targetList.size(); j++ ) {

						candidate = (Target)targetList.get( j );

						if( candidate.getClassmate().equals( nest.getNestName() ) ) {

							if( start != 0 ) {

								linkDistance = cur_dis;
								start = 0;
								found = true;
								target = candidate;

							} else {

								// When this nest is not nearer, the break below stops scanning the
								// remaining targets for it.
								if( cur_dis < linkDistance ) {

									linkDistance = cur_dis;
									found = true;
									target = candidate;

								} else
									break;

							}

						}

					}

				} else if( found != true ) {

					found = false;

				}

			}

		}
		if( found == true ) {

			// Blocking is checked only on the chosen target, so a blocked target on a nearer nest
			// hides an unblocked one on a farther nest.
			if( target.getTargetStatus().equals( "Blocked" ) ) {

				return new Target();

			} else
				return target;

		} else
			return new Target();

	}

	/**
	 * Cartesian form: the point is converted with cartToSphere and passed to the angular move.
	 * backsight true forces the flag on after the move, while false keeps whatever the fold in
	 * move set.
	 */
	public void move( double x, double y, double z, boolean backsight,
			boolean change ) throws TrackerException {

		double cartesian[] = new double[3];

		// The point must not be the origin, because cartToSphere returns null there.
		double sphere[] = cartToSphere( x, y, z );
		move( sphere[0], sphere[1], sphere[2], change );
		if( backsight ) {

			isBacksight = backsight;

		}

	}

	/**
	 * Both branches end at the same direction and differ only in the flag. The backsight call
	 * passes azimuth pi and zenith -3pi/4, which move folds to azimuth 0 (pi plus pi reduced by
	 * IEEEremainder) and zenith 3pi/4, with isBacksight set. TMR_ nests are stored at
	 * TMR_LOCATION, so a classmate target sitting there is found.
	 */
	public void home( boolean backsight ) throws TrackerException {

		if( backsight ) {

			move( Math.PI, -TMR_LOCATION[1], TMR_LOCATION[2], false );

		} else {

			move( 0, TMR_LOCATION[1], TMR_LOCATION[2], false );

		}

	}

	/**
	 * Only the flag flips; the angles stay front-folded, and readBkndMeasurePointData applies the
	 * flip when reporting.
	 */
	public void toggleSightOrientation() throws TrackerException {

		if( !( isInitialized && isMotorOn ) )
			throw new MotorStateException( "Tracker is not initialized" );

		executionDelay( 2000 );
		isBacksight = !isBacksight;
	}

	public boolean backsightOrientation() throws TrackerException {

		return isBacksight;
	}

	/**
	 * The mode argument does not change the search; this form passes the given distance on.
	 */
	public void search( double searchRadius, double radialDistance, int mode )
			throws TrackerException {

		search( searchRadius, radialDistance );

	}

	public void search( double searchRadius, int mode )
			throws TrackerException {

		search( searchRadius, workingDistance );

	}

	/**
	 * Looks for the nest nearest in angle to the current direction, inside a window of half-width
	 * atan(searchRadius / radialDistance) in both azimuth and zenith. For example, radius 0.01 at
	 * distance 2 gives about 0.005 rad each way. When no nest with a classmate lies in the window,
	 * it throws NoTargetException.
	 */
	public void search( double searchRadius, double radialDistance )
			throws TrackerException {

		if( !( isInitialized && isMotorOn ) )
			throw new MotorStateException( "Tracker is not initialized" );

		if( targetPresent ) {
			return;
		}

		Nest nest = new Nest( );
		Target candidate;
		// These distances are set before the search, so they keep radialDistance even when the
		// search throws.
		baseDistance = radialDistance;
		distanceDelta = 0;
		ADMDistance = radialDistance;
		double nearest = 0;

		double cur_az = 0;
		double cur_zen = 0;
		double cur_dis = 0;
		double best_az = 0;
		double best_zen = 0;

		double cur_linkDis = 0;
		double linkDistance = 0;
		boolean start = true;
		boolean found = false;
		// A radialDistance of 0 with a positive radius makes the ratio infinite and the window
		// plus or minus pi/2. If both are 0 the ratio is NaN, no nest passes the comparisons, and
		// the search throws.
		double max_azimuth = azimuth + Math.atan( searchRadius / radialDistance );
		double min_azimuth = azimuth - Math.atan( searchRadius / radialDistance );
		double max_zenith = zenith + Math.atan( searchRadius / radialDistance );
		double min_zenith = zenith - Math.atan( searchRadius / radialDistance );
		Target target = new Target();
		for( int i = 0; i < nestList.size(); i++ ) {

			nest = new Nest();
			nest = (Nest)nestList.get( i );

			// A nest without a classmate name cannot hold a target and is skipped.
			if( !nest.getClassmateName().equals( "" ) ) {
				
				cur_az = nest.getPosition()[0];
				cur_zen = nest.getPosition()[1];
				cur_dis = nest.getPosition()[2];

				if( ( cur_az <= max_azimuth && cur_az >= min_azimuth )
						&& ( cur_zen <= max_zenith && cur_zen >= min_zenith ) ) {

					cur_linkDis = Math.sqrt( Math.pow(
							( cur_az - azimuth ), 2 )
							+ Math.pow( ( cur_zen - zenith ), 2 ) );
					if( start != false ) {

						start = false;
						nearest = cur_linkDis;
						linkDistance = cur_dis;
						best_az = cur_az;
						best_zen = cur_zen;
						// The last target that names this nest is taken. Its Blocked status is not
						// consulted here, unlike in findCurrentTarget.
						for( int j = 0; j < targetList.size(); j++ ) {

							candidate = (Target)targetList.get( j );

							if( candidate.getClassmate().equals( nest.getNestName() ) ) {

								target = candidate;

							}

						}

					} else {

						if( cur_linkDis < nearest ) {

							nearest = cur_linkDis;
							linkDistance = cur_dis;
							best_az = cur_az;
							best_zen = cur_zen;
							for( int j = 0; j < targetList.size(); j++ ) {

								candidate = (Target)targetList.get( j );

								if( candidate.getClassmate().equals( nest.getNestName() ) ) {

									target = candidate;

								}

							}

						}

					}

					// Any nest inside the window sets found, whether or not it was nearer than the
					// best so far.
					found = true;

				}

			}

		}
		if( found != false ) {

			azimuth = best_az;
			zenith = best_zen;

			// ADMDistance comes from the nest in both branches; only INTERFEROMETER keeps
			// baseDistance at the commanded radialDistance.
			if( useADM == ADM_ONLY || useADM == INTERFEROMETER_SETBY_ADM ) {

				ADMDistance = linkDistance;
				baseDistance = linkDistance;

			} else if( useADM == INTERFEROMETER ) {

				ADMDistance = linkDistance;
				baseDistance = radialDistance;

			}

			this.target = target;
			targetPresent = true;
			targetValid = true;

		} else {

			targetPresent = false;
			targetValid = false;
			this.target = new Target();

			throw new NoTargetException( "Target not found" );

		}
	}

	public void search( double searchRadius ) throws TrackerException {

		search( searchRadius, workingDistance );

	}

	/**
	 * Requires a prior initialize, but the motors can be switched off and on again freely
	 * afterwards.
	 */
	public void changeMotorState( boolean state ) throws TrackerException {

		if( isInitialized == false )
			throw new MotorStateException( "Tracker is not initialized" );
		isMotorOn = state;

	}

	/**
	 * Only the flag changes; no pointing or measurement code reads it.
	 */
	public void changeTrackingState( boolean state ) throws TrackerException {

		isTrackingOn = state;

	}

	/**
	 * Interferometer-only marks the reading invalid if the held target is blocked. Set-by-ADM
	 * reloads base and ADM distances from the held target's nest and marks the reading valid.
	 * ADM-only just marks it valid. Any other mode throws before useADM changes.
	 */
	public void changeDistanceMeasureMode( DistanceMode mode )
			throws TrackerException {

		if( mode instanceof InterferometerOnly ) {

			useADM = INTERFEROMETER;
			if( target.getTargetStatus().equals( "Blocked" ) )
				targetValid = false;
			distanceMode = mode;

		} else if( mode instanceof InterferometerSetByADM ) {

			useADM = INTERFEROMETER_SETBY_ADM;
			// The loop stops at the first nest whose classmate is the held target; with no match,
			// nest is left as the last one in the list.
			Nest nest = new Nest( );
			for( int i = 0; i < nestList.size(); i++ ) {
				nest = (Nest)nestList.get( i );
				if( nest.getClassmateName().equals( target.getTargetName() ) )
					break;

			}
			baseDistance = nest.getPosition()[2];
			ADMDistance = nest.getPosition()[2];
			distanceDelta = 0;
			distanceMode = mode;
			targetValid = true;

		} else if( mode instanceof ADMOnly ) {

			useADM = ADM_ONLY;
			targetValid = true;
			distanceMode = mode;

		} else
			throw new UnsupportedFeatureException( "Mode is not supported" );

	}

	/**
	 * Only the class is checked, so any SMR size and any mirror are accepted.
	 */
	public void changeTargetType( TargetType targetType )
			throws TrackerException {

		if( targetType instanceof SMRTargetType
				|| targetType instanceof MirrorTargetType ) {

			this.targetType = targetType;

		} else // any other targetType
			throw new UnsupportedFeatureException( "Mode is not supported" );

	}

	public TargetType targetType() {

		return targetType;

	}

	public DistanceMode distanceMeasureMode() {

		return distanceMode;

	}

	public Alarm[] alarmHistory() {

		return null;
	}

	public Status[] statusHistory() {

		return null;

	}

	public Diagnostic[] diagnosticHistory() {

		return null;
	}

	/**
	 * Bumps pointsStopCount and notifies so that a receivePoints caller returns null, then
	 * interrupts any thread in executionDelay. It waits until that thread's finally block
	 * notifies; wait releases the monitor, which the finally block needs in order to enter.
	 */
	public synchronized void abort() {

		pointsStopCount++;
		notifyAll();
		if( workingThread != null ) {

			workingThread.interrupt();
			try {
				this.wait();
			} catch( InterruptedException e ) {
			}
		}
	}

	/**
	 * Returns the fixed rate and needs no connection.
	 */
	public int sampleRate() throws TrackerException {

		return TRACKER_SAMPLES_PER_SECOND;

	}

	public void startMeasure( MeasureCfg cfg, DataTag[] tag )
			throws TrackerException {

		startBkndMeasure( cfg, tag );

	}

	public MeasureData[] readMeasureData( int maxSamplesIn )
			throws TrackerException {

		return readBkndMeasureData( maxSamplesIn );

	}

	public synchronized void stopMeasure() throws TrackerException {

	}

	public void startMeasurePoint( MeasureCfg cfg ) throws TrackerException {

		startBkndMeasurePoint( cfg );

	}

	public MeasurePointData[] readMeasurePointData( int maxPointsIn )
			throws TrackerException {

		MeasurePointData data[] = new MeasurePointData[maxPointsIn];
		data = readBkndMeasurePointData( maxPointsIn );

		return data;

	}

	/**
	 * Releases a reader waiting for points, stops any running delay, then drops points queued for
	 * the distance trigger.
	 */
	public synchronized void stopMeasurePoint() throws TrackerException {

		pointsStopCount++;
		notifyAll();

		if( workingThread != null ) {

			workingThread.interrupt();
			try {
				this.wait();
			} catch( InterruptedException e ) {

			}

		}

		if( pendingPoints.size() != 0 ) {

			pendingPoints.clear();

		}

	}

	/**
	 * Only the tags are kept; cfg is not read, and readBkndMeasureData reports the tags' current
	 * database values.
	 */
	public synchronized void startBkndMeasure( MeasureCfg cfg, DataTag[] tag )
			throws TrackerException {

		tagList = tag;

	}

	/**
	 * Reads the tagged values once, waits 2 s, then returns maxSamplesIn entries built from those
	 * same values with timestamps taken after the wait.
	 */
	public MeasureData[] readBkndMeasureData( int maxSamplesIn )
			throws TrackerException {

		MeasureData data[] = new MeasureData[maxSamplesIn];
		Object value[];
		// Throws NoDataAvailableException if startBkndMeasure has not supplied tags or if any tag
		// name is missing from the database.
		value = readOneTimeData( tagList );
		executionDelay( 2000 );
		for( int i = 0; i < maxSamplesIn; i++ ) {

			// Milliseconds divided by 1000 give seconds as a double; for example 1500 ms gives
			// 1.5.
			data[i] = new MeasureData( (double)System.currentTimeMillis()
					/ (double)1000, value, null );

		}

		return data;

	}

	public void stopBkndMeasure() throws TrackerException {

	}

	/**
	 * Any trigger or filter class other than the four listed throws UnsupportedFeatureException.
	 * The trigger and sampleNum are stored before the filter is checked, so a rejected filter
	 * still leaves the new trigger in place.
	 */
	public synchronized void startBkndMeasurePoint( MeasureCfg cfg )
			throws TrackerException {

		ContinueTrigger conTrigger;
		Filter filt;

		conTrigger = cfg.getContinueTrigger();
		filt = cfg.getFilter();
		sampleNum = cfg.getSamplesPerObservation();

		if( conTrigger instanceof IntervalTrigger
				|| conTrigger instanceof DistanceTrigger
				|| conTrigger instanceof NullContinueTrigger
				|| conTrigger instanceof ExternalContinueTrigger ) {

			this.conTrigger = conTrigger;

		} else
			throw new UnsupportedFeatureException( "Unknown continue trigger" );

		if( filt instanceof AverageFilter || filt instanceof NullFilter
				|| filt instanceof StdDevFilter
				|| filt instanceof AdaptiveFilter ) {

			filterType = filt;

		} else {

			throw new UnsupportedFeatureException( "Filter is not supported" );

		}

	}

	/**
	 * Builds one reading from the pointing state, then returns maxPointsIn entries paced by the
	 * stored trigger. Only the distance trigger returns varying points, taken from the queue that
	 * setSimPosition fills.
	 */
	public MeasurePointData[] readBkndMeasurePointData( int maxPointsIn )
			throws TrackerException {

		double point[] = new double[3];
		double sphere[] = new double[3];
		double az = 0, zen = 0, dis = 0, x, y, z;
		double r;
		int state = 0;
		Random rand = new Random();
		// ADM_ONLY reports ADMDistance; both interferometer modes report baseDistance plus
		// distanceDelta, which lets a target moved by setSimPosition change the reading. Either
		// way the value is written back to workingDistance.
		if( useADM == ADM_ONLY ) {

			workingDistance = ADMDistance;

		} else {

			workingDistance = baseDistance + distanceDelta;

		}

		az = azimuth;
		zen = zenith;
		dis = workingDistance;

		// Each angle moves by up to plus or minus noise[0] rad, the distance by up to noise[1],
		// and then each Cartesian coordinate by up to noise[2]; 2r - 1 maps r in [0, 1) to [-1,
		// 1). Example: noise[1] = 0.001 and r = 0.75 add 0.0005 to the distance.
		if( targetPresent ) {

			r = rand.nextDouble();
			az = az + noise.getNoise()[0] * ( 2 * r - 1 );
			r = rand.nextDouble();
			zen = zen + noise.getNoise()[0] * ( 2 * r - 1 );
			r = rand.nextDouble();
			dis = dis + noise.getNoise()[1] * ( 2 * r - 1 );
			sphere[0] = az;
			sphere[1] = zen;
			sphere[2] = dis;
			point = sphereToCart( sphere[0], sphere[1], sphere[2] );
			r = rand.nextDouble();
			x = point[0] + noise.getNoise()[2] * ( 2 * r - 1 );
			r = rand.nextDouble();
			y = point[1] + noise.getNoise()[2] * ( 2 * r - 1 );
			r = rand.nextDouble();
			z = point[2] + noise.getNoise()[2] * ( 2 * r - 1 );
			point[0] = x;
			point[1] = y;
			point[2] = z;
			sphere = cartToSphere( point[0], point[1], point[2] );
			az = sphere[0];
			zen = sphere[1];
			dis = sphere[2];

			// The stored direction is front-folded, so a backsight reading is unfolded here the
			// same way move folds it, by adding pi to azimuth and negating zenith.
			if( isBacksight ) {

				az = Math.IEEEremainder( az + Math.PI, 2 * Math.PI );
				zen = Math.IEEEremainder( -zen, 2 * Math.PI );

			}

		} else {

			az = 0;
			zen = 0;
			dis = 0;

		}

		// State codes: 0 means present and valid, 1 means present but not valid, 2 means no
		// target.
		if( targetPresent == true && targetValid == true ) {

			state = 0x0;

		} else if( targetPresent == true && targetValid == false ) {

			state = 0x1;

		} else {

			state = 0x2;

		}
		MeasurePointData data[] = new MeasurePointData[maxPointsIn];
		if( conTrigger instanceof NullContinueTrigger ) {

			for( int i = 0; i < maxPointsIn; i++ ) {

				// sampleNum / 4 is integer division, so 1 to 3 samples per observation give no
				// delay at all.
				executionDelay( sampleNum / 4 );
				data[i] = new MeasurePointData(
						(double)System.currentTimeMillis() / (double)1000, az,
						zen, dis, state, null );

			}

			return data;

		} else if( conTrigger instanceof IntervalTrigger ) {

			// The rate is used as seconds between points: 0.5 gives a 500 ms wait before each
			// point.
			double rate = ( (IntervalTrigger)conTrigger ).getObservationRate();
			int intervalMs = (int)( 1000 * rate );

			for( int i = 0; i < maxPointsIn; i++ ) {

				// An abort shortens only the delay in progress, because sleep clears the interrupt
				// when it throws; the loop still fills every entry.
				executionDelay( intervalMs );
				data[i] = new MeasurePointData(
						(double)System.currentTimeMillis() / (double)1000, az,
						zen, dis, state, null );

			}

			return data;

		} else if( conTrigger instanceof DistanceTrigger ) {

			for( int i = 0; i < maxPointsIn; i++ ) {

				point = new double[3];
				// Blocks until setSimPosition queues points through sendPoints, or until a stop or
				// abort. These points carry no noise, and the sight fold is not applied to them.
				point = receivePoints();
				// A null from receivePoints means a stop, an abort or an interrupt. It becomes
				// AbortedException, and points already read in this call are discarded.
				if( point == null )
					throw new AbortedException();
				data[i] = new MeasurePointData(
						(double)System.currentTimeMillis() / (double)1000,
						point[0], point[1], point[2], state, null );

			}

			return data;

		}

		// ExternalContinueTrigger, or no trigger at all, reaches this return with every entry
		// null.
		return data;

	}

	/**
	 * Same release as stopMeasurePoint, but queued points are kept for the next distance-triggered
	 * read.
	 */
	public synchronized void stopBkndMeasurePoint() throws TrackerException {

		pointsStopCount++;
		notifyAll();

		if( workingThread != null ) {

			workingThread.interrupt();
			try {
				this.wait();
			} catch( InterruptedException e ) {

			}

		}

	}

	public synchronized void startAsync() throws TrackerException {

	}

	public synchronized void stopAsync() throws TrackerException {

	}

	/**
	 * No asynchronous messages are simulated, so each read throws NoDataAvailableException.
	 */
	public AsyncMsg readAsyncMsg() throws TrackerException {

		throw new NoDataAvailableException();

	}

	/**
	 * Each tag's value is taken from the same index of dataToWrite. A name missing from the
	 * database throws NoDataAvailableException, and entries written earlier in the same call stay
	 * written.
	 */
	public synchronized void writeOneTimeData( DataTag[] tag,
			Object[] dataToWrite ) throws TrackerException {

		String name;
		if( tag == null )
			throw new NoDataAvailableException();

		int DataLength = tag.length;
		for( int i = 0; i < DataLength; i++ ) {

			name = tag[i].getName();
			if( database.containsKey( name ) ) {

				database.put( name, dataToWrite[i] );

			} else
				throw new NoDataAvailableException();

		}

	}

	/**
	 * Values come back in tag order as the stored objects: Double for most entries and Long for
	 * the int_output and Raw.Status entries. An unknown name throws and nothing is returned.
	 */
	public synchronized Object[] readOneTimeData( DataTag[] tag )
			throws TrackerException {

		Object[] data;
		String name;
		if( tag == null ) {
			throw new NoDataAvailableException();
		}

		int DataLength = tag.length;
		data = new Object[DataLength];
		for( int i = 0; i < DataLength; i++ ) {

			name = tag[i].getName();
			if( database.containsKey( name ) ) {

				data[i] = database.get( name );

			} else
				throw new NoDataAvailableException();

		}

		return data;
	}

	public boolean connected() throws TrackerException {

		return isConnected;
	}

	public boolean targetPresent() throws TrackerException {

		return targetPresent;

	}

	public boolean targetLocationValid() throws TrackerException {

		return targetValid;

	}

	public boolean motorsOn() throws TrackerException {

		return isMotorOn;

	}

	/**
	 * The privilege level is not taken into account; both forms return the same flag.
	 */
	public boolean initialized() throws TrackerException {

		return initialized( true );

	}

	public boolean initialized( boolean level ) throws TrackerException {

		return isInitialized;

	}

	public boolean trackingOn() throws TrackerException {

		return isTrackingOn;

	}

	public boolean admCapable() throws TrackerException {

		return true;
	}

	public boolean admOnlyCapable() {

		return true;
	}

	public boolean interferometerCapable() throws TrackerException {

		return true;

	}

	public boolean levelCapable() throws TrackerException {

		return true;

	}

	/**
	 * After a 30 s delay, returns the tracker's roll and pitch with yaw set to 0, provided both
	 * lie within plus or minus pi/90 rad, which is 2 degrees. For example, roll 0.03 passes and
	 * 0.04 throws InternalDeviceFailureException, since pi/90 is about 0.0349.
	 */
	public LevelData measureLevel() throws TrackerException {

		if( !( isInitialized && isMotorOn ) )
			throw new MotorStateException( "Tracker is not initialized" );

		double roll, pitch, yaw;

		executionDelay( 30000 );

		roll = tracker.getRotation()[0];
		pitch = tracker.getRotation()[1];
		yaw = tracker.getRotation()[2];

		if( ( roll <= Math.PI / 90 & roll >= -Math.PI / 90 )
				& ( pitch <= Math.PI / 90 & pitch >= -Math.PI / 90 ) ) {

			return new LevelData( roll, pitch, 0.0 );

		} else
			throw new InternalDeviceFailureException( "Level fall out of range" );

	}

	/**
	 * A status of 0 or of 64 (2 to the 6th) counts as usable; any other status throws
	 * InternalDeviceFailureException.
	 */
	public MaterialTemperatureData measureMaterialTemperature()
			throws TrackerException {

		double temperature;

		if( materialTemp.getStatus() == 0
				|| Math.pow( 2, 6 ) == materialTemp.getStatus() ) {

			temperature = materialTemp.getTemperature();
			return new MaterialTemperatureData( temperature, 1 );

		} else
			throw new InternalDeviceFailureException( "Sensor error" );

	}

	// start known application
	public TrackerApp startApplication( String findapp, String instancename,
			Tracker trk, JFrame topframe ) throws TrackerException {

		// Looks up the name in appInfo, refuses if that entry already holds an application, and
		// builds the class by reflection through a public (String, Tracker, JFrame) constructor.
		// SimulatorAPI instead needs a fourth argument, a TrackerSimInterface.
		AppRec info;
		Class cl;
		Constructor co;

		// check to see if tracker object is connected to tracker
		if( !isConnected )
			throw new NotConnectedException();

		info = findAppInfo( findapp );

		// check to see if application is already set
		if( ( info.isSet() ) )
			throw new ApplicationFailedException( "Application already running" );

		try {

			Object pack[];
			Object obj;

			Class classCon[] = new Class[3];

			// The SimulatorAPI application gets a new TrkSimInterfaceImplementer. As an inner
			// instance it is bound to this simulator, and through it the application drives
			// positions, lists and blocking.
			if( info.appName.equals( "SimulatorAPI" ) ) {

				classCon = new Class[4];
				classCon[0] = java.lang.String.class;
				classCon[1] = smx.tracker.Tracker.class;
				classCon[2] = javax.swing.JFrame.class;
				classCon[3] = smx.tracker.AppsKeystoneSim.SimulatorAPI.TrackerSimInterface.class;

				cl = Class.forName( info.fullyQualifiedName );
				co = cl.getConstructor( classCon );

				pack = new Object[4];
				pack[0] = instancename;
				pack[1] = trk;
				pack[2] = topframe;
				pack[3] = new TrkSimInterfaceImplementer();
				obj = co.newInstance( pack );

				// Storing the instance marks the entry as running; stopApplication clears it
				// again.
				info.set( (TrackerApp)obj );

			} else {

				classCon[0] = java.lang.String.class;
				classCon[1] = smx.tracker.Tracker.class;
				classCon[2] = javax.swing.JFrame.class;

				cl = Class.forName( info.fullyQualifiedName );
				co = cl.getConstructor( classCon );

				pack = new Object[3];
				pack[0] = instancename;
				pack[1] = trk;
				pack[2] = topframe;
				obj = co.newInstance( pack );

				info.set( (TrackerApp)obj );

			}

			return (TrackerApp)obj;

		}

		catch( ClassNotFoundException e ) {
			// Each reflection failure becomes ApplicationFailedException with a short reason; the
			// original exception is not passed on.
			throw new ApplicationFailedException( "Class not found" );
		} catch( IllegalAccessException e ) {
			throw new ApplicationFailedException( "Illegal access" );
		} catch( InstantiationException e ) {
			throw new ApplicationFailedException( "Instantiation failed" );
		} catch( NoSuchMethodException e ) {
			throw new ApplicationFailedException(
					"Could not get constructor" );
		} catch( InvocationTargetException e ) {
			throw new ApplicationFailedException(
					"Could not inovoke application" );

		}

	}

	// modify application
	public void modifyApplication( String foundapp, String paramstr )
			throws TrackerException {

		AppRec info;

		synchronized( this ) {

			// The application is changed while this object's monitor is held. A known name that is
			// not running is ignored; an unknown name throws.
			info = findAppInfo( foundapp );
			if( info.isSet() )
				info.app.modifyParameters( paramstr );

		}

	}

	// stop application
	public TrackerApp stopApplication( String appname )
			throws TrackerException {

		return stopApplication( appname, true );

	}

	public TrackerApp stopApplication( String appname,
			boolean checkConnection ) throws TrackerException {

		// With checkConnection false a caller can stop an application without a connection, as
		// long as the application table still exists.
		if( checkConnection && !isConnected )
			throw new NotConnectedException();

		AppRec info = findAppInfo( appname );
		// Returns null when the application is not running.
		if( !info.isSet() )
			return null;

		// The reference is read before localStopApplication clears the entry, so the stopped
		// application can still be returned.
		TrackerApp app = info.app;
		localStopApplication( info );
		return app;

	}

	private AppRec findAppInfo( String appName ) throws TrackerException {

		// Walks appInfo by exact, case-sensitive name; running off the end means an unknown name
		// and throws ApplicationFailedException.
		int index;

		index = 0;

		// find appname in appInfo list
		while( index < appInfo.length ) {
			// if found, return
			if( appName.equals( appInfo[index].appName ) )
				break;
			index++;
		}
		// if not found
		if( appInfo.length == index )
			throw new ApplicationFailedException( "Unknown application name" );
		else
			return appInfo[index];

	}

	/**
	 * The application's stop runs before the entry is cleared, so if stop throws, the entry stays
	 * marked as running.
	 */
	private void localStopApplication( AppRec info ) {

		// if running, stop application
		info.app.stop();
		info.clear();

	}

	/**
	 * Nine fixed entries pair a display name with the class that startApplication loads. The table
	 * is rebuilt on each connect.
	 */
	private void setAppInfo() throws TrackerException {

		// check name of possible applications
		appInfo = new AppRec[9];
		appInfo[0] = new AppRec( "SimulatorAPI",
				"smx.tracker.AppsKeystoneSim.SimulatorAPI.SimulatorAPI" );

		appInfo[1] = new AppRec( "TrackerPad",
				"smx.tracker.apps4xxx.trackerpad.TrackerPad" );

		appInfo[2] = new AppRec( "CompIT",
				"smx.tracker.appskeystone.compit.CompIT" );

		appInfo[3] = new AppRec( "HealthChecks4xxx",
				"smx.tracker.apps4xxx.healthchecks.HealthChecks" );

		appInfo[4] = new AppRec( "MeasurePad",
				"smx.tracker.apps4xxx.measurepad.MeasurePad" );

		appInfo[5] = new AppRec( "Diagnostics4xxx",
				"smx.tracker.apps4xxx.diagnostics.Diagnostics" );

		appInfo[6] = new AppRec( "Closure",
				"smx.tracker.appskeystone.closure.Closure" );

		appInfo[7] = new AppRec( "HealthChecksKeystone",
				"smx.tracker.appskeystone.healthchecks.HealthChecks" );

		appInfo[8] = new AppRec( "DiagnosticsKeystone",
				"smx.tracker.appskeystone.diagnostics.Diagnostics" );

	}

	/**
	 * Refuses while any entry holds an application; otherwise it drops the table, so
	 * startedApplications returns null after disconnect.
	 */
	private void clearAppInfo() throws TrackerException {

		// if appInfo is NULL
		if( appInfo == null )
			return;

		// for each applcation in appInfo
		for( int i = 0; i < appInfo.length; i++ ) {
			// if application is set
			if( appInfo[i].isSet() )
				// cannot disconnect if any applications are still pending
				throw new InterfaceBusyException( "App. running" );
		}

		appInfo = null;

	}

	/**
	 * Names come back in table order, running or not.
	 */
	public String[] availableApplications() throws TrackerException {

		String out[];

		// for each applcation in appInfo
		// add each application name into out[i]
		out = new String[appInfo.length];
		for( int i = 0; i < appInfo.length; i++ )
			out[i] = appInfo[i].appName;

		return out;

	}

	public void releaseLock() throws TrackerException {

	}

	public boolean standardPrivilege() throws TrackerException {

		// throw NotConnectedException if not call connect()
		if( !isConnected )
			throw new NotConnectedException();

		// else if accessLevel >= standard
		if( accessLevel >= ACCESS_STANDARD )
			return true;
		else
			return false;
	}

	public boolean adminPrivilege() throws TrackerException {

		// throw NotConnectedException if not call connect()
		if( !isConnected )
			throw new NotConnectedException();

		// else if accessLevel >= admin
		if( accessLevel >= ACCESS_ADMIN )
			return true;
		else
			return false;

	}

	public boolean factoryPrivilege() throws TrackerException {

		// throw NotConnectedException if not call connect()
		if( !isConnected )
			throw new NotConnectedException();

		// else if accessLevel >= factory
		if( accessLevel >= ACCESS_FACTORY )
			return true;
		else
			return false;

	}

	/**
	 * Two passes: the first counts running entries to size the array, the second fills it in table
	 * order. Returns null both when there is no table and when nothing runs.
	 */
	public String[] startedApplications() throws TrackerException {

		String out[];
		int startCount;
		int index;

		if( appInfo == null )
			return null;

		// count number of startedApplications
		startCount = 0;
		for( int i = 0; i < appInfo.length; i++ ) {
			if( appInfo[i].isSet() )
				startCount++;
		}
		// if none set
		if( startCount == 0 )
			return null;
		out = new String[startCount];

		index = 0;
		for( int i = 0; i < appInfo.length; i++ ) {
			if( appInfo[i].isSet() ) {
				// set out[index] to appname
				out[index] = appInfo[i].appName;
				index++;
			}
		}

		return out;

	}

	public synchronized void writeFile( String destination, String filename )
			throws TrackerException {

	}

	public synchronized void readFile( String source, String filename )
			throws TrackerException {

	}

	public void readFileAbort() {

	}

	public void writeFileAbort() {

	}

	public void changeAlarmCfg( int alarmNum, AlarmType data )
			throws TrackerException {

	}

	public AlarmType alarmCfg( int alarmNum ) throws TrackerException {

		return null;
	}

	/**
	 * Eight sensors, the same range that externalTempType accepts.
	 */
	public int numExternalTempSensors() throws TrackerException {

		return 8;

	}

	/**
	 * Every valid sensor number reports the same MaterialExtTemp type.
	 */
	public ExtTempType externalTempType( int senNum ) throws TrackerException {

		if( senNum < 1 || senNum > 8 )
			throw new UnsupportedFeatureException( "Unknown sensor number" );

		return new MaterialExtTemp();

	}

	public void changeExternalTempType( int senNum, ExtTempType type )
			throws TrackerException {

		throw new UnsupportedFeatureException();

	}

	public double measureExternalTempSensor( int senNum )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Not implemented" );

	}

	public boolean externalTempTypeChangeable() throws TrackerException {

		return false;
	}

	// Sleeps while recording the working thread so abort() can interrupt it;
	// an interrupt just ends the delay early.
	private void executionDelay( int milliseconds ) throws TrackerException {

		try {

			// The assignment happens under the monitor so that abort and the stop calls see the
			// current thread when they check workingThread.
			synchronized( this ) {
				workingThread = Thread.currentThread();
			}
			Thread.sleep( milliseconds );

		} catch( InterruptedException e ) {
		} catch( Exception e ) {
			// Any other failure from sleep, such as the IllegalArgumentException for a negative
			// duration, becomes AbortedException.
			throw new AbortedException();
		} finally {

			// The finally block clears the record and wakes threads waiting in abort or in a stop
			// call, even when the sleep ended early.
			synchronized( this ) {
				workingThread = null;
				notifyAll();
			}

		}

	}

	// Queues intermediate points between two spherical positions, spaced by
	// the given distance, for the distance trigger.
	public synchronized void sendPoints( double start[], double goal[],
			double distance ) {

		double startCart[] = new double[3];
		double goalCart[] = new double[3];
		double point[] = new double[3];

		// start and goal are (azimuth, zenith, distance) and are converted with the same formula
		// as sphereToCart.
		startCart[0] = start[2] * Math.sin( start[1] ) * Math.cos( start[0] );
		startCart[1] = start[2] * Math.sin( start[1] ) * Math.sin( start[0] );
		startCart[2] = start[2] * Math.cos( start[1] );
		goalCart[0] = goal[2] * Math.sin( goal[1] ) * Math.cos( goal[0] );
		goalCart[1] = goal[2] * Math.sin( goal[1] ) * Math.sin( goal[0] );
		goalCart[2] = goal[2] * Math.cos( goal[1] );

		// steps is the straight-line distance divided by the spacing and rounded down, so 0.1
		// apart with spacing 0.03 gives 3 points, the first at the start itself. A spacing of 0
		// makes the quotient infinite, which the int cast turns into Integer.MAX_VALUE.
		int steps = (int)Math.floor( Math.sqrt( Math.pow(
				startCart[0] - goalCart[0], 2 )
				+ Math.pow( startCart[1] - goalCart[1], 2 )
				+ Math.pow( startCart[2] - goalCart[2], 2 ) ) / distance );

		for( int i = 0; i < steps; i++ ) {

			for( int j = 0; j < 3; j++ ) {

				// Each axis moves by distance * i toward the sign of its own difference, so every
				// step shifts all three coordinates by the full spacing. An axis with no
				// difference takes the else branch and decreases.
				if( goalCart[j] - startCart[j] > 0 ) {

					point[j] = startCart[j] + distance * i;

				} else {

					point[j] = startCart[j] - distance * i;

				}

			}
			// Points are queued in spherical form, which readBkndMeasurePointData copies straight
			// into MeasurePointData.
			pendingPoints.add( cartToSphere( point[0], point[1], point[2] ) );

		}

		// Wakes a reader blocked in receivePoints.
		notifyAll();

	}

	public synchronized double[] receivePoints() {

		// Waits until a point is queued. An interrupt, a stop or an abort ends the wait with null.
		int stops = pointsStopCount;
		// The stop count was captured on entry, so only a stop or abort that arrives during this
		// call ends it; one made earlier does not affect a new read.
		while( pendingPoints.size() == 0 ) {

			if( stops != pointsStopCount )
				return null;
			try {
				// wait releases the monitor so that sendPoints, the stop calls and abort can
				// enter.
				wait();
			} catch( InterruptedException e ) {
				return null;
			}

		}

		notifyAll();
		// Points are taken oldest first.
		return (double[])pendingPoints.remove( 0 );

	}

	/**
	 * Rebuilds nestList from clones of the given list, in the tracker's frame. It is called with
	 * nestList itself; the field is replaced first and the old list is only read through the
	 * parameter.
	 */
	public void relocateNestList( LinkedList list ) {

		nestList = new LinkedList();

		for( int i = 0; i < list.size(); i++ ) {

			Nest original = (Nest)list.get( i );
			// The clone keeps the caller's nest objects unchanged by setAbsPosition below.
			Nest copy = (Nest)original.clone();
			double position[];
			double sphere[];

			if( original.getNestName().startsWith( "TMR_" ) ) {

				position = TMR_LOCATION;

			} else {

				position = copy.getPosition();

			}

			// TMR_ nests use TMR_LOCATION as given in either case; other nests are converted only
			// when coordinate is 0.
			if( coordinate == 1 ) {

				sphere = position;

			} else if( original.getNestName().startsWith( "TMR_" ) ) {

				sphere = position;

			} else {

				sphere = cartToSphere( position[0], position[1], position[2] );

			}

			// TMR nests are fixed to the tracker, the others are moved into
			// the tracker frame
			if( !original.getNestName().startsWith( "TMR_" ) ) {

				sphere = coordTransferBack( sphere, tracker.getPosition(),
						tracker.getRotation() );

			}

			copy.setAbsPosition( sphere );
			// Inserting at index i keeps the input order.
			nestList.add( i, copy );

		}

	}

	/**
	 * The same fold that move and readBkndMeasurePointData apply, returned as a new array.
	 */
	private double[] backToFront( double azimuth, double zenith,
			double distance ) {

		double sphere[] = new double[3];
		double az = Math.IEEEremainder( azimuth + Math.PI, 2 * Math.PI );
		double zen = Math.IEEEremainder( -zenith, 2 * Math.PI );
		sphere[0] = az;
		sphere[1] = zen;
		sphere[2] = distance;
		return sphere;

	}

	/**
	 * Zenith is measured from +z and azimuth from +x in the x-y plane. Example: azimuth 0, zenith
	 * pi/2 and distance 2 give about (2, 0, 0).
	 */
	private double[] sphereToCart( double azimuth, double zenith,
			double distance ) {

		double cart[] = new double[3];
		cart[0] = distance * Math.sin( zenith ) * Math.cos( azimuth );
		cart[1] = distance * Math.sin( zenith ) * Math.sin( azimuth );
		cart[2] = distance * Math.cos( zenith );
		return cart;

	}

	// returns null for the origin
	private double[] cartToSphere( double x, double y, double z ) {

		// Azimuth comes from atan(y / x) with quadrant corrections and zenith from acos(z / r);
		// both are then reduced to [-pi, pi].
		double sphere[] = new double[3];

		if( x != 0 ) {

			sphere[0] = Math.atan( y / x );
			// For x > 0 and y < 0 this adds pi, the y < 0 step below adds pi again, and the final
			// reduction removes the full turn. Example: (1, -1, 0) gives -pi/4 + 2pi, reduced to
			// -pi/4, with zenith pi/2.
			if( ( x < 0 && y >= 0 ) || ( x > 0 && y < 0 ) )
				sphere[0] += Math.PI;

		} else if( y == 0 ) {

			// On the z axis the azimuth is set to 0.
			if( z == 0 )
				return null;
			sphere[0] = 0;

		} else {

			sphere[0] = Math.PI / 2;

		}

		if( y < 0 )
			sphere[0] += Math.PI;

		sphere[2] = Math.sqrt( Math.pow( x, 2 ) + Math.pow( y, 2 )
				+ Math.pow( z, 2 ) );
		sphere[1] = Math.acos( z / sphere[2] );
		// Zenith from acos already lies in [0, pi], so its reduction leaves it as it is.
		sphere[0] = Math.IEEEremainder( sphere[0], 2 * Math.PI );
		sphere[1] = Math.IEEEremainder( sphere[1], 2 * Math.PI );
		return sphere;

	}

	/**
	 * Converts the spherical point to Cartesian, rotates it about z, then y, then x, using
	 * rotation[2], rotation[1] and rotation[0], adds position, and returns the result in spherical
	 * form. coordTransferBack undoes these steps.
	 */
	public double[] coordTransfer( double sphere[], double position[],
			double rotation[] ) {

		double rotX[][] = new double[3][3];
		double rotY[][] = new double[3][3];
		double rotZ[][] = new double[3][3];
		double vector[] = new double[3];
		double cart[] = new double[3];

		cart[0] = sphere[2] * Math.sin( sphere[1] ) * Math.cos( sphere[0] );
		cart[1] = sphere[2] * Math.sin( sphere[1] ) * Math.sin( sphere[0] );
		cart[2] = sphere[2] * Math.cos( sphere[1] );

		// The loops set each diagonal to 1 so that every matrix starts as the identity before its
		// rotation entries are filled.
		for( int i = 0; i < 3; i++ ) {

			vector[i] = cart[i];
			for( int j = 0; j < 3; j++ ) {

				if( i == j ) {

					rotX[i][j] = 1;
					rotY[i][j] = 1;
					rotZ[i][j] = 1;

				}

			}

		}

		rotX[1][1] = Math.cos( rotation[0] );
		rotX[2][2] = Math.cos( rotation[0] );
		rotX[1][2] = -Math.sin( rotation[0] );
		rotX[2][1] = Math.sin( rotation[0] );
		rotY[0][0] = Math.cos( rotation[1] );
		rotY[0][2] = Math.sin( rotation[1] );
		rotY[2][0] = -Math.sin( rotation[1] );
		rotY[2][2] = Math.cos( rotation[1] );
		rotZ[0][0] = Math.cos( rotation[2] );
		rotZ[0][1] = -Math.sin( rotation[2] );
		rotZ[1][0] = Math.sin( rotation[2] );
		rotZ[1][1] = Math.cos( rotation[2] );

		// Applied innermost first: z rotation, then y, then x.
		double result[] = MatrixTimesVector( rotX, MatrixTimesVector( rotY,
				MatrixTimesVector( rotZ, vector ) ) );
		for( int i = 0; i < 3; i++ ) {

			result[i] += position[i];

		}

		return cartToSphere( result[0], result[1], result[2] );

	}

	/**
	 * Inverse of coordTransfer: subtracts position first, then applies the x, y and z inverse
	 * rotations in the reverse order. relocateNestList uses it to bring nests into the tracker
	 * frame.
	 */
	private double[] coordTransferBack( double sphere[], double position[],
			double rotation[] ) {

		double rotX[][] = new double[3][3];
		double rotY[][] = new double[3][3];
		double rotZ[][] = new double[3][3];
		double vector[] = new double[3];
		double cart[] = new double[3];

		cart[0] = sphere[2] * Math.sin( sphere[1] ) * Math.cos( sphere[0] );
		cart[1] = sphere[2] * Math.sin( sphere[1] ) * Math.sin( sphere[0] );
		cart[2] = sphere[2] * Math.cos( sphere[1] );

		for( int i = 0; i < 3; i++ ) {

			vector[i] = cart[i] - position[i];
			for( int j = 0; j < 3; j++ ) {

				if( i == j ) {

					rotX[i][j] = 1;
					rotY[i][j] = 1;
					rotZ[i][j] = 1;

				}

			}

		}

		// The sine signs are swapped relative to coordTransfer, which gives each matrix's
		// transpose, and the transpose of a rotation is its inverse.
		rotX[1][1] = Math.cos( rotation[0] );
		rotX[2][2] = Math.cos( rotation[0] );
		rotX[1][2] = Math.sin( rotation[0] );
		rotX[2][1] = -Math.sin( rotation[0] );
		rotY[0][0] = Math.cos( rotation[1] );
		rotY[0][2] = -Math.sin( rotation[1] );
		rotY[2][2] = Math.cos( rotation[1] );
		rotY[2][0] = Math.sin( rotation[1] );
		rotZ[0][0] = Math.cos( rotation[2] );
		rotZ[0][1] = Math.sin( rotation[2] );
		rotZ[1][0] = -Math.sin( rotation[2] );
		rotZ[1][1] = Math.cos( rotation[2] );

		// The order is reversed relative to coordTransfer: x first, then y, then z.
		double result[] = MatrixTimesVector( rotZ, MatrixTimesVector( rotY,
				MatrixTimesVector( rotX, vector ) ) );

		return cartToSphere( result[0], result[1], result[2] );

	}

	/**
	 * 3x3 product; the result starts at zero because new double arrays are zero-filled.
	 */
	private double[] MatrixTimesVector( double matrix[][], double vector[] ) {

		double result[] = new double[3];
		for( int i = 0; i < 3; i++ ) {

			for( int j = 0; j < 3; j++ ) {

				result[i] += matrix[i][j] * vector[j];

			}

		}
		return result;

	}

	/**
	 * Parses lines of the forms TRACKER "name" address x y z rx ry rz ["classmate"], NEST "name" x
	 * y z ["classmate"], TARGET "name" "classmate" YES|NO, MATERIAL_TEMP value status, NOISE with
	 * four values, and COORDINATE_SYSTEM_TYPE 0|1. Lines with other keywords are ignored. After
	 * parsing, each tracker gets a TMR_ nest.
	 */
	public void loadData( String dataFile ) {

		LinkedList trackers = new LinkedList();
		LinkedList nests = new LinkedList();
		LinkedList targets = new LinkedList();

		try {

			BufferedReader reader = new BufferedReader( new FileReader(
					dataFile ) );
			String line;

			while( ( line = reader.readLine() ) != null ) {

				String name = "";
				String classmate = "";
				String content;
				String rest;
				int first;
				int second;

				// ';' starts a comment
				first = line.indexOf( ';' );
				if( first != -1 ) {

					content = line.substring( 0, first );

				} else {

					content = line;

				}

				// Blank lines and lines that hold only a comment are skipped.
				if( content.trim().equals( "" ) )
					continue;

				// first quoted string is the name
				if( ( first = content.indexOf( '"', 0 ) ) != -1
						&& ( second = content.indexOf( '"', first + 1 ) ) != -1 ) {

					// Quoted text is cut out before tokenizing, so a quoted name may contain
					// spaces and may sit anywhere on the line.
					name = content.substring( first + 1, second );
					content = content.substring( 0, first )
							+ content.substring( second + 1 );

				}

				// second quoted string is the classmate
				if( ( first = content.indexOf( '"', 0 ) ) != -1
						&& ( second = content.indexOf( '"', first + 1 ) ) != -1 ) {

					// Without a second quoted pair, classmate stays at its initial value.
					classmate = content.substring( first + 1, second );
					rest = content.substring( 0, first )
							+ content.substring( second + 1 );

				} else {

					rest = content;

				}

				StringTokenizer tokenizer = new StringTokenizer( rest,
						" \t\n\r" );
				// A line with no tokens left once the quoted parts are removed throws
				// NoSuchElementException here, which ends loading.
				String keyword = tokenizer.nextToken();

				if( keyword.equals( "TRACKER" ) ) {

					Trackers tr = new Trackers();
					tr.setName( name );
					tr.setIPAddress( tokenizer.nextToken() );
					if( classmate != null )
						tr.setClassmate( classmate );
					double position[] = new double[3];
					double rotation[] = new double[3];
					for( int i = 0; i < 3; i++ )
						position[i] = Double.parseDouble( tokenizer.nextToken() );
					for( int i = 0; i < 3; i++ )
						rotation[i] = Double.parseDouble( tokenizer.nextToken() );
					tr.setAbsPosition( position, rotation );
					trackers.add( tr );
					continue;

				}

				if( keyword.equals( "NEST" ) ) {

					Nest nest = new Nest();
					nest.setNestName( name );
					if( classmate != null )
						nest.setClassmateName( classmate );
					double position[] = new double[3];
					for( int i = 0; i < 3; i++ )
						position[i] = Double.parseDouble( tokenizer.nextToken() );
					nest.setAbsPosition( position );
					nests.add( nest );
					continue;

				}

				if( keyword.equals( "TARGET" ) ) {

					Target tg = new Target();
					tg.setTargetName( name );
					tg.setClassmate( classmate );
					// Any word other than YES, including NO, leaves the target unblocked.
					if( tokenizer.nextToken().equals( "YES" ) ) {

						tg.setTargetStatus( "Blocked" );

					} else {

						tg.setTargetStatus( "" );

					}
					targets.add( tg );
					continue;

				}

				if( keyword.equals( "MATERIAL_TEMP" ) ) {

					materialTemp.setTemperature( Double.parseDouble( tokenizer
							.nextToken() ) );
					materialTemp.setStatus( Integer.parseInt( tokenizer
							.nextToken() ) );
					continue;

				}

				if( keyword.equals( "NOISE" ) ) {

					double values[] = new double[4];
					// Values are read in groups of four until the tokens run out, so the last full
					// group wins. A count that is not a multiple of four throws
					// NoSuchElementException before setNoise runs.
					while( tokenizer.countTokens() != 0 ) {

						for( int i = 0; i < 4; i++ )
							values[i] = Double.parseDouble( tokenizer.nextToken() );

					}
					noise.setNoise( values );
					continue;

				}

				// A missing value skips the line. A value outside 0 and 1 falls through to the
				// reset to 0.
				if( keyword.equals( "COORDINATE_SYSTEM_TYPE" )
						&& tokenizer.countTokens() != 0 ) {

					coordinate = Integer.parseInt( tokenizer.nextToken() );
					if( coordinate >= 0 && coordinate <= 1 )
						continue;
					coordinate = 0;

				}

			}

			reader.close();
			// The parsed lists replace the fields only after the whole file is read. A
			// NoSuchElementException before this point leaves the lists the constructor created,
			// which are empty.
			trackerList = trackers;
			nestList = nests;
			targetList = targets;

			// When the file lists no trackers, a default tracker and its TMR_ nest are added.
			if( trackerList.size() == 0 ) {

				Trackers tr = new Trackers();
				tr.setIPAddress( "203.0.113.100" );
				tr.setName( "DefaultTracker" );
				trackerList.add( tr );
				Nest nest = new Nest();
				nest.setNestName( "TMR_DefaultTracker" );
				double position[] = TMR_LOCATION;
				// Stored in the file's coordinate form; relocateNestList uses TMR_LOCATION for
				// TMR_ nests regardless.
				if( coordinate == 0 )
					position = sphereToCart( position[0], position[1],
							position[2] );
				nest.setAbsPosition( position );
				nestList.add( nest );

			}

			// every tracker gets a TMR nest, and a target if it has a classmate
			for( int i = 0; i < trackerList.size(); i++ ) {

				// The default tracker added above also passes through this loop, so it gets a
				// second TMR_DefaultTracker nest.
				Trackers tr = (Trackers)trackerList.get( i );
				Nest nest = new Nest();
				if( !tr.getClassmate().equals( "" ) )
					nest.setClassmateName( tr.getClassmate() );
				nest.setNestName( "TMR_" + tr.getName() );
				double position[] = TMR_LOCATION;
				if( coordinate == 0 )
					position = sphereToCart( position[0], position[1],
							position[2] );
				nest.setAbsPosition( position );
				nestList.add( nest );
				// A tracker's classmate becomes a target sitting in that tracker's TMR_ nest,
				// which home can then find.
				Target tg = new Target();
				if( !tr.getClassmate().equals( "" ) ) {

					tg.setTargetName( tr.getClassmate() );
					tg.setClassmate( "TMR_" + tr.getName() );
					targetList.add( tg );

				}

			}

		} catch( IOException e ) {

			// If the file cannot be opened or read, a default tracker and its TMR_ nest go into
			// the lists the constructor created. The nest is stored in Cartesian form without
			// consulting coordinate.
			Trackers tr = new Trackers();
			tr.setIPAddress( "203.0.113.100" );
			tr.setName( "DefaultTracker" );
			trackerList.add( tr );
			Nest nest = new Nest();
			nest.setNestName( "TMR_DefaultTracker" );
			double position[] = TMR_LOCATION;
			nest.setAbsPosition( sphereToCart( position[0], position[1],
					position[2] ) );
			nestList.add( nest );

		} catch( NoSuchElementException e ) {
		}

	}

	/**
	 * Writes the lists to result.dat in the format loadData reads, each section headed by a ';'
	 * comment line.
	 */
	private void saveData() {

		try {

			PrintWriter writer = new PrintWriter(
					new FileWriter( "result.dat" ), true );

			writer.println( ";tracker information" );
			for( int i = 0; i < trackerList.size(); i++ ) {

				Trackers tr = (Trackers)trackerList.get( i );
				writer.print( "TRACKER \"" + tr.getName() + "\" "
						+ tr.getIPAddress() + " " );
				double position[] = tr.getPosition();
				for( int j = 0; j < 3; j++ )
					writer.print( position[j] + " " );
				double rotation[] = tr.getRotation();
				for( int j = 0; j < 3; j++ )
					writer.print( rotation[j] + " " );
				// The classmate is written after the numbers; loadData accepts this because it
				// removes quoted parts wherever they appear.
				if( !tr.getClassmate().equals( "" ) )
					writer.print( "\"" + tr.getClassmate() + "\"" );
				writer.println( "" );

			}

			writer.println( ";nest information" );
			// removeFirst drops the first nest from nestList itself, not just from the output.
			if( nestList.size() != 0 )
				nestList.removeFirst();
			for( int i = 0; i < nestList.size(); i++ ) {

				Nest nest = (Nest)nestList.get( i );
				writer.print( "NEST \"" + nest.getNestName() + "\" " );
				double position[] = nest.getPosition();
				for( int j = 0; j < 3; j++ )
					writer.print( position[j] + " " );
				if( !nest.getClassmateName().equals( "" ) )
					writer.print( "\"" + nest.getClassmateName() + "\"" );
				writer.println( "" );

			}

			writer.println( ";target information" );
			// Targets whose classmate is exactly "TMR" are removed from targetList itself.
			for( int i = 0; i < targetList.size(); i++ ) {

				if( ( (Target)targetList.get( i ) ).getClassmate().equals(
						"TMR" ) )
					targetList.remove( i );

			}
			for( int i = 0; i < targetList.size(); i++ ) {

				Target tg = (Target)targetList.get( i );
				writer.print( "TARGET \"" + tg.getTargetName() + "\" " + "\""
						+ tg.getClassmate() + "\"" + " " );
				if( tg.getTargetStatus().equals( "" ) ) {

					writer.print( "NO" );

				} else {

					writer.print( "YES" );

				}
				writer.println( "" );

			}

			writer.println( ";material temperature" );
			writer.print( "MATERIAL_TEMP " + materialTemp.getTemperature()
					+ " " + materialTemp.getStatus() );
			writer.println( "" );

			writer.println( ";noise" );
			writer.print( "NOISE " );
			double values[] = noise.getNoise();
			for( int i = 0; i < 4; i++ )
				writer.print( values[i] + " " );
			writer.println( "" );

			writer.println( ";coordinate system" );
			writer.print( "COORDINATE_SYSTEM_TYPE " + coordinate );
			writer.println( "" );
			writer.close();

		} catch( IOException e ) {
		}

	}

	/**
	 * Seeds the one-time store with fixed values under dotted names; readOneTimeData and
	 * writeOneTimeData accept only these names.
	 */
	private void initDatabase() {

		database.put( "Weather.Device.Air Pressure.Compensation.Data Sheet.T0", 0.23546875 );
		database.put( "Weather.Device.Air Pressure.Compensation.Data Sheet.a20", -0.0512315 );
		database.put( "Weather.Device.Air Pressure.Compensation.Data Sheet.a11", 0.0208004 );
		database.put( "Weather.Device.Air Pressure.Compensation.Data Sheet.k", 2.0 );
		database.put( "Weather.Device.Air Pressure.Compensation.Data Sheet.a30", 0.00358119 );
		database.put( "Weather.Device.Air Pressure.Compensation.Data Sheet.a21", -0.00591751 );
		database.put( "Weather.Device.Air Pressure.Compensation.Data Sheet.a00", -0.0529813 );
		database.put( "Weather.Device.Air Pressure.Compensation.Data Sheet.a01", 0.0226044 );
		database.put( "Weather.Device.Air Pressure.Compensation.Data Sheet.a31", 0.00405172 );
		database.put( "Weather.Device.Air Pressure.Compensation.Data Sheet.a10", 0.672379 );
		database.put( "Weather.Device.Air Pressure.Compensation.Data Sheet.a02", -0.0269995 );
		database.put( "Weather.Device.Air Pressure.Compensation.Data Sheet.a12", 0.0024508 );
		database.put( "Weather.Device.Air Pressure.Reading", 500.0 );
		database.put( "Weather.Device.Air Pressure.Compensation.Offset", 100.0 );
		database.put( "Weather.Device.Humidity.Compensation.Data Sheet.Offset", 0.865 );
		database.put( "Weather.Device.Humidity.Compensation.Data Sheet.Scale", 32.352 );
		database.put( "System.Stored Location.1 1/2 TMR.Azimuth", 1.5 );
		database.put( "System.Stored Location.1 1/2 TMR.Zenith", 1.5 );
		database.put( "System.Stored Location.1 1/2 TMR.Distance", 1.5 );
		database.put( "System.Stored Location.1 1/2 TMR.Azimuth Backsight", 181.5 );
		database.put( "System.Stored Location.1 1/2 TMR.Zenith Backsight", -1.5 );
		database.put( "System.Stored Location.1 1/2 TMR.Distance Backsight", 1.5 );
		database.put( "System.Stored Location.1/2 TMR.Azimuth", 0.5 );
		database.put( "System.Stored Location.1/2 TMR.Zenith", 0.5 );
		database.put( "System.Stored Location.1/2 TMR.Distance", 0.5 );
		database.put( "System.Stored Location.1/2 TMR.Azimuth Backsight", 180.5 );
		database.put( "System.Stored Location.1/2 TMR.Zenith Backsight", -0.5 );
		database.put( "System.Stored Location.1/2 TMR.Distance Backsight", 0.5 );
		database.put( "System.Stored Location.7/8 TMR.Azimuth", 0.875 );
		database.put( "System.Stored Location.7/8 TMR.Zenith", 0.875 );
		database.put( "System.Stored Location.7/8 TMR.Distance", 0.875 );
		database.put( "System.Stored Location.7/8 TMR.Azimuth Backsight", 180.875 );
		database.put( "System.Stored Location.7/8 TMR.Zenith Backsight", -0.875 );
		database.put( "System.Stored Location.7/8 TMR.Distance Backsight", 0.875 );
		database.put( "System.Stored Location.Cube.Azimuth", 1.0 );
		database.put( "System.Stored Location.Cube.Zenith", 1.0 );
		database.put( "System.Stored Location.Cube.Distance", 1.0 );
		database.put( "System.Stored Location.Cube.Azimuth Backsight", 4.14 );
		database.put( "System.Stored Location.Cube.Zenith Backsight", -1.0 );
		database.put( "System.Stored Location.Cube.Distance Backsight", 1.0 );
		database.put( "System.Stored Location.Mirror.Azimuth", 2.0 );
		database.put( "System.Stored Location.Mirror.Zenith", 2.0 );
		database.put( "System.Stored Location.Mirror.Distance", 2.0 );
		database.put( "System.Stored Location.Mirror.Azimuth Backsight", 5.14 );
		database.put( "System.Stored Location.Mirror.Zenith Backsight", -2.0 );
		database.put( "System.Stored Location.Mirror.Distance Backsight", 2.0 );
		database.put( "Position Device.PSD.Raw.A", 0.25 );
		database.put( "Position Device.PSD.Raw.B", 0.25 );
		database.put( "Position Device.PSD.Raw.C", 0.25 );
		database.put( "Position Device.PSD.Raw.D", 0.25 );
		database.put( "Position Device.PSD.Scale", 0.25 );
		database.put( "Position Device.Azimuth Encoder.Raw", 0.8 );
		database.put( "Position Device.Zenith Encoder.Raw", 0.8 );
		// Seventy-two map entries each for the azimuth and zenith encoders, named Map1 to Map72.
		for( int i = 1; i <= 72; i++ )
			database.put( "Position Device.Azimuth Encoder.Compensation.Map" + i, 0.0 );
		for( int i = 1; i <= 72; i++ )
			database.put( "Position Device.Zenith Encoder.Compensation.Map" + i, 90.0 );
		database.put( "Standard.Encoder.Raw", 0.0 );
		// Raw readings for external sensors Ext1 to Ext8.
		for( int i = 1; i <= 8; i++ )
			database.put( "Weather.Device.Temperature.Ext" + i + ".Raw", 25.0 );
		database.put( "Weather.Device.Temperature.Ext1.Compensation.A", 0.1 );
		database.put( "Weather.Device.Temperature.Ext1.Compensation.B", 0.1 );
		database.put( "Weather.Device.Temperature.Ext1.Compensation.C", 0.1 );
		database.put( "Weather.Device.Temperature.Ext2.Compensation.A", 0.2 );
		database.put( "Weather.Device.Temperature.Ext2.Compensation.B", 0.2 );
		database.put( "Weather.Device.Temperature.Ext2.Compensation.C", 0.2 );
		database.put( "Weather.Device.Temperature.Ext3.Compensation.A", 0.3 );
		database.put( "Weather.Device.Temperature.Ext3.Compensation.B", 0.3 );
		database.put( "Weather.Device.Temperature.Ext3.Compensation.C", 0.3 );
		database.put( "Weather.Device.Temperature.Ext4.Compensation.A", 0.4 );
		database.put( "Weather.Device.Temperature.Ext4.Compensation.B", 0.4 );
		database.put( "Weather.Device.Temperature.Ext4.Compensation.C", 0.4 );
		database.put( "Weather.Device.Temperature.Ext5.Compensation.A", 0.5 );
		database.put( "Weather.Device.Temperature.Ext5.Compensation.B", 0.5 );
		database.put( "Weather.Device.Temperature.Ext5.Compensation.C", 0.5 );
		database.put( "Weather.Device.Temperature.Ext6.Compensation.A", 0.6 );
		database.put( "Weather.Device.Temperature.Ext6.Compensation.B", 0.6 );
		database.put( "Weather.Device.Temperature.Ext6.Compensation.C", 0.6 );
		database.put( "Weather.Device.Temperature.Ext7.Compensation.A", 0.7 );
		database.put( "Weather.Device.Temperature.Ext7.Compensation.B", 0.7 );
		database.put( "Weather.Device.Temperature.Ext7.Compensation.C", 0.7 );
		database.put( "Weather.Device.Temperature.Ext8.Compensation.A", 0.8 );
		database.put( "Weather.Device.Temperature.Ext8.Compensation.B", 0.8 );
		database.put( "Weather.Device.Temperature.Ext8.Compensation.C", 0.8 );
		database.put( "Weather.Device.Temperature.Installed.Raw.Value", 25.0 );
		// A Long value, unlike the Double entries around it; readers must cast accordingly.
		database.put( "Weather.Device.Temperature.Installed.Raw.Status", 0L );
		database.put( "Weather.Device.Temperature.Installed.Compensation.A", 0.1 );
		database.put( "Weather.Device.Temperature.Installed.Compensation.B", 0.1 );
		database.put( "Weather.Device.Temperature.Installed.Compensation.C", 0.1 );
		for( int i = 1; i <= 7; i++ )
			database.put( "System.Device.Temperature.Int" + i + ".Raw", 25.0 );
		database.put( "System.Device.Temperature.Isolator.Raw", 25.0 );
		database.put( "FanCtrl.1.Temperature.Raw", 25.0 );
		database.put( "FanCtrl.2.Temperature.Raw", 25.0 );
		database.put( "FanCtrl.3.Temperature.Raw", 25.0 );
		database.put( "FanCtrl.4.Temperature.Raw", 25.0 );
		database.put( "System.Device.Temperature.Int1.Compensation.A", 0.1 );
		database.put( "System.Device.Temperature.Int1.Compensation.B", 0.1 );
		database.put( "System.Device.Temperature.Int1.Compensation.C", 0.1 );
		database.put( "System.Device.Temperature.Int2.Compensation.A", 0.2 );
		database.put( "System.Device.Temperature.Int2.Compensation.B", 0.2 );
		database.put( "System.Device.Temperature.Int2.Compensation.C", 0.2 );
		database.put( "System.Device.Temperature.Int3.Compensation.A", 0.3 );
		database.put( "System.Device.Temperature.Int3.Compensation.B", 0.3 );
		database.put( "System.Device.Temperature.Int3.Compensation.C", 0.3 );
		database.put( "System.Device.Temperature.Int4.Compensation.A", 0.4 );
		database.put( "System.Device.Temperature.Int4.Compensation.B", 0.4 );
		database.put( "System.Device.Temperature.Int4.Compensation.C", 0.4 );
		database.put( "System.Device.Temperature.Int5.Compensation.A", 0.5 );
		database.put( "System.Device.Temperature.Int5.Compensation.B", 0.5 );
		database.put( "System.Device.Temperature.Int5.Compensation.C", 0.5 );
		database.put( "System.Device.Temperature.Int6.Compensation.A", 0.6 );
		database.put( "System.Device.Temperature.Int6.Compensation.B", 0.6 );
		database.put( "System.Device.Temperature.Int6.Compensation.C", 0.6 );
		database.put( "System.Device.Temperature.Int7.Compensation.A", 0.7 );
		database.put( "System.Device.Temperature.Int7.Compensation.B", 0.7 );
		database.put( "System.Device.Temperature.Int7.Compensation.C", 0.7 );
		database.put( "System.Device.Temperature.Isolator.Compensation.A", 0.8 );
		database.put( "System.Device.Temperature.Isolator.Compensation.B", 0.8 );
		database.put( "System.Device.Temperature.Isolator.Compensation.C", 0.8 );
		database.put( "FanCtrl.1.Temperature.Compensation.A", 0.9 );
		database.put( "FanCtrl.1.Temperature.Compensation.B", 0.9 );
		database.put( "FanCtrl.1.Temperature.Compensation.C", 0.9 );
		database.put( "FanCtrl.2.Temperature.Compensation.A", 10.0 );
		database.put( "FanCtrl.2.Temperature.Compensation.B", 10.0 );
		database.put( "FanCtrl.2.Temperature.Compensation.C", 10.0 );
		database.put( "FanCtrl.3.Temperature.Compensation.A", 11.0 );
		database.put( "FanCtrl.3.Temperature.Compensation.B", 11.0 );
		database.put( "FanCtrl.3.Temperature.Compensation.C", 11.0 );
		database.put( "FanCtrl.4.Temperature.Compensation.A", 12.0 );
		database.put( "FanCtrl.4.Temperature.Compensation.B", 12.0 );
		database.put( "FanCtrl.4.Temperature.Compensation.C", 12.0 );
		database.put( "FanCtrl.1.Command Output", 0.1 );
		// A later put with the same name overwrites the earlier one, so FanCtrl.1.Temperature.Raw
		// ends as 25.1, not 25.0.
		database.put( "FanCtrl.1.Temperature.Raw", 25.1 );
		database.put( "FanCtrl.1.Set Point", 1.0 );
		database.put( "FanCtrl.1.P", 1.0 );
		database.put( "FanCtrl.1.I", 1.0 );
		database.put( "FanCtrl.1.D", 1.0 );
		database.put( "FanCtrl.2.Command Output", 0.2 );
		database.put( "FanCtrl.2.Temperature.Raw", 25.2 );
		database.put( "FanCtrl.2.Set Point", 2.0 );
		database.put( "FanCtrl.2.P", 2.0 );
		database.put( "FanCtrl.2.I", 2.0 );
		database.put( "FanCtrl.2.D", 2.0 );
		database.put( "FanCtrl.3.Command Output", 0.3 );
		database.put( "FanCtrl.3.Temperature.Raw", 25.3 );
		database.put( "FanCtrl.3.Set Point", 3.0 );
		database.put( "FanCtrl.3.P", 3.0 );
		database.put( "FanCtrl.3.I", 3.0 );
		database.put( "FanCtrl.3.D", 3.0 );
		database.put( "FanCtrl.4.Command Output", 0.4 );
		database.put( "FanCtrl.4.Temperature.Raw", 25.4 );
		database.put( "FanCtrl.4.Set Point", 4.0 );
		database.put( "FanCtrl.4.P", 4.0 );
		database.put( "FanCtrl.4.I", 4.0 );
		database.put( "FanCtrl.4.D", 4.0 );
		database.put( "FanCtrl.Isolator.Command Output", 0.5 );
		database.put( "FanCtrl.Isolator.Temperature.Raw", 25.5 );
		database.put( "FanCtrl.Isolator.Set Point", 5.0 );
		database.put( "FanCtrl.Isolator.P", 5.0 );
		database.put( "FanCtrl.Isolator.I", 5.0 );
		database.put( "FanCtrl.Isolator.D", 5.0 );
		database.put( "Servo.Data.Azimuth.Command Torque", 0.1 );
		database.put( "Servo.Data.Azimuth.Command Pos", 0.1 );
		database.put( "Position Device.Azimuth Encoder.Reading", 0.1 );
		database.put( "Servo.Tuning.Azimuth.P", 0.1 );
		database.put( "Servo.Tuning.Azimuth.I", 0.1 );
		database.put( "Servo.Tuning.Azimuth.D", 0.1 );
		database.put( "Servo.Tuning.Azimuth.VFF", 0.1 );
		database.put( "Servo.Data.Zenith.Command Torque", 0.2 );
		database.put( "Servo.Data.Zenith.Command Pos", 0.2 );
		database.put( "Position Device.Zenith Encoder.Reading", 0.2 );
		database.put( "Servo.Tuning.Zenith.P", 0.2 );
		database.put( "Servo.Tuning.Zenith.I", 0.2 );
		database.put( "Servo.Tuning.Zenith.D", 0.2 );
		database.put( "Servo.Tuning.Zenith.VFF", 0.2 );
		database.put( "Target.Uncorrected.Azimuth", 0.0 );
		database.put( "Target.Uncorrected.Zenith", 90.0 );
		database.put( "Position Device.Azimuth Encoder.Compensation.Index Offset", 0.9 );
		database.put( "Position Device.Zenith Encoder.Compensation.Index Offset", 0.9 );
		database.put( "Level.Compensation.Data Sheet.Pos Scale", 0.5 );
		database.put( "Level.Compensation.Data Sheet.Actual Temp", 25.0 );
		database.put( "Level.Compensation.Data Sheet.Scale Temp", 25.5 );
		database.put( "Level.Compensation.Data Sheet.Temp Scale", 0.5 );
		database.put( "Level.Compensation.Data Sheet.Temp Raw", 0.5 );
		database.put( "Level.Compensation.Data Sheet.1st Order Scale", 0.5 );
		database.put( "Level.Compensation.Temperature.Scale", 0.5 );
		database.put( "Level.Compensation.Temperature.Offset", 0.5 );
		database.put( "Level.Compensation.Scale", 0.5 );
		database.put( "Level.Compensation.Scale Temperature", 25.5 );
		database.put( "Level.Compensation.Horizontal Yaw", 0.5 );
		database.put( "Level.Compensation.Vertical Yaw", 0.5 );
		database.put( "Coarse Level.Raw.RX", 0.2 );
		database.put( "Coarse Level.Raw.RY", 0.2 );
		database.put( "Coarse Level.Compensation.Scale", 0.5 );
		database.put( "Coarse Level.Compensation.OffsetRX", 0.6 );
		database.put( "Coarse Level.Compensation.OffsetRY", 0.6 );
		// These entries hold Long values, so readers must cast to Long, not Integer or Double.
		database.put( "motor_state.int_output", 1L );
		database.put( "control_mode.int_output", 0L );
		database.put( "adm_state.int_output", 1L );
		database.put( "shutter_state.int_output", 1L );
		database.put( "laser.int_output", 2L );

	}

	/**
	 * Weather, LED and video controls are not simulated and throw UnsupportedFeatureException.
	 */
	public void changeAirTemperatureToHardware() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void changeAirPressureToHardware() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void changeHumidityToHardware() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void changeAirTemperatureToManual( double temperature )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void changeAirPressureToManual( double pressure )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void changeHumidityToManual( double humidity )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void changeLedState( int command, int side )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public VideoData[] readVideoData() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void startVideo( VideoCfg cfg ) throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void stopVideo() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void changeGestureState( boolean state ) throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public boolean gestureRecognitionOn() throws TrackerException {

		return false;
	}

	public boolean admScanCapable() throws TrackerException {

		return true;
	}

	/**
	 * Five types: the same SMR size as the default targetType, a mirror, and three further SMR
	 * sizes. changeTargetType accepts each of them because it checks only the class.
	 */
	public TargetType[] availableTargetType() throws TrackerException {

		TargetType targetList[] = new TargetType[5];
		SMRTargetType smr = new SMRTargetType( 0.0381 );

		targetList[0] = smr;
		targetList[1] = new MirrorTargetType();
		smr = new SMRTargetType( 0.0127 );
		targetList[2] = smr;
		smr = new SMRTargetType( 0.022225 );
		targetList[3] = smr;
		smr = new SMRTargetType( 0.0 );
		targetList[4] = smr;
		return targetList;
	}

	public boolean wirelessCapable() throws TrackerException {

		return false;
	}

	public boolean videoCapable() throws TrackerException {

		return false;
	}

	public boolean gesturesCapable() throws TrackerException {

		return false;
	}

	public void searchUsingCamera() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	/**
	 * Fixed values that do not depend on the database's weather entries.
	 */
	public WeatherInformation getWeatherInfo() throws TrackerException {

		return new WeatherInformation( 20.0, 760.0, 0.5 );
	}

	public String getSerialNumber() throws TrackerException {

		return new String( "Simulator" );
	}

	/**
	 * Lets initialize and initializeSmart proceed in this class.
	 */
	public boolean readyToInitialize( boolean level ) throws TrackerException {

		return true;
	}

	public void factoryConnect( String ipAddress, String userName,
			String userPassword ) throws TrackerException {

	}

	public void factoryDisconnect() throws TrackerException {

	}

	public boolean isNoUICompCalCapable() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );
	}

	public boolean isQuickCompensationNoUICapable() throws TrackerException {

		return false;
	}

	public boolean isAACNoUICapable() throws TrackerException {

		return false;
	}

	public boolean isSelfCompensationNoUICapable() throws TrackerException {

		return false;
	}

	public boolean isAdaptiveFilterCapable() throws TrackerException {
		return false;
	}

	public int smartWarmupWaitState() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public ApplicationResults applicationResults( String appName )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public boolean is_1_5_WindowedSMRTargetCapable() throws TrackerException {

		return false;
	}

	public boolean is_7_8_WindowedSMRTargetCapable() throws TrackerException {

		return false;
	}

	public boolean isResultReportingCapable() throws TrackerException {

		return false;
	}

	/**
	 * The same code comes back for every name.
	 */
	public int applicationExitCode( String appName ) throws TrackerException {

		return 4;

	}

	/**
	 * This two-argument form throws, unlike home(boolean), which moves to the TMR location.
	 */
	public boolean home( boolean axis, boolean position )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public int applicationPercentComplete( String appName )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void resetCameras() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void comboSearch( double radialDist, double horizAngle,
			double vertAngle, double horizError, double vertError, boolean camera )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void comboSearchInternal( double radialDist, double horizAngle,
			double vertAngle ) throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public boolean didAACPassSinceInitialization() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public MPEResultsData checkADMAgainstIFM( SimplePointPairData data )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public MPEResultsData checkAngularAccuracyError( SimplePointPairData data )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public int batteryChargeRemaining( int battery ) throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void factoryDisconnect( String trackerName ) throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public int batteryState( int battery ) throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void changePowerButtonState( boolean state ) throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public boolean powerButtonState() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void startFactoryBkndMeasure( MeasureCfg cfg, DataTag[] tag )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Method is not supported" );

	}

	public MeasureData[] readFactoryBkndMeasureData( int maxSamplesIn )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Method is not supported" );

	}

	public void stopFactoryBkndMeasure() throws TrackerException {

		throw new UnsupportedFeatureException( "Method is not supported" );

	}

	public void startFactoryBkndMeasurePoint( MeasureCfg cfg )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Method is not supported" );

	}

	public MeasurePointData[] readFactoryBkndMeasurePointData(
			int maxPointsIn ) throws TrackerException {

		throw new UnsupportedFeatureException( "Method is not supported" );

	}

	public void stopFactoryBkndMeasurePoint() throws TrackerException {

		throw new UnsupportedFeatureException( "Method is not supported" );

	}

	public boolean isFollowMeCapable() throws TrackerException {

		return false;
	}

	public void reboot() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void changeFollowMeState( boolean state ) throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public boolean isFollowMeOn() throws TrackerException {

		return false;

	}

	public double getFollowMeSearchRadius() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void changeFollowMeSearchRadius( double newRadius )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public boolean sixDofCapable() throws TrackerException {

		return false;
	}

	public void startSlew( double azimuth, double zenith, double rd )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Method is not supported" );

	}

	public void startSlew( double azimuth, double zenith )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Method is not supported" );

	}

	public void stopSlew() throws TrackerException {

		throw new UnsupportedFeatureException( "Method is not supported" );

	}

	// Six Degree Of Freedom/Probe Methods

	public Probe[] availableProbes() throws TrackerException {

		// Probe and six-degree-of-freedom calls are not simulated: the state queries return false
		// and the rest throw UnsupportedFeatureException.
		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void addProbe( Probe probe2add ) throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void removeProbe( Probe probe2remove ) throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void modifyProbe( Probe probe2modify ) throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void changeProbe( Probe probe2connect, boolean state )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public Probe probe() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public String probeAdapter() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public boolean probeAdapterConnected() throws TrackerException {

		return false;
	}

	public ProbeCompensationData calcProbeCompensationParameters(
			double[] md_point, double[] me_point, double[] std, double[] tilt,
			double[] vert, double[] horiz ) throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public ProbeCalibrationData calibrateProbeTip( double[] md_point,
			double[] me_point, double[] std, double[] tilt, double[] vert,
			double[] horiz ) throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public ProbeCalibrationData calibrateISOProbeTip( double[] me_point,
			double[] tilt, double[] horiz ) throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void updateProbeCompensationParameters( Probe probe2Modify,
			ProbeCompensationData newData ) throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void updateProbeCompensationParameters( Probe probe2Modify,
			double xOffset, double yOffset, double zOffset )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public boolean sixDofEnabled() throws TrackerException {

		return false;
	}

	public void changeSixDofEnableState( boolean enable )
			throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public int probeBatteryChargeRemaining() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void removeAllProbes() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	public void removeAllFactoryProbes() throws TrackerException {

		throw new UnsupportedFeatureException( "Feature not supported" );

	}

	// end sixdof/probe methods.

	/**************************************************************************/

	/*
	 * This is a simple class to hold some application information about the
	 * application and a reference to the application itself. This data is used
	 * only within the simulator implementation.
	 */

	private class AppRec {

		/**
		 * Name that startApplication, stopApplication and modifyApplication match against.
		 */
		String appName;

		/**
		 * Class name passed to Class.forName when the application starts.
		 */
		String fullyQualifiedName;

		/**
		 * Running instance, or null when not started; isSet tests this field.
		 */
		TrackerApp app;

		AppRec( String appName, String fullyQualifiedName ) {

			this.appName = appName;
			this.fullyQualifiedName = fullyQualifiedName;
			this.app = null;

		}

		void set( TrackerApp appObj ) {

			app = appObj;

		}

		void clear() {

			this.app = null;

		}

		boolean isSet() {

			if( app != null ) {

				return true;

			} else {

				return false;

			}

		}

	}

	/**
	 * Given to the SimulatorAPI application. As an inner class it writes straight into this
	 * simulator's fields, so each call changes what the next move, search or point read sees.
	 */
	private class TrkSimInterfaceImplementer implements TrackerSimInterface {

		public TrkSimInterfaceImplementer() {}

		/**
		 * If the held target belongs to the nest being switched, the beam follows it to the goal
		 * nest and distanceDelta carries the distance change; otherwise the current direction is
		 * checked again for a target. With a distance trigger it also queues points from the old
		 * beam position to the goal.
		 */
		public void setSimPosition( int switchNum, Nest switchTrackerNest ) {

			double curPos[] = new double[3];
			double goalPos[] = new double[3];
			double distance;
			Target current = new Target();
			Nest nest = new Nest();
			Nest goalNest;

			curPos[0] = azimuth;
			curPos[1] = zenith;
			curPos[2] = workingDistance;

			// The goal position is read from the list's nest with the same name, which is already
			// in the tracker frame, not from switchTrackerNest.
			for( int i = 0; i < nestList.size(); i++ ) {
				nest = (Nest)nestList.get( i );
				if( nest.getNestName().equals( switchTrackerNest.getNestName() ) )
					break;
			}
			goalNest = nest;
			goalPos = goalNest.getPosition();
			if( target.getTargetName().equals(
					switchTrackerNest.getClassmateName() ) ) {

				azimuth = goalPos[0];
				zenith = goalPos[1];
				// Example: ADMDistance 2.0 and a goal distance of 2.3 give distanceDelta 0.3, so
				// an interferometer read reports baseDistance plus 0.3.
				distanceDelta = goalPos[2] - ADMDistance;

			} else {

				current = findCurrentTarget( azimuth, zenith );
				if( !( current.getTargetName().equals( "" ) ) ) {

					// Other modes accept the newly found target; interferometer-only loses
					// validity when the target changes.
					if( useADM != INTERFEROMETER ) {

						targetValid = true;

					} else {
						// a different target breaks the interferometer beam
						if( !( current.getTargetName().equals( target.getTargetName() ) ) ) {

							targetValid = false;

						}
					}

					target = current;
					setCurrentTargetPosition( workingDistance );
					targetPresent = true;

					for( int i = 0; i < nestList.size(); i++ ) {

						nest = (Nest)nestList.get( i );
						if( nest.getClassmateName().equals(
								target.getTargetName() ) ) {

							distanceDelta = nest.getPosition()[2] - ADMDistance;

						}

					}

				} else {

					targetPresent = false;
					targetValid = false;
					target = new Target();

				}

			}

			// send points //
			if( conTrigger instanceof DistanceTrigger ) {

				// curPos was captured before any change above, so the points run from the old beam
				// position to the goal.
				distance = ( (DistanceTrigger)conTrigger ).getDistance();
				sendPoints( curPos, goalPos, distance );

			}

		}

		/**
		 * Only the tracker's pose changes; nest positions keep the frame computed earlier until
		 * setSimNestList relocates them.
		 */
		public void setSimTrkPosition( double position[], double rotation[] ) {

			tracker.setAbsPosition( position, rotation );

		}

		/**
		 * If no target is held, tries to pick one up at the current direction. Then it snaps the
		 * angles to the held target's nest, unless that nest is a TMR_ nest.
		 */
		public void updateSimPosition() {

			Nest nest = new Nest( );
			if( target.getTargetName().equals( "" ) ) {

				target = findCurrentTarget( azimuth, zenith );
				if( !( target.getTargetName().equals( "" ) ) ) {

					setCurrentTargetPosition( workingDistance );
					targetPresent = true;
					targetValid = true;

				} else {

					targetPresent = false;
					targetValid = false;
				}
			}

			if( !( target.getTargetName().equals( "" ) ) ) {

				// Stops at the first nest whose classmate is the held target.
				for( int i = 0; i < nestList.size(); i++ ) {

					nest = (Nest)nestList.get( i );
					if( nest.getClassmateName()
							.equals( target.getTargetName() ) ) {
						break;
					}

				}

				// TMR nests keep their position
				if( !nest.getNestName().startsWith( "TMR_" ) ) {

					azimuth = nest.getPosition()[0];
					zenith = nest.getPosition()[1];
					distanceDelta = nest.getPosition()[2] - ADMDistance;

				}
			}

		}

		/**
		 * Stores a clone rather than the caller's object.
		 */
		public void setSimMaterialTempData( MaterialTemp temp ) {

			materialTemp = (MaterialTemp)temp.clone();

		}

		public void setSimNoiseData( Noise noiseData ) {

			noise = (Noise)noiseData.clone();

		}

		/**
		 * The given nests are cloned and then relocated into the tracker frame, so positions must
		 * come in the coordinate form set by coordinate, not already relocated.
		 */
		public void setSimNestList( LinkedList switchNestList ) {

			nestList = new LinkedList();
			Nest original = new Nest();
			Nest copy = new Nest( );
			for( int i = 0; i < switchNestList.size(); i++ ) {

				original = (Nest)switchNestList.get( i );
				copy = (Nest)original.clone();
				nestList.add( i, copy );
			}
			relocateNestList( nestList );

		}

		public void setSimTargetList( LinkedList switchTargetList ) {

			targetList = new LinkedList();
			Target original = new Target();
			Target copy = new Target();

			for( int i = 0; i < switchTargetList.size(); i++ ) {

				original = (Target)switchTargetList.get( i );
				copy = (Target)original.clone();
				targetList.add( i, copy );
			}

		}

		/**
		 * The connected tracker object is kept; connect picks from the new list on the next
		 * connection.
		 */
		public void setSimTrackerList( LinkedList switchTrackerList ) {

			trackerList = new LinkedList();
			Trackers original = new Trackers();
			Trackers copy = new Trackers( );

			for( int i = 0; i < switchTrackerList.size(); i++ ) {

				original = (Trackers)switchTrackerList.get( i );
				copy = (Trackers)original.clone();
				trackerList.add( i, copy );
			}

		}

		/**
		 * Selects by index in targetList; the presence and validity flags and the beam position
		 * are left unchanged.
		 */
		public void setSimCurrentTarget( int targetNum ) {

			target = (Target)targetList.get( targetNum );

		}

		/**
		 * Marks every target with the given name as blocked or unblocked. Blocking the held target
		 * drops it; unblocking runs findCurrentTarget again at the current direction.
		 */
		public void setSimTargetBlocked( boolean state, Target switchTarget ) {

			int i = 0;
			Target candidate = new Target();
			while( true ) {

				if( i == targetList.size() )
					break;
				candidate = (Target)targetList.get( i );
				if( switchTarget.getTargetName()
						.equals( candidate.getTargetName() ) ) {

					if( state == true ) {

						candidate.setTargetStatus( "Blocked" );

					} else {

						candidate.setTargetStatus( "" );

					}

				}
				i++;

			}

			if( state == true ) {

				if( !( target.getTargetName().equals( "" ) ) ) {

					if( switchTarget.getTargetName().equals(
							target.getTargetName() ) ) {

						targetPresent = false;
						targetValid = false;
						target = new Target();

					}

				}

			} else {

				candidate = findCurrentTarget( azimuth, zenith );
				if( candidate.getTargetName().equals( "" ) ) {

					targetPresent = false;
					targetValid = false;
					target = new Target();

				} else {

					target = candidate;
					targetPresent = true;
					setCurrentTargetPosition( workingDistance );
					if( useADM == ADM_ONLY || useADM == INTERFEROMETER_SETBY_ADM ) {

						targetValid = true;

					} else if( useADM == INTERFEROMETER ) {

						// In interferometer-only mode a target picked up this way has no valid
						// distance.
						targetValid = false;

					}

				}

			}

		}

		/**
		 * Drops the held target only when the names match; targetList is not changed.
		 */
		public void deleteSimTarget( Target switchTarget ) {

			if( switchTarget.getTargetName().equals(
					target.getTargetName() ) ) {

				targetPresent = false;
				targetValid = false;
				target = new Target();

			}

		}

		/**
		 * Affects only later relocations, such as the next setSimNestList; nests already in the
		 * list are not converted again.
		 */
		public void setSimCoordinate( int coordinate ) {

			TrackerKeystoneSim.this.coordinate = coordinate;
		}

	} // TrkSimInterfaceImplement ends

}
