/*
 * Runs a daemon worker thread that finds and reconfigures trackers over UDP multicast for a GUI
 * thread. A caller posts an Object[] via sendCommand: element 0 is an Integer command code and
 * element 1 is the payload. The run loop dispatches the command and posts a two-element reply that
 * receiveResponse returns: element 0 holds an IOException or null, element 1 the result. It then
 * notifies the single optional ThreadListener. Discovery sends query strings on two group/port
 * pairs from each local IPv4 address and appends the matching replies to dpVectorList. Setting
 * changes send a command and wait for a success or failure reply, or for a 3-second receive
 * timeout.
 */
package solnevo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;
import java.util.Vector;

import smx.utility.ThreadComm;

public class SolneVoThread implements Runnable{

	public static final int FIND_TRACKERS = 0;	
	public static final int CHANGE_IP_ADDRESS_MASK = 1;
	public static final int CHANGE_WIRELESS_STATE = 2;
	public static final int CHANGE_ETHERNET_CONFIG = 3;
	public static final int DEFAULT = 4;
	public static final int SHUTDOWN = 5;
	
	/**
	 * Receive buffer size in bytes; a longer datagram is cut to this length.
	 */
	public static final int PACKET_LENGTH = 200;
	/**
	 * Receive timeout in milliseconds. Each wait ends after 3 s of silence, so discovery costs at
	 * least 9 s per local address (three queries).
	 */
	public static final int TIMEOUT = 3000;
	public static final int PORT = 4000;   // <=== Multicast port used
	
	private ThreadComm command = new ThreadComm();     // Object to use for sending data to thread
	private ThreadComm response = new ThreadComm();    // Object to use for receiving data from thread
	/**
	 * Checked at the top of each loop pass; the SHUTDOWN command sets it.
	 */
	public boolean shutdown = false;              // Flag to shutdown async thread
	
	/**
	 * Discovery results; the FIND_TRACKERS reply carries this same Vector object.
	 */
	Vector dpVectorList = new Vector(10);
	private ThreadListener listener = null; // listen to events
    private boolean stopReceiving = false;
    /**
     * When true, discovery keeps only trackers whose first two octets match the local interface.
     */
    private boolean checkboxSelected = true;
	
	public static final int OLD_PORT = 4000;	
	public static final String OLD_GROUP = System.getProperty("smx.discovery.oldGroup", "224.0.0.40");
	
	public static final int NEW_PORT = 54000;	
	public static final String NEW_GROUP = System.getProperty("smx.discovery.newGroup", "239.0.0.40");
	/**
	 * When set, only the named interface is used, and its loopback addresses are kept.
	 */
	public static final String NIC_NAME = System.getProperty("smx.discovery.nic"); // e.g. lo: only that NIC, loopback included
	
	protected static final String OLD_RESP = "Tracker IP Resp";
	protected static final String NEW_RESP = "TrackerV2 network response";
		
	public SolneVoThread(){
		// Fire up a thread to start receiving from socket
		  Thread myThread = new Thread(this,"IPAddress Utility Thread");          
          myThread.setDaemon(true);
          // Daemon status lets the JVM exit while this thread still waits for commands.
          myThread.start();
	}
	
