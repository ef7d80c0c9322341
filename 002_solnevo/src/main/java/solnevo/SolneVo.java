/*
 * Shows a Swing window that finds trackers on the network, lists them in a sortable table, and
 * lets the user change one tracker's IP address and mask, its wireless state, or its static/DHCP
 * setting. A button or popup-menu handler builds a command and sets up one of two listener
 * objects, then sends the command through doThreadTransaction to the background command thread.
 * When the reply is ready, the listener's commandComplete takes it and queues its run method on
 * the Swing event thread. That run method rebuilds or updates trksFoundList and the table and
 * shows the result dialogs. The hidden TrackerID column links each table row to its parsed record
 * in trksFoundList, and the renderer reads the shared selectedRow and changedRows fields.
 */
package solnevo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageProducer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableRowSorter;

public class SolneVo extends JFrame
{			
	/**
	 * Static so that main can read the window title from the bundle before any window exists;
	 * every label and message below comes from it.
	 */
	static 	SafeResourceBundle res = SafeResourceBundle.getBundle("solnevo.SolneVoRes",Locale.getDefault());
	JPanel mainPanel = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JPanel buttonPanel = new JPanel();
	JPanel listPanel = new JPanel();
	GridBagLayout gridBagLayout3 = new GridBagLayout();
	JLabel trackerLabel = new JLabel();
	TitledBorder titledBorder1; 
	JButton findTrackerButton = new JButton();
	JScrollPane jListScrollPane = new JScrollPane();
	JLabel columnheader = new JLabel();
	JPanel statusPanel = new JPanel();
	GridBagLayout gridBagLayout4 = new GridBagLayout();
	JLabel statusBar = new JLabel();
	JPanel checkBoxPanel = new JPanel();
	GridBagLayout gridBagLayout5 = new GridBagLayout();
	JCheckBox checkBox = new JCheckBox();
	JButton ChangeIpAddress = new JButton();
	JButton Close = new JButton();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	private Thread selfThread = null;
	private DatagramSocket datagramSocket = null;
	private DatagramPacket recvPacket = null;
	private PleaseWait pleaseWaitDialog = null;
	private FindCmdComplete findCmdComplete = new FindCmdComplete();
	private Timer aniTimer = null;
	private SolneVoThread commandThread = null;
	private String received = null;
	boolean stopReceiving = false;
	/**
	 * After a search this Vector is replaced by the one in the find reply; element i is one reply
	 * line, and a parsed line gets TrackerID i+1.
	 */
	private Vector dpVectorList = new Vector(1,1); //holding received tracker responses
	private int animate = 1;
	private int[] threadLock = new int[1];
	private JFrame frame = null;
	private Component rootComponent = null;
	public int dataChangedIndex = -1;
	private String separator = " ";
	private Timer timer = null;
	private boolean ipAddressChanged = false;
	private boolean ipMaskChanged = false;
	private int cellIndex = -1;
	private String[] cellValues = null;
	private ChangeIPSettingsDlg changeIpAddressdlg = null;
	/**
	 * These are column indices into both the table and every row array built in this class. They
	 * follow the order in which jbInit adds the columns, so the two must change together.
	 */
	private static int TRACKER_ID = 0;
	private static int SERIAL_NO = 1;
	private static int IP_ADDRESS = 2;
	private static int IP_MASK = 3;
	private static int WIFI_STATE = 4;
	private static int NO_OF_CELLS = 5;
	GridBagLayout gridBagLayout6 = new GridBagLayout();
	JLabel versionInfoLabel = new JLabel();
	Component component1 = Box.createHorizontalStrut(8);
	ArrayList wirelessArrayList = new ArrayList();
	/**
	 * This text is written into the state column for Vantage records. The popup and toggle logic
	 * compare cells against these exact strings, so editing one changes which rows are recognised.
	 */
	String wifiOnStr = "Wifi On";
	String wifiOffStr = "Wifi Off";
	JButton wirelessStateButton = new JButton();
	JPopupMenu popupMenu = new JPopupMenu();
	JMenuItem changeIPAddMenuItem = new JMenuItem();
	JMenuItem changeWirelessStateMenuItem = new JMenuItem();
	MenuPopupListener menuPopupListener = new MenuPopupListener(this);
	private JTable jTable;
	private JScrollPane jTableScrollPane = new JScrollPane();
	// Create column names
	String columns[] ;
	String rows[];
	Object data[][];
	String staticStr = "Static";
	String dynamicStr = "DHCP";
	ColoredTableCellRenderer coloredTableCellRenderer = new ColoredTableCellRenderer(this);
	DefaultTableModel model ;
	/**
	 * Holds the TrackerID strings of rows whose change succeeded since the last search; the
	 * renderer draws these rows in bold italic, and fillTrackerList_New clears the list.
	 */
	ArrayList changedRows = new ArrayList(10);
	JMenuItem changeStaticMenuItem = new JMenuItem();
	private ChangeCmdComplete_New changeCmdComplete_New = new ChangeCmdComplete_New();
	/**
	 * Maps an Integer TrackerID (reply position plus one) to a VantageIonInfo or CypherInfo. It is
	 * rebuilt on each search and is read by the tooltip, the popup logic, the change handlers and
	 * the completion callback.
	 */
	HashMap trksFoundList = new HashMap(10);
	TableRowSorter sorter = null ;
	/**
	 * This state text marks Cypher rows. A row showing the Wifi text gets no popup menu in
	 * showPopUpMenu.
	 */
	String cypherWiredStr = "Wired";
	String cypherWifiStr = "Wifi";
	/**
	 * These hold the view row and column under the mouse, updated on every move; itsRow becomes -1
	 * when the pointer leaves the table.
	 */
	int itsRow = 0 ;
	int itsColumn = 0 ;
	/**
	 * Holds the last view row hit by a click or a release inside the rows. The renderer paints
	 * this row blue whatever the table's own selection is.
	 */
	int selectedRow = -1 ;
	//-----------------------------------------------------------------------------------------------------------
	public SolneVo(JFrame parent, String title, boolean modal)
	{
		// The parent becomes the owner of the PleaseWait and message dialogs opened later.
		frame = parent;
		try 
		{
			// The window is built and shown before the command thread exists. Any exception during
			// construction is only printed, so the window may appear partly built.
			jbInit();
			pack();
			// This fixed size replaces the preferred size that pack just computed.
			setSize( 800, 500 );
			setLocationRelativeTo(parent); 
			setTitle(res.getString("SolneVo"));
			setVisible(true);
		} 
		catch (Exception exception) 
		{
			exception.printStackTrace();
		}
		// Every command handler sends through this thread, so it must exist before the first
		// search.
		commandThread = new SolneVoThread();
	}
	//------------------------------------------------------------------------------------------------------------------------
	public SolneVo()
	{		
		// Passes a null parent, so the later dialogs get a null owner.
		this(null, "" ,false);	
	}
	//------------------------------------------------------------------------------------------------------------------------
	void jbInit() throws Exception
	{				
		// This anonymous table gives a tooltip per cell only over the state column. It finds the
		// row's TrackerID in trksFoundList and builds HTML text for CypherInfo records only; other
		// cells fall back to the fixed tooltip set below.
		jTable = new JTable()
		{
			public String getToolTipText(MouseEvent e) 
			{
				String tip = null;
				Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);
				try 
				{
					// Worked case: a Wifi CypherInfo with DYNAMCIC, no access point, DHCP server
					// true and an empty SSID yields "<html>Station Mode<br>DHCP Server</html>".
					if(rowIndex >= 0 && colIndex == WIFI_STATE)
					{
						String trkId = getValueAt(rowIndex,TRACKER_ID).toString();
						// The loop scans every entry and compares its key with the parsed ID,
						// which finds the same record a direct get on that key would.
						for (Iterator iter = trksFoundList.entrySet().iterator(); iter.hasNext(); ) 
						{
							Map.Entry entry = (Map.Entry) iter.next();
							int id = ((Integer)entry.getKey()).intValue();
							if( id == Integer.parseInt(trkId))
							{
								Object tObj = entry.getValue();
								if(tObj instanceof CypherInfo)
								{
									tip = "<html>";
									CypherInfo ci = (CypherInfo)tObj;
									if(ci.getEthernetInfo() == CypherInfo.WIFI)
									{
										if(ci.getStaticDynamicInfo() == CypherInfo.DYNAMCIC)
											tip = tip + "Station Mode";
										if(ci.getWifiAccessPoint())
											tip = tip + "Wifi Access Point";
										// Ad HOC applies only when the record is neither an access
										// point nor in dynamic mode; a STATIC access point shows
										// just Wifi Access Point.
										if(!ci.getWifiAccessPoint() && ci.getStaticDynamicInfo() == CypherInfo.STATIC)
											tip = tip + "Ad HOC";
										if(ci.getDHCPServer())
											tip = tip + "<br>DHCP Server";
										String adhcSSID = ci.getADHCSSID();
										if(!adhcSSID.equals(""))
											tip = tip + "<br>ADHOC SSID: "+adhcSSID;
									}
									else
									{
										if(ci.getStaticDynamicInfo() == CypherInfo.DYNAMCIC)
											tip = tip + "DHCP";
										else
											tip = tip + "Static";
									}
									tip = tip + "</html>";
								} 
							}
						}
					}
				} 
				catch (RuntimeException e1) 
				{
				}
				// A RuntimeException, such as a non-numeric ID or a null SSID, is swallowed here
				// and whatever tip holds is returned. A null result means Swing shows no tooltip
				// for that cell.
				return tip;
			}
		};
		jTable.setDefaultRenderer(Object.class,coloredTableCellRenderer);
		// Blocking edits stops users from typing in cells. updateTable still writes values through
		// setValueAt, because DefaultTableModel does not check isCellEditable there.
		model = new DefaultTableModel()
		{
			public boolean isCellEditable(int row, int column)
			{
				//Will make the table inteditable
				return false;
			}
		};
		// The columns must be added in the order of the TRACKER_ID..WIFI_STATE constants, because
		// every row array and getValueAt call uses those indices.
		model.addColumn("TrackerID");
		model.addColumn(res.getString("Serial_Number"));
		model.addColumn(res.getString("IP_Address"));
		model.addColumn(res.getString("IP_Mask"));
		model.addColumn(res.getString("Ethernet_Configuration"));
		jTable.setToolTipText(res.getString("Tool_Tip_Menu"));
		jTable.setModel(model);
		jTable.setRowSelectionAllowed(true);
		sorter = new TableRowSorter(model);
		jTable.setRowSorter(sorter);

		List <RowSorter.SortKey> sortKeys = new ArrayList <RowSorter.SortKey> ();

		// The model reports Object columns, so the sorter compares serial numbers as text; "9"
		// sorts above "10" in descending order.
		sortKeys.add(new RowSorter.SortKey(SERIAL_NO, SortOrder.DESCENDING));
		sorter.setSortKeys(sortKeys);
		// Zero width hides the TrackerID column, but the column stays in the view, so
		// getValueAt(row, TRACKER_ID) still returns the key into trksFoundList.
		jTable.getColumnModel().getColumn(TRACKER_ID).setMinWidth(0);
		jTable.getColumnModel().getColumn(TRACKER_ID).setMaxWidth(0);
		jTable.getColumnModel().getColumn(TRACKER_ID).setWidth(0);
		jTable.addMouseListener( new MouseAdapter() 
		{
			public void mouseExited( MouseEvent event )
			{
				jTable_mouseExited(event);
			}
		});

		jTable.addMouseMotionListener( new MouseMotionAdapter() 
		{
			public void mouseMoved( MouseEvent event )
			{
				jTable_mouseMoved( event );
			}
		});

		// A right-button release reaches jTable_mouseReleased both from this listener and from
		// menuPopupListener, so for a right release that is the popup trigger the row is selected
		// and showPopUpMenu runs twice.
		jTable.addMouseListener( new MouseAdapter() 
		{
			public void mouseClicked( MouseEvent event )
			{
				jTable_mouseClicked( event );
			}
			public void mouseReleased(MouseEvent event)
			{
				jTable_mouseReleased( event );
			}
		});
		jTable.addMouseListener(menuPopupListener);

		jTableScrollPane.getViewport().add(jTable);
		jTable.setShowGrid(false);
		jTable.setRowSelectionAllowed(true);