	public void run(){
		
		Object[] obj = null;
		Object[] data = null;
		Object reply[];
		int cmd;

		while (!shutdown){
			cmd = DEFAULT;
			// Read from comm object sent from main GUI thread
			try {
				// If reading fails, cmd stays DEFAULT, no case matches, and an empty reply is
				// still sent.
				obj = command.receive();
				cmd = ((Integer)obj[0]).intValue();
			} catch(IOException e){
				e.printStackTrace();
			}

			reply = new Object[2];
			reply[0] = null;
			reply[1] = null;
			
			// Only IOExceptions are turned into replies; a RuntimeException such as a bad payload
			// cast escapes run and ends the thread.
			try {
			// Execute command based on first element in vector
			switch(cmd){
				case CHANGE_ETHERNET_CONFIG:
					reply[1] = changeVantageSTrkSettings((Object[])obj[1], CHANGE_ETHERNET_CONFIG);
					break;
				case CHANGE_WIRELESS_STATE:
					reply[1] = changeVantageIonTrkSettings((Object[])obj[1], CHANGE_WIRELESS_STATE);
					break;
				case CHANGE_IP_ADDRESS_MASK:
					// The first element of the payload is the response header from a discovered
					// tracker, and it selects the protocol. A header matching neither leaves
					// reply[1] null.
					data = (Object[])obj[1];
					String responseHeader = data[0].toString();
					if(responseHeader.equals(OLD_RESP)) reply[1] = changeVantageIonTrkSettings(data, CHANGE_IP_ADDRESS_MASK);
					else if(responseHeader.equals(NEW_RESP)) reply[1] = changeVantageSTrkSettings(data, CHANGE_IP_ADDRESS_MASK);	
					break;
				case FIND_TRACKERS:
					findTrackers();
					reply[1] = dpVectorList;
					break;	
				// The flag stops the loop only after this pass has sent its reply and notified the
				// listener.
				case SHUTDOWN:
					shutdown = true;
					break;
				  	
			} 
			} catch(IOException e){
				e.printStackTrace();
				reply[0] = e;
			}
			try {			  
				response.send(reply);
			} catch(IOException e){
				e.printStackTrace();
			}	
			// indicate that command is complete
			
			if (listener != null)
				listener.commandComplete();
		}	
	}
	
	/**
	 * Returns null if the response channel throws.
	 */
	public Object[] receiveResponse(){
		try {
			return response.receive();
		} catch(IOException e){
			return null;
		}
	}
	
	/**
	 * Calls flush on the response channel before posting the command. IOExceptions from either
	 * call are swallowed, so a failed post gives the caller no signal.
	 */
	public synchronized void sendCommand(Object[] data){
		try {
			response.flush();
			command.send(data);				
		} catch(IOException e){}
	}
	
	/**
	 * Only one listener is allowed; a second add throws until the first is removed.
	 */
	public void addThreadListener(ThreadListener listener) 
    throws TooManyListenersException{
		if (null != this.listener) {
			throw new TooManyListenersException();
		}
		this.listener = listener;
	}
	
	/**
	 * Clears the listener only when the same instance is passed.
	 */
	public void removeThreadListener(ThreadListener listener) {
		if (listener == this.listener) this.listener = null;
	}
	
	/*
	 * Builds a Vector of host addresses from all NICs, skipping IPv6 and
	 * loopback addresses.
	 */
	