		JTableHeader tableHeader = jTable.getTableHeader();
		tableHeader.setUpdateTableInRealTime(false);
		// With reordering off, view column indices always equal model indices, which lets the
		// handlers index rows by the column constants.
		tableHeader.setReorderingAllowed(false);  
		((JLabel)jTable.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER); 
		// One listener class serves all three items; it tells them apart by the action commands
		// set further down.
		changeIPAddMenuItem.addActionListener(new PopupActionListener());
		changeWirelessStateMenuItem.addActionListener(new PopupActionListener());
		changeStaticMenuItem.addActionListener(new PopupActionListener());
		wirelessStateButton.setEnabled(false);
		component1  = Box.createHorizontalStrut(8);
		// A missing icon resource only skips the icon.
		URL url = getClass().getResource("/solnevo/appsicon.gif");
		if (url != null) 
		{
			// The cast expects the resource content to be an ImageProducer; any other type throws
			// ClassCastException, which ends jbInit and is printed by the constructor.
			ImageProducer producer = (ImageProducer) url.getContent();
			setIconImage(createImage(producer));
		}
		titledBorder1 = new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),res.getString("Available_Trackers"));
		mainPanel.setLayout(gridBagLayout1);
		buttonPanel.setLayout(gridBagLayout2);
		listPanel.setLayout(gridBagLayout3);
		listPanel.setBorder(titledBorder1);
		trackerLabel.setLabelFor(jTable);
		trackerLabel.setText("* "+res.getString("Tool_Tip_Menu"));
		// Closing the window goes through the same shutdown path as the Close button.
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				this_windowClosing(e);
			}
			public void windowOpened(WindowEvent e)
			{
				findTrackerButton.requestFocus();
			}
		});
		jListScrollPane.setPreferredSize(new Dimension(450, 175));
		findTrackerButton.setMnemonic('F');
		findTrackerButton.setText(res.getString("Find_Trackers"));
		findTrackerButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				findTrackerButton_actionPerformed(e);
			}
		});
		jListScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jListScrollPane.setAutoscrolls(true);
		jListScrollPane.setBorder(BorderFactory.createEtchedBorder());
		listPanel.setEnabled(false);
		statusPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		statusPanel.setLayout(gridBagLayout4);
		statusBar.setText(res.getString("Ready"));
		checkBoxPanel.setLayout(gridBagLayout5);
		checkBox.setText(res.getString("Match_the_IP_Address"));
		checkBox.setMnemonic('M');
		checkBox.setSelected(true);
		// This button and wirelessStateButton are kept hidden, so their actions are reached
		// through the popup menu; enableButtons changes only whether they are enabled.
		ChangeIpAddress.setEnabled(false);
		ChangeIpAddress.setVisible(false);
		ChangeIpAddress.setMnemonic('I');
		ChangeIpAddress.setText(res.getString("Change_IP_Address_Mask")+"...");
		ChangeIpAddress.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ChangeIpAddress_actionPerformed(e);
			}
		});
		Close.setMnemonic('C');
		Close.setText(res.getString("Close"));
		Close.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Close_actionPerformed(e);
			}
		});
		getContentPane().setLayout(gridBagLayout6);
		versionInfoLabel.setText("");
		wirelessStateButton.setVisible(false);
		wirelessStateButton.setText(res.getString("Turn_Wireless_On"));
		wirelessStateButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				wirelessStateButton_New_actionPerformed(e);
			}
		});
		changeIPAddMenuItem.setText(res.getString("Change_IP_Settings")+"...");
		changeWirelessStateMenuItem.setText(res.getString("Turn_Wireless_On"));
		changeStaticMenuItem.setText(res.getString("Static")+"...");
		// These strings must match those tested in PopupActionListener, or the menu item does
		// nothing.
		changeIPAddMenuItem.setActionCommand("Change_IP_Address");
		changeWirelessStateMenuItem.setActionCommand("Change_Wireless_State");
		changeStaticMenuItem.setActionCommand("Change_Ethernet_Config");
		// The main panel stacks the list at grid row 0, the checkbox at row 1, the status bar at
		// row 2 and the buttons at row 3. Only the list takes extra height.
		mainPanel.add(checkBoxPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		mainPanel.add(listPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(statusPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(buttonPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(17, 0, 0, 0), 0, 0));
		checkBoxPanel.add(checkBox, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 12, 0), 0, 0));
		statusPanel.add(statusBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		getContentPane().add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 12, 12, 12), 0, 0));
		buttonPanel.add(versionInfoLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// The strut in grid column 1 has the only horizontal weight, so it absorbs spare width and
		// pushes the buttons in columns 2 to 5 to the right.
		buttonPanel.add(component1, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		buttonPanel.add(Close, new GridBagConstraints(5, 0, 1, 2, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		buttonPanel.add(findTrackerButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
		buttonPanel.add(ChangeIpAddress, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
		buttonPanel.add(wirelessStateButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
		//popup menu items addition
		popupMenu.add(changeIPAddMenuItem);
		popupMenu.addSeparator();
		popupMenu.add(changeWirelessStateMenuItem);
		popupMenu.addSeparator();
		popupMenu.add(changeStaticMenuItem);
		listPanel.add(jTableScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		listPanel.add(trackerLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		columnheader.setText(res.getString("Serial_Number_IP_Address_Mask_WinXP"));
		// Only these two exact OS names switch the header text; any other name keeps the default
		// set just above.
		String osname = System.getProperty("os.name");
		if(osname.equals("Windows 7") || osname.equals("Windows Vista"))
			columnheader.setText(res.getString("Serial_Number_IP_Address_Mask_Win7"));
		jListScrollPane.setColumnHeaderView(columnheader);
		versionInfoLabel.setText(SolneVoVersionInfo.getVersionInfo());
	}// end jbInit();
	//----------------------------------------------------------------------------------------------------------------------
	void findTrackerButton_actionPerformed(ActionEvent e)
	{		
		// Disabling the controls first stops a second search or a close while a search is under
		// way; FindCmdComplete enables them again.
		enableButtons(false);
		dpVectorList.clear();
		// The checkbox value is handed to the thread before the command is sent, so this search
		// uses it.
		commandThread.setCheckBoxSelection(checkBox.isSelected());
		pleaseWaitDialog = new PleaseWait(frame,res.getString("Please_Wait_Title"),res.getString("Please_Wait_Text"),null,true,true);
		// The call returns at once with null; the reply arrives later through findCmdComplete.
		doThreadTransaction( new Object[]{ new Integer(SolneVoThread.FIND_TRACKERS)},findCmdComplete);
	}
	//-----------------------------------------------------------------------------------------------------------------------
	private void enableButtons(boolean state)
	{
		if(state)
		{
			// The count is taken from trksFoundList, so it includes only reply lines that were
			// parsed into records.
			int trks = trksFoundList.size();
			statusBar.setText(" "+trks+res.getString("Trackers_found"));
		}
		else
			statusBar.setText(res.getString("Finding_Trackers"));
		findTrackerButton.setEnabled(state);
		ChangeIpAddress.setEnabled(state);
		checkBox.setEnabled(state);
		Close.setEnabled(state);
		wirelessStateButton.setEnabled(state);
	}
	//--------------------------------------------------------------------------------------------------------------------------
	public static void main(String[] args)
	{
		try 
		{
			// This system property turns off the DirectDraw pipeline of Java2D, which only matters
			// on Windows.
			System.setProperty("sun.java2d.noddraw", "true");
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			// The new, never-shown JFrame serves as the owner for every dialog this window opens.
			new SolneVo(new JFrame(),res.getString("SolneVo"),false);
		} 
		catch (Exception exception) 
		{
			exception.printStackTrace();
		}
	}
	//----------------------------------------------------------------------------------------------------------------------
	void this_windowClosing(WindowEvent e) 
	{
		Object[] respData = null;
		// The shutdown command is sent without a listener, so this call waits for its reply. A
		// null first element means no error, and only then is the window disposed; the process
		// exits in either case.
		respData = doThreadTransaction( new Object[]{new Integer(SolneVoThread.SHUTDOWN)});
		if(respData[0] == null) //no error
		{
			this.dispose();		
		}
		System.exit(0);
	}
	//------------------------------------------------------------------------------------------------------------------------
	public Object[] doThreadTransaction(Object[] cmdData)
	{
		// With no listener, the other overload sends the command and returns the thread's reply to
		// the caller.
		return doThreadTransaction( cmdData, null);
	}
	//------------------------------------------------------------------------------------------------------------------------
	public Object[] doThreadTransaction(Object[] cmdData, ThreadListener commandComplete)
	{
		// With a listener, the command is sent and null is returned, and the listener fetches the
		// reply itself. Without one, the reply is read straight after sending.
		Object[] respData = null;
		if (commandComplete != null) 
		{
			try 
			{
				commandThread.addThreadListener(commandComplete);
			} catch (TooManyListenersException ex) 
			{
				// If registering the listener fails, the error is only printed and the command is
				// still sent.
				ex.printStackTrace();
			}
			commandThread.sendCommand(cmdData);
		} else 
		{
			commandThread.sendCommand(cmdData);
			respData = commandThread.receiveResponse();
		}
		return respData ;
	}
	//-----------------------------------------------------------------------------------------------------------------------
	void ChangeIpAddress_actionPerformed(ActionEvent e)
	{
		changeIPAddress_New();
	}
	//------------------------------------------------------------------------------------------------------------------------
	void Close_actionPerformed(ActionEvent e)
	{
		this_windowClosing(null);
	}
	//------------------------------------------------------------------------------------------------------------------------
	private long StringToLong(String ip) 
	{        
		int[] dArr = new int[4];
		//fill the array from left to right.
		StringTokenizer st = new StringTokenizer(ip,".");
		int i=0;
		// More than four parts throws ArrayIndexOutOfBoundsException, and a non-numeric part
		// throws NumberFormatException. Missing trailing parts stay 0, so "1.2" gives 16908288.
		while(st.hasMoreTokens())
		{
			dArr[i++] =Integer.parseInt(st.nextToken());
		}
		long j=0;

		for (i = 0; i < 4; i++)
		{
			// Math.pow makes this double arithmetic, and the compound assignment narrows the sum
			// back to long; the result is exact for parts within 0..255.
			j += dArr[3-i] * Math.pow(256, i);
		}
		return j;
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	/* Toggles the wireless state of the selected tracker */
	public void wirelessStateButton_New_actionPerformed(ActionEvent e)
	{
		// Uses the selected view row; getSelectedRow returns -1 when nothing is selected.
		int columnCount = jTable.getColumnCount() ;
		int row = jTable.getSelectedRow(); 
		Object[] rowData = getSelectedRowValues(columnCount,row);
		String serialNumber = (String)rowData[SERIAL_NO];
		String wifiSt = (String)rowData[WIFI_STATE];
		boolean wiFiOn = false;
		int newWifiState = 0 ;
		// Null, empty or any text other than wifiOnStr counts as off, so the toggle then turns
		// wireless on.
		if(wifiSt == null || wifiSt.equals(""))
		{
			wiFiOn = false;
		}
		else if(wifiSt.equals(wifiOnStr))
			wiFiOn = true;
		Object[] cmd = new Object[1] ;
		String setState = wifiOnStr;
		// Worked case: a row showing "Wifi On" with serial 1234 sends "Tracker VMCU 1234 eth0" and
		// expects WIFI_OFF; any other state sends wlan0 and expects WIFI_ON.
		if(wiFiOn)
		{
			cmd[0] = "Tracker VMCU "+serialNumber+" eth0";
			setState = wifiOffStr;
			newWifiState = VantageIonInfo.WIFI_OFF;
		}
		else
		{
			cmd[0] = "Tracker VMCU "+serialNumber+" wlan0";
			setState = wifiOnStr;
			newWifiState = VantageIonInfo.WIFI_ON;
		}
		// The shared listener is filled in before sending, because its run method reads these
		// fields once the reply arrives.
		changeCmdComplete_New.setChangeType(SolneVoThread.CHANGE_WIRELESS_STATE);
		changeCmdComplete_New.setSelectedRow(row);
		// The row array carries the new state text, and updateTable writes it into the table only
		// if the change succeeds.
		changeCmdComplete_New.setRowData(new Object[]{rowData[TRACKER_ID],serialNumber,rowData[IP_ADDRESS],rowData[IP_MASK],setState});
		changeCmdComplete_New.setWifiState(newWifiState);
		doThreadTransaction( new Object[]{ new Integer(SolneVoThread.CHANGE_WIRELESS_STATE),cmd},changeCmdComplete_New);
		pleaseWaitDialog = new PleaseWait(frame,res.getString("Please_Wait_Title"),res.getString("Please_Wait_Change"),null,true,true);
	}
	//------------------------------------------------------------------------------------------------------------------------------------
	private void changeEthernetConfigState()
	{
		int columnCount = jTable.getColumnCount() ;
		int row = jTable.getSelectedRow(); 
		Object[] rowData = getSelectedRowValues(columnCount,row);
		String serialNumber = (String)rowData[SERIAL_NO];
		String ipAddress = (String)rowData[IP_ADDRESS];
		String ipMask = (String)rowData[IP_MASK];
		String wifiSt = (String)rowData[WIFI_STATE];
		int currentEthernetConfig = -1;
		int newEthernetConfig = -1;
		// The hidden TrackerID cell is parsed to find the stored record; a non-numeric value
		// throws NumberFormatException here.
		int id = Integer.parseInt((String)rowData[TRACKER_ID]);
		Object ro = trksFoundList.get(new Integer(id));
		if(ro instanceof CypherInfo)
			currentEthernetConfig = ((CypherInfo)ro).getStaticDynamicInfo() ;
		Object[] cmd = new Object[2];
		cmd[0] = serialNumber;
		// A STATIC record is switched to DHCP directly, while a DYNAMCIC one first asks for a
		// static address and mask. For a record that is not a CypherInfo neither branch runs, so
		// cmd[1] stays null and the new config stays -1.
		if(currentEthernetConfig == CypherInfo.STATIC)
		{
			cmd[1] = "TrackerV2 network command "+serialNumber+" set eth1 dhcp"+"\n";
			newEthernetConfig = CypherInfo.DYNAMCIC;
		}
		else if(currentEthernetConfig == CypherInfo.DYNAMCIC)
		{
			ChangeIPSettingsDlg dlg = new ChangeIPSettingsDlg(this,res.getString("Change_IP_Settings"),true,"","",false,0,false,"");
			// Cancelling returns before anything is sent or changed.
			if(dlg.cancelled)
			{
				return;
			}
			String ipa = dlg.getNewIpAddress();
			String mask = dlg.getNewIpMask();
			ipAddress = removeLeadingZeros(ipa);
			ipMask = removeLeadingZeros(mask);
			cmd[1] = "TrackerV2 network command "+serialNumber+" set eth1 static "+ipAddress+separator+ipMask+separator+"\n";
			newEthernetConfig = CypherInfo.STATIC;
		}
		changeCmdComplete_New.setChangeType(SolneVoThread.CHANGE_ETHERNET_CONFIG);
		changeCmdComplete_New.setSelectedRow(row);
		changeCmdComplete_New.setStaticDynamicInfo(newEthernetConfig);
		changeCmdComplete_New.setRowData(new Object[]{rowData[TRACKER_ID],serialNumber,ipAddress,ipMask,wifiSt});
		doThreadTransaction( new Object[]{ new Integer(SolneVoThread.CHANGE_ETHERNET_CONFIG),cmd},changeCmdComplete_New);
		pleaseWaitDialog = new PleaseWait(frame,res.getString("Please_Wait_Title"),res.getString("Please_Wait_Change"),null,true,true);
	}

	//--------------------------------------------------------------------------------------------------------------------------------------
	public void jTable_mouseMoved( MouseEvent e ) 
	{
		JTable jt = (JTable)e.getSource();
		// Only hover state is stored here; the repaint redraws the table with it.
		itsRow = jt.rowAtPoint( e.getPoint() );
		itsColumn = jt.columnAtPoint( e.getPoint() );
		jt.repaint();
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	public void jTable_mouseExited( MouseEvent e ) 
	{
		JTable jt = (JTable)e.getSource();
		itsRow = -1;
		jt.repaint();
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	public void jTable_mouseReleased(MouseEvent e)
	{
		// rowAtPoint returns -1 below the last row, and such a release clears the selection
		// instead.
		int row = jTable.rowAtPoint(e.getPoint());
		if(row >= 0 && row < jTable.getRowCount())
		{
			selectedRow = row;
			jTable.setRowSelectionInterval(row, row);
		}
		else
		{
			jTable.clearSelection();
		}
		// Depending on the platform, the popup trigger comes with the press or the release, and
		// MenuPopupListener forwards both. This handler therefore checks the trigger flag each
		// time.
		if (e.isPopupTrigger() && e.getComponent() instanceof JTable ) 
		{
			showPopUpMenu(e,row);
		}
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	private void showPopUpMenu(MouseEvent e,int row)
	{
		int columnCount = jTable.getColumnCount() ;
		Object[] rowData = getSelectedRowValues(columnCount,row);
		// Both state items start disabled, and each branch enables only the ones that apply.
		// changeIPAddMenuItem is never reset, so when a branch does not set it, it keeps its state
		// from the previous popup.
		changeWirelessStateMenuItem.setEnabled(false);
		changeStaticMenuItem.setEnabled(false);
		boolean popup = true;
		// Rows whose state column is empty get the popup with both the wireless and Ethernet items
		// disabled and Change IP Settings enabled.
		String state = (String)rowData[WIFI_STATE];
		// The state text decides which record type the row holds: the two Wifi On/Off strings mean
		// Vantage, and the Wired and Wifi strings mean Cypher.
		if(state != null && !state.equals(""))
		{
			int id = Integer.parseInt((String)rowData[TRACKER_ID]);
			Object ro = trksFoundList.get(new Integer(id));
			if(state.equals(wifiOnStr) || state.equals(wifiOffStr) )
			{
				changeWirelessStateMenuItem.setEnabled(true);
				changeStaticMenuItem.setEnabled(false);
				if(ro instanceof VantageIonInfo)
				{
					int mode = ((VantageIonInfo)ro).getWifiMode();
					// Change IP settings is blocked while Vantage wireless is on, and the toggle
					// item is labelled with the action it will take.
					if(mode == VantageIonInfo.WIFI_ON)
					{
						changeIPAddMenuItem.setEnabled(false);//disable change ip settings where there is wifi
						changeWirelessStateMenuItem.setText(res.getString("Turn_Wireless_Off"));
					}
					else if(mode == VantageIonInfo.WIFI_OFF)
					{
						changeIPAddMenuItem.setEnabled(true);
						changeWirelessStateMenuItem.setText(res.getString("Turn_Wireless_On"));
					}
				}
			}
			else if(state.equals(cypherWiredStr))
			{
				changeWirelessStateMenuItem.setEnabled(false);
				changeStaticMenuItem.setEnabled(true);
				if(ro instanceof CypherInfo)
				{
					CypherInfo ci = (CypherInfo)ro;
					if(ci.getEthernetInfo() == CypherInfo.WIRED)
					{
						// A static wired Cypher row allows address changes and offers DHCP. A DHCP
						// row blocks address changes and offers Static..., which opens the address
						// dialog.
						if(ci.getStaticDynamicInfo() == CypherInfo.STATIC)
						{
							changeIPAddMenuItem.setEnabled(true);
							changeStaticMenuItem.setText(res.getString("DHCP"));
						}
						else
						{
							changeIPAddMenuItem.setEnabled(false);
							changeStaticMenuItem.setText(res.getString("Static")+"...");
						}
					}
				}
			}
			else if(state.equals(cypherWifiStr))
			{
				// A wireless Cypher row shows no menu at all.
				popup = false;
				return;
			}
		}
		else changeIPAddMenuItem.setEnabled(true);
		if(popup)
			popupMenu.show(e.getComponent(),e.getX(), e.getY());//view the popup menu
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	public void jTable_mouseClicked(MouseEvent e)
	{
		// A click inside the rows selects and repaints that row, and a click elsewhere clears the
		// selection.
		int row = jTable.rowAtPoint(e.getPoint());
		if(row >= 0 && row < jTable.getRowCount())
		{
			selectedRow = row;
			jTable.setRowSelectionInterval(row, row);
			jTable.repaint();
		}
		else
		{
			jTable.clearSelection();
		}
		// With nothing selected, neither a single nor a double click does anything more.
		if(jTable.getSelectedRow() < 0)
			return;
		if (e.isPopupTrigger() && e.getComponent() instanceof JTable ) 
		{
		}
		// A double click opens the same menu as a right click, at the click position.
		if(e.getClickCount() == 2)
		{
			if (e.getComponent() instanceof JTable ) 
			{
				showPopUpMenu(e, row);
			}
		}
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	private Object[] getSelectedRowValues(int columnCount,int row)
	{
		// Reads cells by view row and view column, so the values match what the user sees after
		// sorting. The row must be a valid view index.
		Object[] rowData = new Object[columnCount];
		for(int i = 0 ; i < columnCount ; i++)
		{
			rowData[i] = jTable.getValueAt(row,i);
		}
		return rowData;
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	private void changeIPAddress_New() 
	{
		int columnCount = jTable.getColumnCount() ;
		int row = jTable.getSelectedRow(); 
		Object[] rowData = getSelectedRowValues(columnCount,row);
		System.out.println("sel: "+row);
		String serialNumber = (String)rowData[SERIAL_NO];
		String ipAddress = (String)rowData[IP_ADDRESS];
		String ipMask = (String)rowData[IP_MASK];
		String wifiSt = (String)rowData[WIFI_STATE];
		int wifiState = -1;
		// The dialog gets -1 when the row has no wireless state, 0 for Wifi Off, and 1 for any
		// other state text.
		if(wifiSt != null && !wifiSt.equals(""))
			wifiState = (wifiSt.equals(wifiOffStr))?0:1;
		ChangeIPSettingsDlg dlg = new ChangeIPSettingsDlg(this,res.getString("Change_IP_Settings"),true,ipAddress,ipMask,false,wifiState,false,"");
		if(dlg.cancelled)
		{
			return;
		}
		String ipa = dlg.getNewIpAddress();
		String mask = dlg.getNewIpMask();
		boolean ipAddCh = false;
		boolean ipMaCh = false;
		ipAddCh = checkIfChanged(ipAddress,ipa);
		ipMaCh = checkIfChanged(ipMask,mask);
		// When neither value changed, nothing is sent and no wait dialog appears.
		if(ipMaCh || ipAddCh)
		{
			Object[] cmd = new Object[3] ;
			cmd[1] = serialNumber;
			// Both forms are computed for every record, but only the Vantage command uses the
			// numeric values.
			long ipAddLong = StringToLong(ipa);
			long ipMaskLong = StringToLong(mask);
			// cmd[0] holds the same prefix that fillTrackerList_New matches for this record type.
			// For any other record, cmd[0] and cmd[2] stay null.
			int id = Integer.parseInt((String)rowData[TRACKER_ID]);
			Object ro = trksFoundList.get(new Integer(id));
			if(ro instanceof VantageIonInfo)
			{
				cmd[0] = "Tracker IP Resp";
				cmd[2] = "Tracker IP Address Set"+separator+serialNumber+separator+ipAddLong+separator+ipMaskLong;
			}
			else if (ro instanceof CypherInfo)
			{
				cmd[0] = "TrackerV2 network response";
				// Only the Cypher path strips leading zeros, so Vantage rows keep the text exactly
				// as typed when updateTable runs.
				ipa = removeLeadingZeros(ipa);
				mask = removeLeadingZeros(mask);
				cmd[2] = "TrackerV2 network command "+serialNumber+" set eth1 static "+ipa+separator+mask+"\n";
			}
			changeCmdComplete_New.setChangeType(SolneVoThread.CHANGE_IP_ADDRESS_MASK);
			System.out.println("id: "+rowData[TRACKER_ID]);
			changeCmdComplete_New.setSelectedRow(row);
			changeCmdComplete_New.setRowData(new Object[]{rowData[TRACKER_ID],serialNumber,ipa,mask,wifiSt});
			doThreadTransaction( new Object[]{ new Integer(SolneVoThread.CHANGE_IP_ADDRESS_MASK),cmd},changeCmdComplete_New);
			pleaseWaitDialog = new PleaseWait(frame,res.getString("Please_Wait_Title"),res.getString("Please_Wait_Change"),null,true,true);
		}
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	private void fillTrackerList_New()
	{
		// An empty reply list leaves the previous table and records untouched.
		if( dpVectorList.size()  <= 0 )
			return;
		DefaultTableModel model = (DefaultTableModel) jTable.getModel();
		// Rows are removed from the end so that the indices still to visit do not shift.
		for(int i = model.getRowCount() - 1; i >= 0; --i) 
		{
			model.removeRow(i);
		}
		// Clearing both collections here keeps bold rows and stale records from carrying over into
		// the new search.
		changedRows.clear();//remove all the changed rows in previous search;
		trksFoundList.clear();
		for(int i=0 ; i < dpVectorList.size() ; i++)
		{						
			String nextLine = (String)dpVectorList.elementAt(i);
			if( nextLine != null ) 
			{
				if(nextLine.startsWith("Tracker IP Resp"))
				{
					// The payload starts one character after the prefix, which skips the single
					// separator.
					int start = "Tracker IP Resp".length() + 1;
					String payload = nextLine.substring(start,nextLine.length());
					int fieldWidth = 16;
					// The first three fields are fixed at 16 characters each, so the payload must
					// hold at least 48 characters, or substring throws.
					String ipAddress =payload.substring(fieldWidth*0,fieldWidth*1).trim();	//ip address
					String ipMask =payload.substring(fieldWidth*1,fieldWidth*2).trim();// mask
					String serialField =payload.substring(fieldWidth*2,fieldWidth*3).trim();//serialno
					int wifiState = 0;
					String netSt = "";
					String ip ="";
					String mac ="";
					if(payload.length() > (fieldWidth*3)) // IPAddress, Mask and SerialNumber has fixed length 16
					{
						// A fourth field exists only on longer payloads. WIFI_ON or WIFI_OFF there
						// means the next 16-character field holds the wireless address, which
						// replaces the wired one only when wireless is on.
						netSt = payload.substring(fieldWidth*3,fieldWidth*4).trim().trim();
						if(netSt.equals("WIFI_ON") || netSt.equals("WIFI_OFF") )
						{
							wifiState = netSt.equals("WIFI_ON")?VantageIonInfo.WIFI_ON:VantageIonInfo.WIFI_OFF;
							ip = payload.substring(fieldWidth*4,fieldWidth*5).trim();
							if(netSt.equals("WIFI_ON"))
								ipAddress = ip;
							mac = payload.substring(fieldWidth*5,fieldWidth*6).trim();
							if(payload.length() > (fieldWidth*6))
								mac = payload.substring(fieldWidth*6,fieldWidth*7).trim();
						}
					}
					String serialNum = String.valueOf(StringToLong(serialField));
					// The key is the reply position plus one, so unmatched lines leave gaps in the
					// keys rather than shifting later ones.
					trksFoundList.put(new Integer(i+1), new VantageIonInfo(serialNum,ipAddress,ipMask,wifiState));
				}
				else if(nextLine.startsWith("TrackerV2 network response"))
				{
					boolean wifiAccessPoint = false;
					boolean dhcpServer = false;
					String adcSsid = "" ;
					int ethernetConfig = CypherInfo.STATIC;
					int wifiState = CypherInfo.WIRED;
					String msg = nextLine.trim();
					int start = msg.indexOf("TrackerV2 network response");
					msg = msg.substring(("TrackerV2 network response").length()+1,msg.length());
					// The fields are split on single spaces. Position 0 is the serial, 1 the
					// interface, 2 the DHCP flag, 4 and 5 the address and mask, 8 the access-point
					// flag, 9 the DHCP-server flag, and the optional 10 the SSID.
					String[] st = msg.split(" ");
					String tip = "<html>Static";
					if(st[2].equalsIgnoreCase("True"))
					{
						ethernetConfig = CypherInfo.DYNAMCIC;
						tip = "DHCP";
					}
						
					// Only wlan0 marks a wireless record, and only wireless records read positions
					// 8 to 10; any other interface stays WIRED.
					if(st[1].equalsIgnoreCase("wlan0")) //wifi
					{
						wifiState = CypherInfo.WIFI;
						if(st[8].equalsIgnoreCase("True"))
						{
							wifiAccessPoint = true;
							tip = tip+"<br>Wifi Access Point";
						}
						if(st[9].equalsIgnoreCase("True"))
						{
							dhcpServer = true;
							tip = tip+"<br>DHCP Server";
						}	
						if(st.length > 10)
						{
							// An SSID of "None" counts as no SSID and leaves the empty default.
							if(!st[10].equalsIgnoreCase("None"))
							{
								adcSsid = st[10];
								tip = tip+"<br>ADHC SSID: "+st[10];
							}
						}
					}
					tip = tip+"</html>";
					trksFoundList.put(new Integer(i+1), new CypherInfo(st[0],st[4],st[5],wifiState,ethernetConfig,dhcpServer,adcSsid,wifiAccessPoint));
				}
			}
		}
		// Rows are rebuilt by looking up keys 1..reply count in order, skipping missing keys, so
		// the TrackerID values match the keys assigned above.
		for(int i = 0; i< dpVectorList.size() ; i++)
		{
			Object ro = trksFoundList.get(new Integer(i+1)) ;
			String[] o = null;
			String trkId = String.valueOf(i+1);
			if(ro instanceof VantageIonInfo)
			{
				VantageIonInfo vi = (VantageIonInfo)ro;
				// NO_WIFI gives empty state text, and showPopUpMenu treats such a row as one where
				// only Change IP settings applies.
				String ws = "";
				if(vi.getWifiMode() == VantageIonInfo.WIFI_ON)
				{
					ws = wifiOnStr;
				}
				else if(vi.getWifiMode() == VantageIonInfo.WIFI_OFF)
				{
					ws = wifiOffStr;
				}
				o = new String[]{trkId,vi.getSrNum(),vi.getIpAdd(),vi.getIpMask(),ws};
			}
			else if(ro instanceof CypherInfo)
			{
				// A CypherInfo entry is cast here; missing keys add no row.
				CypherInfo ci = (CypherInfo)ro;
				String ws = cypherWiredStr;
				if(ci.getEthernetInfo() == CypherInfo.WIFI)
					ws = cypherWifiStr;
				o = new String[]{trkId,ci.getSrNum(),ci.getIpAdd(),ci.getIpMask(),ws};
			}
			if(o != null)
			{
				model.addRow(o);
			}
		}
	}
	//-------------------------------------------------------------------------
	void updateTable(Object[] rowData, int row)
	{
		// Changed rows are remembered by TrackerID rather than by position, so the bold marking
		// follows the tracker after re-sorting.
		changedRows.add(rowData[TRACKER_ID]); // rows in this list are drawn in bold italic by the renderer
		// The row is a view index and the columns are view indices; with reordering off, the
		// columns map directly to the model.
		jTable.setValueAt(rowData[SERIAL_NO],row,SERIAL_NO);
		jTable.setValueAt(rowData[IP_ADDRESS],row,IP_ADDRESS);
		jTable.setValueAt(rowData[IP_MASK],row,IP_MASK);
		jTable.setValueAt(rowData[WIFI_STATE],row,WIFI_STATE);
	}
	//------------------------------------------------------------------------------------------------------------------
	private boolean checkIfChanged(String str1, String str2)
	{
		// Only the first string's parts are counted, so a second string with fewer parts throws
		// ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
		String[] st1 = str1.split("\\.");
		String[] st2 = str2.split("\\.");
		int length = st1.length;
		for(int i = 0 ; i < length ; i++)
		{
			if(Integer.parseInt(st1[i]) != Integer.parseInt(st2[i]))
				return true;
		}
		return false;
	}
	//------------------------------------------------------------------------------------------------------------------
	private String removeLeadingZeros(String inputString)
	{
		String[] st1 = inputString.split("\\.");
		int length = st1.length;
		int[] intArr = new int[length];
		for(int i = 0 ; i < length ; i++)
		{
			intArr[i] = Integer.parseInt(st1[i]);
		}
		return new StringBuffer().append(intArr[0]).append(".").append(intArr[1]).append(".").append(intArr[2]).append(".").append(intArr[3]).toString();
	}
	//------------------------------------------------------------------------------------------------------------------
	class CypherInfo
	{
		/**
		 * Holds one TrackerV2 reply: its serial, address, mask, whether it is wired or wireless,
		 * whether it is static or dynamic, and the wireless extras.
		 */
		private String srNum;
		private String ipAdd ;
		private String ipMask ;
		/**
		 * WIRED and WIFI are the values of ethernetInfo, and STATIC and DYNAMCIC those of
		 * wiredStaticDynamic; 0 in either field means not set.
		 */
		public static final int WIRED = 1;
		public static final int WIFI = 2;
		private int ethernetInfo = 0;
		private int wiredStaticDynamic = 0;
		public static final int STATIC = 1;
		public static final int DYNAMCIC = 2;
		private boolean dhcpServer = false;
		private String adhcSSID = "";
		private boolean wifiAccessPoint = false;

		/**
		 * The arguments come in the order fillTrackerList_New parses them: serial, address, mask,
		 * interface kind, static/dynamic, DHCP server, SSID, access point.
		 */
		public CypherInfo(String sNum, String ip, String mask,int ethernet,int wiredStaticDynamic,boolean dhcpServer,String adcSSID,boolean wifiAp)
		{
			srNum = sNum;
			ipAdd = ip;
			ipMask = mask;
			ethernetInfo = ethernet;
			this.wiredStaticDynamic = wiredStaticDynamic;
			this.dhcpServer = dhcpServer;
			this.adhcSSID = adcSSID;
			this.wifiAccessPoint = wifiAp;
		}
		public void setSrNum(String snum)
		{
			srNum = snum;
		}
		public void setIpAdd(String ip)
		{
			ipAdd = ip;
		}
		public void setIpMask(String mask)
		{
			ipMask = mask;
		}
		public void setEthernetInfo(int ethernet)
		{
			ethernetInfo = ethernet;
		}
		public void setStaticDynamicInfo(int wiredInfo)
		{
			wiredStaticDynamic = wiredInfo;
		}
		public void setDHCPServer(boolean dhcp)
		{
			dhcpServer= dhcp;
		}
		public void setWifiAccessPoint(boolean wifiAP)
		{
			wifiAccessPoint= wifiAP;
		}

		public void setADHCSSID(String ssid)
		{
			adhcSSID= ssid;
		}

		public String getSrNum()
		{
			return srNum;
		}		
		public String getIpAdd()
		{
			return ipAdd;
		}
		public String getIpMask()
		{
			return ipMask;
		}
		public int getEthernetInfo()
		{
			return ethernetInfo ;
		}
		public int getStaticDynamicInfo()
		{
			return wiredStaticDynamic;
		}
		public boolean getDHCPServer()
		{
			return dhcpServer;
		}
		public boolean getWifiAccessPoint()
		{
			return wifiAccessPoint;
		}
		public String getADHCSSID()
		{
			return adhcSSID;
		}
	}
	//------------------------------------------------------------------------------------------------------------------
	class VantageIonInfo
	{
		/**
		 * Holds one Tracker IP Resp reply. wifiMode takes one of these three values, and each maps
		 * to the empty string, wifiOnStr or wifiOffStr in the table.
		 */
		public static final int NO_WIFI = 0;
		public static final int WIFI_ON = 1;
		public static final int WIFI_OFF = 2;
		private String srNum;
		private String ipAdd ;
		private String ipMask ;
		private int wifiMode = 0;
		public VantageIonInfo(String sNum, String ip, String mask,int wifi)
		{
			srNum = sNum;
			ipAdd = ip;
			ipMask = mask;
			wifiMode = wifi;

		}
		public void setSrNum(String snum)
		{
			srNum = snum;
		}
		public void setIpAdd(String ip)
		{
			ipAdd = ip;
		}
		public void setIpMask(String mask)
		{
			ipMask = mask;
		}
		public void setWifiMode(int mode)
		{
			wifiMode= mode;
		}
		public String getSrNum()
		{
			return srNum;
		}		
		public String getIpAdd()
		{
			return ipAdd;
		}
		public String getIpMask()
		{
			return ipMask;
		}
		public int getWifiMode()
		{
			return wifiMode ;
		}
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	private class ChangeCmdComplete_New implements ThreadListener, Runnable 
	{
		/**
		 * One instance is shared by all three change actions. Each handler sets the change type,
		 * row, row data and expected state before sending, and run reads them when the reply
		 * arrives.
		 */
		Object[] respData = null;
		Object[] rowData = null;
		int cmdType = -1;
		int wifiState = 0;
		private int rowID = -1;
		private int selRow = -1;
		private int staticDynamicInfo = -1;
		public void commandComplete() 
		{
			// Detaches itself so that the thread can accept the next listener, takes the reply,
			// and queues run on the Swing event thread, where table and dialog updates belong.
			commandThread.removeThreadListener(changeCmdComplete_New);
			respData = commandThread.receiveResponse();
			SwingUtilities.invokeLater(this);
		}
		public void setChangeType(int type)
		{
			cmdType = type;
		}
		public void setRowData(Object[] data)
		{
			rowData = data;
		}
		public void setWifiState(int state)
		{
			wifiState = state;
		}
		public void setSelectedRow(int row)
		{
			selRow = row;
		}
		public void setStaticDynamicInfo(int info)
		{
			staticDynamicInfo = info;
		}
		public void run() 
		{
			// The wait dialog is closed first on both the error and success paths.
			pleaseWaitDialog.dispose();
			pleaseWaitDialog = null;
			// A non-null first element is treated as a transport error. In that case no record or
			// table is touched.
			if (respData[0] != null) 
			{
				JOptionPane.showMessageDialog(frame, res.getString("Communications_Failure"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
			} 
			else 
			{
				// The second element holds a success flag and the tracker's reply text.
				Object[] result = (Object[])respData[1];
				boolean success = ((Boolean)result[0]).booleanValue();
				String response = (String)result[1];
				if(!success)
				{
					String message = res.getString("Change_Fail");
					// Only Ethernet config changes look for the gateway text in the device reply.
					if(cmdType == SolneVoThread.CHANGE_ETHERNET_CONFIG)
					{
						String invalidGateway = "Invalid gateway";
						if(response.contains(invalidGateway))
							message = invalidGateway+"\n"+message;
					}
					JOptionPane.showMessageDialog(frame, message, res.getString("Error"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				String message = res.getString("Reboot_Tracker_New");
				// The record is found through the TrackerID saved in rowData when the change
				// started, not through the current selection.
				int trackerId = Integer.parseInt((String)rowData[TRACKER_ID]);
				Object ro = trksFoundList.get(new Integer(trackerId));
				if(cmdType == SolneVoThread.CHANGE_IP_ADDRESS_MASK)
				{
					// The address and mask are stored in the record so that later dialogs and
					// popups use the new values.
					if(ro instanceof CypherInfo)
					{
						((CypherInfo)ro).setIpAdd((String)rowData[IP_ADDRESS]);
						((CypherInfo)ro).setIpMask((String)rowData[IP_MASK]);
					}
					else if(ro instanceof VantageIonInfo)
					{
						((VantageIonInfo)ro).setIpAdd((String)rowData[IP_ADDRESS]);
						((VantageIonInfo)ro).setIpMask((String)rowData[IP_MASK]);
					}
				}
				else if(cmdType == SolneVoThread.CHANGE_WIRELESS_STATE)
				{
					String wirelessInfo = response.substring(response.indexOf('@') + 1).trim();
					message = res.getString("Reboot_Tracker_Wireless_Off");
					if(wifiState == VantageIonInfo.WIFI_ON)
						message = new MessageFormat(res.getString("Reboot_Tracker_Wireless_On")).format(new Object[]{wirelessInfo});
					if(ro instanceof VantageIonInfo)
						((VantageIonInfo)ro).setWifiMode(wifiState);
				}
				else if(cmdType == SolneVoThread.CHANGE_ETHERNET_CONFIG && ro instanceof CypherInfo)
				{
					((CypherInfo)ro).setStaticDynamicInfo(staticDynamicInfo);
				}
				// selRow is the view row selected when the change started, so a re-sort during the
				// wait would write into a different row.
				updateTable(rowData, selRow);
				JOptionPane.showMessageDialog(frame, message, res.getString("Information"), JOptionPane.INFORMATION_MESSAGE);
			}
		}// end run()
	}
	//------------------------------------------------------------------------------------------------------------------
	private class FindCmdComplete implements ThreadListener, Runnable 
	{
		/**
		 * Handles the find reply in the same two steps as ChangeCmdComplete_New: commandComplete
		 * takes the reply, and run applies it on the event thread.
		 */
		Object[] respData = null;
		public void commandComplete() 
		{
			commandThread.removeThreadListener(findCmdComplete);
			respData = commandThread.receiveResponse();
			SwingUtilities.invokeLater(this);
		}
		public void run() 
		{
			pleaseWaitDialog.dispose();
			pleaseWaitDialog = null;
			String message = null;
			if (respData[0] != null) 
			{
				message = res.getString("Communications_Failure");
				JOptionPane.showMessageDialog(frame, message, res.getString("Error"), JOptionPane.ERROR_MESSAGE);
			} 
			else 
			{
				// The reply's Vector becomes the new reply list, and the table is rebuilt from it.
				dpVectorList = (Vector)respData[1];
				fillTrackerList_New();
			}
			// Controls come back after both success and failure, and the status bar then shows the
			// record count.
			enableButtons(true);
		}// end run()
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	class PopupActionListener implements ActionListener
	{
		/**
		 * The three handlers take a null event, which none of them reads.
		 */
		public void actionPerformed(ActionEvent actionevent)
		{
			String actionCommand = actionevent.getActionCommand();
			if(actionCommand.equals("Change_IP_Address"))
			{
				ChangeIpAddress_actionPerformed(null);
			}
			else if(actionCommand.equals("Change_Wireless_State"))
			{
				wirelessStateButton_New_actionPerformed(null);
			}
			else if(actionCommand.equals("Change_Ethernet_Config"))
			{
				changeEthernetConfigState();
			}
		}
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	static class MenuPopupListener extends MouseAdapter
	{
		/**
		 * Holds the window so that right-button presses and releases can be routed to its release
		 * handler.
		 */
		private final SolneVo ipUtilityObj;

		MenuPopupListener(SolneVo obj)
		{
			ipUtilityObj = obj;
		}

		public void mousePressed(MouseEvent mouseevent)
		{
			maybeShowPopup(mouseevent);
		}

		public void mouseReleased(MouseEvent mouseevent)
		{
			maybeShowPopup(mouseevent);
		}

		public void mouseClicked(MouseEvent mouseevent)
		{
		}

		private void maybeShowPopup(MouseEvent mouseevent)
		{
			// Only the right button goes on; left clicks are handled by the table's own listeners.
			if(!SwingUtilities.isRightMouseButton(mouseevent))
				return;
			ipUtilityObj.jTable_mouseReleased(mouseevent);//selects the row and, on the popup trigger, shows its menu
		}
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	static class ColoredTableCellRenderer extends DefaultTableCellRenderer
	{
		/**
		 * A single renderer instance draws every cell, so each call must reset the colours and
		 * font it set for the previous cell.
		 */
		private final SolneVo ipUtilityObj;

		ColoredTableCellRenderer(SolneVo ipUtility)
		{
			ipUtilityObj = ipUtility;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int currRow, int col)
		{
			setForeground(table.getForeground());
			// Odd view rows get a light grey band, and even rows use the table background.
			if((currRow % 2) == 1)
				setBackground(new Color(235, 235, 235));
			else
				setBackground(table.getBackground());
			// The row stored in selectedRow overrides the band with white on blue.
			if(currRow == ipUtilityObj.selectedRow)
			{
				setBackground(Color.blue);
				setForeground(Color.white);
			}
			Font font = table.getFont();
			setFont(font);
			int changedRowsCount = 0 ;
			changedRowsCount = ipUtilityObj.changedRows.size();
			// Reads the hidden TrackerID of this view row and compares it with each changed-row
			// entry to choose bold italic.
			String trId =  ipUtilityObj.jTable.getValueAt(currRow,TRACKER_ID).toString();
			for(int i = 0 ; i < changedRowsCount ; i++)
			{
				if(trId.equals((String)ipUtilityObj.changedRows.get(i)))
				{
					setFont(new Font(font.getName(), Font.BOLD | Font.ITALIC, font.getSize()));
				}
			}
			setOpaque(true);
			// Every cell value is a String, because fillTrackerList_New and updateTable only store
			// String arrays and strings.
			setText((String)value);
			setHorizontalAlignment(JLabel.CENTER);
			return this;
		}
	}
}