	public Vector getNICsHostAddresses() throws SocketException {
		Vector hostAddresses = new Vector(10, 1);
		try{
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()){
				NetworkInterface NIC = (NetworkInterface) interfaces.nextElement();
				// With NIC_NAME set, every other interface is skipped.
				if (NIC_NAME != null && !NIC_NAME.equals(NIC.getName())) continue;
				Enumeration address = NIC.getInetAddresses();
				while (address.hasMoreElements()){
					InetAddress nicaddr = (InetAddress) address.nextElement();
					if (nicaddr instanceof Inet6Address) continue;
					if (NIC_NAME != null || !nicaddr.isLoopbackAddress()) hostAddresses.addElement(nicaddr);
				}
			}
		} catch(SocketException e){
			throw e;
		}
		return hostAddresses;
	}
	
	public void setCheckBoxSelection(boolean selection) {
        checkboxSelected = selection;
    }
	
	 /**
	  * The datagram must hold at least 16 characters. Those 16 form the padded header, and the
	  * rest is the body parsed for the address.
	  */
	 public void addToList(String localIp, DatagramPacket dp) {
		 byte[] bytearray = null;
		 String newString = null;
		 String respString = null;
		 boolean add = false;

		 String localSameIp = localIp.substring(0, localIp.lastIndexOf("."));
		 bytearray = dp.getData();
		 newString = new String(bytearray, 0, dp.getLength());

		 respString = newString.substring(0, 16).trim();
		 newString = newString.substring(16, newString.length());			 	 

		 if(respString.equals(OLD_RESP)) {

			 String trackerIp = getTrackerIpAddress(newString);

			 if(!checkIfTrackerAlreadyFound(trackerIp)) {

				 if (checkboxSelected) {
					 String trackerSameIp = trackerIp.substring(0, trackerIp.lastIndexOf("."));
					 if(localSameIp.equals(trackerSameIp.substring(0, trackerSameIp.lastIndexOf(".")))) add = true;					 
				 }
				 else add = true;			 
			 }					 
		}

		if(add)dpVectorList.add(newString);	
	}

     /**
      * Always false, so no tracker counts as already found.
      */
     boolean checkIfTrackerAlreadyFound(String trackerIp) {
		return false;
	}
    
    
	/**
	 * Returns "" when the text starts with neither header. The old format is a 16-character header
	 * followed by 16-character padded fields: address, gateway, mask, and optionally a Wi-Fi state
	 * and a Wi-Fi address. When the state is WIFI_ON, the Wi-Fi address is returned instead.
	 */
	private String getTrackerIpAddress(String resp) {
		String addr1 = "";

		if(resp.startsWith("Tracker IP Resp")){

			String respString = resp.substring(0, 16).trim();
			resp = resp.substring(16, resp.length());

			int strLen = 16;
			addr1 =  resp.substring(strLen*0, strLen*1).trim();
			String gate = resp.substring(strLen*1,strLen*2).trim();
			String mask = resp.substring(strLen*2, strLen*3).trim();

			// More than 48 characters means more than three fields, so a Wi-Fi state may follow.
			if(resp.length() > 48){
				String respWifiState = resp.substring(strLen*3, strLen*4).trim();//Get the state of Wifi
				respWifiState = respWifiState.trim();
				if((respWifiState.equals("WIFI_ON")) || (respWifiState.equals("WIFI_OFF"))){
					String respWifiIpAddr = resp.substring(strLen*4, strLen*5).trim();

					if(respWifiState.equals("WIFI_ON")) addr1 = respWifiIpAddr;

				}
			}
		}
		else if(resp.startsWith("TrackerV2 network response")){

			int index = resp.indexOf("TrackerV2 network response");
			String temp = "";
			if(resp.length() > "TrackerV2 network response".length()) temp =  resp.substring("TrackerV2 network response".length()+1, resp.length());
			String[] respString = temp.split(" ");
			if(respString.length > 4) addr1 = respString[4];
			

		}

		return addr1;
	}

	
	/**
	 * Throws when there is no usable local address, which becomes reply[0]. Otherwise it sends the
	 * old-style query, then the new-style eth1 query, then the wlan0 query.
	 */
	void findTrackers() throws IOException{
		Vector hostAddresses = getNICsHostAddresses();
		if (hostAddresses.size() == 0) throw (new IOException());		
		
		findTrackers("Tracker IP Address Identification", InetAddress.getByName(OLD_GROUP), OLD_PORT, hostAddresses);
		findTrackers("TrackerV2 network command all get eth1", InetAddress.getByName(NEW_GROUP), NEW_PORT, hostAddresses);
		findTrackers("TrackerV2 network command all get wlan0", InetAddress.getByName(NEW_GROUP), NEW_PORT, hostAddresses);
						
	}
	
	/**
	 * Each local address gets its own socket. Replies are collected until one receive times out,
	 * then the socket leaves the group and closes.
	 */
	private void findTrackers(String message, InetAddress group, int port, Vector hostAddresses) throws IOException{		
					
		for (int y = 0; y < hostAddresses.size(); y++){
			InetAddress host = (InetAddress) hostAddresses.elementAt(y);
			String hostIP = host.getHostAddress();
			String localSameIp = hostIP.substring(0,  hostIP.lastIndexOf("."));
			MulticastSocket multisock = sendPacket(message, group, host, port);
			// Received packets from tracker(s)
			boolean receiving = true;
			while(receiving){
				try { 
					byte[] b = new byte[PACKET_LENGTH];
					DatagramPacket dp = new DatagramPacket(b, b.length);
					multisock.receive(dp);
					if (dp != null) {
						addToListNew(localSameIp, dp);
						dp = null;
					}
				} catch(SocketTimeoutException e){
					//no response, timeout reached***********************************
					receiving = false;
				}				
			}
			//after trying all tracker, leave multicast group
			multisock.leaveGroup(group);
			multisock.close();
		}	
	}



	/**
	 * Keeps a reply only if it starts with a known header, is not a failed or invalid new-style
	 * reply, and contains an address.
	 */
	public void addToListNew(String localIp, DatagramPacket dp) {
		byte[] bytearray = null;
		String newString = null;
		String respString = null;
		boolean add = false;

		String localSameIp = localIp.substring(0, localIp.lastIndexOf("."));

		bytearray = dp.getData();
		newString = new String(bytearray, 0, dp.getLength());

		if(!newString.startsWith("Tracker IP Resp") && !newString.startsWith("TrackerV2 network response"))return;
		// Skip failed or malformed new-style responses
		if(newString.startsWith("TrackerV2 network response") && (newString.contains("Fail") || newString.contains("Invalid Format"))){
			return;
		}
		String trackerIp = getTrackerIpAddress(newString);
		// A response without an address field is not a discovery reply.
		if(trackerIp.length() == 0) return;
		// The literal address "None", or a cleared checkbox, skips the subnet test and adds the
		// reply.
		if(checkboxSelected && !(trackerIp.equals("None"))) {
			String trackerSameIp = trackerIp.substring(0, trackerIp.lastIndexOf("."));

			if(localSameIp.equals(trackerSameIp.substring(0, trackerSameIp.lastIndexOf(".")))) add = true;					 
		}
		else add = true;			 
		if(add) dpVectorList.add(newString);	

	}

	
	/**
	 * Sends an old-protocol command on the old group and port from every local address. For an IP
	 * change the message is parameters[2]; for a Wi-Fi change it is parameters[0]. The result is
	 * {Boolean valid, last trimmed reply or ""}. Once any interface reports success, valid stays
	 * true.
	 */
	private Object[] changeVantageIonTrkSettings(Object[] parameters, int command) throws SocketException, IOException, IOException {		
		String message = "";
		if(command == CHANGE_IP_ADDRESS_MASK){
			String setTo = parameters[1].toString();
			message = parameters[2].toString();			
		}else if(command == CHANGE_WIRELESS_STATE){
			message = parameters[0].toString();
		}
		
		boolean valid = false;
		Vector hostAddresses = getNICsHostAddresses();
		if (hostAddresses.size() == 0) throw (new IOException());
		
		String newString = "";
		InetAddress group = InetAddress.getByName(OLD_GROUP);
		
		for (int y = 0; y < hostAddresses.size(); y++){
			MulticastSocket multisock = sendPacket(message, group, (InetAddress) hostAddresses.elementAt(y), OLD_PORT);
			//Check the response from command ...
			boolean receiving = true;
			while(receiving){
				try { 
					byte[] b = new byte[PACKET_LENGTH];	
					DatagramPacket dp = new DatagramPacket(b, b.length);
					multisock.receive(dp);
					if (dp != null) {
						b = dp.getData();
						newString = new String(b, 0, dp.getLength());
						newString = newString.trim();
						if(command == CHANGE_WIRELESS_STATE){
							//Check response for Set Wifi state command
							String replyToken = new StringTokenizer(newString, "@").nextToken();
							if(replyToken.equals("Tracker VMCU Network Success ") || replyToken.equals("Tracker VMCU Network Success ")){
								b = null;
								receiving = false;

							}
							if(replyToken.equals("Tracker VMCU Network Success ")){
								valid = true;
							}
						}
						else if(command == CHANGE_IP_ADDRESS_MASK){
							//Check response for change IP address and Mask command
							if(newString.equals("Tracker IP Address Set Succeed") || newString.equals("Tracker IP Address Set Failed")){
								receiving = false;
								b = null;
								
							}
							if(newString.equals("Tracker IP Address Set Succeed")){
								valid = true;
							}
						}

					}
				} catch(SocketTimeoutException e){
					receiving = false;
				}
			}
			//after trying all tracker, leave multicast group
			multisock.leaveGroup(group);
			multisock.close();
		}
		
		Object[] result = {new Boolean(valid),
				new String(newString)};
		return result;
	}
	
	
	/**
	 * Sends a new-protocol command on the new group and port. For an IP change the MAC is
	 * parameters[1] and the message parameters[2]; for an Ethernet change they are parameters[0]
	 * and parameters[1]. The result is {Boolean valid, last trimmed reply}.
	 */
	private Object[] changeVantageSTrkSettings(Object[] parameters, int command) throws IOException {
		String message = "";
		String macAddr = ""; 
		
		if(command == CHANGE_IP_ADDRESS_MASK){
			macAddr = parameters[1].toString();
			message = parameters[2].toString();
		}
		
		else if(command == CHANGE_ETHERNET_CONFIG){
			macAddr = parameters[0].toString();
			message = parameters[1].toString();
		}
		
		String newString = "";
		
		Vector hostAddresses = getNICsHostAddresses();
		if (hostAddresses.size() == 0) throw (new IOException());

		InetAddress group = InetAddress.getByName(NEW_GROUP);
		boolean valid = false;
		for (int y = 0; y < hostAddresses.size(); y++){
			MulticastSocket multisock = sendPacket(message, group, (InetAddress) hostAddresses.elementAt(y), NEW_PORT);
			//Check the response from command ...
			boolean receiving = true;
			while(receiving){
				try { 
					byte[] b = new byte[PACKET_LENGTH];	
					DatagramPacket dp = new DatagramPacket(b, b.length);
					multisock.receive(dp);
					if (dp != null) {
						b = dp.getData();
						newString = new String(b, 0, dp.getLength());
						newString = newString.trim();
	
						String successResponse = "TrackerV2 network response " + macAddr;
						
						// With MAC "00:11" the success reply must equal "TrackerV2 network
						// response 00:11 Ok" exactly.
						String okSuccess = successResponse + " " + "Ok";
						//Check response for Ok and Set Wifi state command or set eth config command                    
						if(newString.startsWith(successResponse)){
							b = null;
							receiving = false;							
						}
						if(newString.equals(okSuccess)){
							valid = true;
	
						}
	
					}
				} catch(SocketTimeoutException e){
					receiving = false;
				}
			}
			//after trying all tracker, leave multicast group
			multisock.leaveGroup(group);
			multisock.close();
		
		}
		Object[] result = {new Boolean(valid),
				new String(newString)};
		return result;
	}
	
	/**
	 * Returns a socket bound to the port, joined to the group and ready to receive; the caller
	 * must leave the group and close it.
	 */
	private MulticastSocket sendPacket(String message, InetAddress group, InetAddress host, int port) throws IOException{
		MulticastSocket multisock = new MulticastSocket(port);
		// The argument means "disable", so false leaves multicast loopback enabled.
		multisock.setLoopbackMode(false);
		multisock.setInterface(host);
		multisock.joinGroup(group);
		// Uses the character count as the byte count, which matches getBytes only when every
		// character encodes to one byte.
		DatagramPacket packet = new DatagramPacket(message.getBytes(), message.length(), group, port);
		multisock.send(packet);						
		// Set after sending, so each receive the caller makes gives up after TIMEOUT.
		multisock.setSoTimeout(TIMEOUT);
		return multisock;
	}
}
