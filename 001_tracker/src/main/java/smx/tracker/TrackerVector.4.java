package smx.tracker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import smx.ftp.Ftp;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;

/**
 * Talks to the tracker over the Ftp command channel. Background measurement data and async
 * messages come back as UDP datagrams on local sockets whose address and port are sent with the
 * command. Normal and factory background measurement are separate channels, 1 and 2, each with its
 * own socket, type list, filter and flags.
 */
public class TrackerVector implements TrackerInterface {
	private Ftp ftpClient = null;

	private int[] bkndMeasureTypeList = null;
	private boolean bkndReadInProgress = false;
	private boolean bkndGeneralMeasureFlag = false;
	private Filter   bkndMeasureFilter = null;

	private int[] factoryBkndMeasureTypeList = null;
	private boolean factoryBkndReadInProgress = false;
	private boolean factoryBkndGeneralMeasureFlag = false;
	private Filter   factoryBkndMeasureFilter = null;

	// Datagram sockets
	private DatagramSocket bkndDgSocket = null;
	private DatagramSocket asyncSocket = null;
	private DatagramSocket factoryBkndDgSocket = null;
	// DG packets
	private DatagramPacket bkndPacket = null;
	private DatagramPacket asyncPacket = null;
	private DatagramPacket factoryBkndPacket = null;

	// Datagram buffers
	private byte[] bkndBuf = null;
	private byte[] asyncBuf = null;
	private byte[] factoryBkndBuf = null;
	private BufferedReader asyncInput = null;

	private boolean asyncReadInProgress = false;
	private boolean asyncReadInterrupted = false;

	private boolean bkndMeasureInProgress = false;
	private boolean factoryBkndMeasureInProgress = false;

	private static final int[] diagMap;
	
	/**
	 * Order matters: the config file is sent first, then the bkndmeasure command. Local state
	 * changes only after a 200 reply, so a failed start leaves the previous state as it was.
	 * Factory uses bkndmeas2.arg and channel 2.
	 */
	private synchronized void localStartBkndMeasure(MeasureCfg aConfig, DataTag[] tag, boolean generalMeasure, boolean factory) throws TrackerException {
		readyForCommand();
		String cfgFile = "\\data\\bkndmeas1.arg";

		if (factory) {
			if (isFactoryBkndMeasuring()) throw new InterfaceBusyException("Factory background measurements in progress");
			cfgFile = "\\data\\bkndmeas2.arg";
		} else {
			if (isBkndMeasuring()) throw new InterfaceBusyException("Background measurements in progress");
		}

		Object measurementTypeList = checkAndSendCFGData(aConfig, tag, true, factory, ftpClient, cfgFile);
		int returnMessage = receiveBkndMeasurementData(ftpClient, factory);
		if (returnMessage != 200) {
			throw exceptionFromResponse(ftpClient, returnMessage);
		}
		if (factory) {

			// The type list and filter are replaced only when a list comes back; otherwise the
			// ones from the earlier start stay in use.
			if (measurementTypeList != null) {
				factoryBkndMeasureTypeList = (int[]) measurementTypeList;
				factoryBkndMeasureFilter = aConfig.getFilter();
			}
			factoryBkndGeneralMeasureFlag = generalMeasure;
			factoryBkndMeasureInProgress = true;

		} else {
			if (measurementTypeList != null) {
				bkndMeasureTypeList = (int[]) measurementTypeList;
				bkndMeasureFilter = aConfig.getFilter();
			}
			bkndGeneralMeasureFlag = generalMeasure;
			bkndMeasureInProgress = true;
		}
	}

	private boolean isBkndMeasuring() {
		return bkndMeasureInProgress;
	}

	private boolean isFactoryBkndMeasuring() {
		return factoryBkndMeasureInProgress;
	}

	private int receiveBkndMeasurementData(Ftp ftp, boolean isFactory) throws TrackerException {
		DatagramSocket dgSocket = null;

		try {
			dgSocket = new DatagramSocket();
			// A 5 s timeout lets receiveDgPacket wake up and check the connection instead of
			// blocking forever.
			dgSocket.setSoTimeout(5000);

			byte[] addr = ftp.getIPAddress().getAddress();
			int port = dgSocket.getLocalPort();
			int[] x = new int[4];

			// Java bytes are signed, so each address byte is shifted into 0..255, e.g. -64 becomes
			// 192.
			for (int i = 0; i < 4; ++i) {
				x[i] = (int) addr[i];
				if (x[i] < 0) {
					x[i] += 256;
				}
			}
			// Address and port go as six comma-separated numbers, the port as high and low byte:
			// port 5001 gives 19,137.
			int rc = ftp.command("bkndmeasure " + (isFactory ? "2 " : "1 ") + x[0] + "," + x[1] + "," + x[2] + "," + x[3] + "," + (port / 256) + "," + (port % 256), 10000);
			if (isFactory) {
				factoryBkndDgSocket = dgSocket;
			} else {
				bkndDgSocket = dgSocket;
			}
			return rc;
		} catch (SocketException e) {
			if (dgSocket != null)
				dgSocket.close();
			throw new CommunicationException("measurement data exception");
		} catch (FtpException e) {
			throw convertFtpExc(e);
		}
	}

	@Override
	public MeasureData[] readBkndMeasureData(int number) throws TrackerException {
		return localReadBkndMeasureData(number, false);
	}

	@Override
	public MeasureData[] readFactoryBkndMeasureData(int number) throws TrackerException {
		return localReadBkndMeasureData(number, true);
	}

	/**
	 * An FtpException restarts the whole read and drops any records already received. The finally
	 * block clears the busy flag before each retry.
	 */
	private MeasureData[] localReadBkndMeasureData(int number, boolean factory) throws TrackerException {
		MeasureData[] dataList = null;
		boolean recall = true;
		do {
			recall = false;
			// Passing true means this read works only for a measurement started in general mode; a
			// point measurement gives NoDataAvailableException.
			testAndSetBkndReadData(true, factory);

			try {
				if (factory) {
					dataList = readBkndData(true, number, factoryBkndMeasureTypeList, factoryBkndMeasureFilter);
				} else {
					dataList = readBkndData(false, number, bkndMeasureTypeList, bkndMeasureFilter);
				}
			} catch (IOException e) {
				throw new CommunicationException("measurement data exception");
			} catch (FtpException e) {
				recall = true;
			} finally {
				releaseBkndReadData(factory);
			}
		} while (recall);
		return dataList;
	}

	/**
	 * Throws if not connected, if that channel is not measuring, if its mode differs from
	 * isGeneralMeas, or if another read already holds it. Otherwise it claims the channel until
	 * releaseBkndReadData.
	 */
	private void testAndSetBkndReadData(boolean isGeneralMeas, boolean factory) throws TrackerException {
		synchronized (this) {
			if (isConnected() == false) {
				throw new NotConnectedException();
			} else if (factory) {
				if (isFactoryBkndMeasuring() == false || isGeneralMeas != factoryBkndGeneralMeasureFlag) {
					throw new NoDataAvailableException();
				} else {
					if (factoryBkndReadInProgress) {
						throw new InterfaceBusyException("Background read in progress");
					}
					factoryBkndReadInProgress = true;
				}
			} else if (isBkndMeasuring() == false || isGeneralMeas != bkndGeneralMeasureFlag) {
				throw new NoDataAvailableException();
			} else {
				if (bkndReadInProgress) {
					throw new InterfaceBusyException("Background read in progress");
				}
				bkndReadInProgress = true;
			}
		}
	}

	/**
	 * A timeout is retried for as long as the link is connected, so this blocks until a datagram
	 * arrives or the link drops. A drop turns into an IOException.
	 */
	private void receiveDgPacket(DatagramSocket socket, DatagramPacket packet) throws IOException {
		boolean packetReceived = false;
		do {
			packetReceived = false;
			try {
				socket.receive(packet);
				packetReceived = true;
			} catch (InterruptedIOException e) {
				if (!isConnected()) {
					throw new IOException();
				}
			}
		} while (!packetReceived);
	}

	/**
	 * Each datagram holds one record: 4-byte seconds, 4-byte microseconds, then 8 bytes per
	 * measure type. With StdDevFilter the buffer is doubled, and the deviations follow the values
	 * in the same order. For example, 6 types need 56 bytes, or 112 with deviations.
	 */
	private MeasureData[] readBkndData(boolean factory, int number, int[] measureTypeList, Filter filter) throws IOException, FtpException {
		MeasureData[] dataList = new MeasureData[number];
		MeasureData data = null;
		Object[] value = null;
		Object[] deviation = null;

		for (int j = 0; j < number; ++j) {
			long seconds;
			int micros;
			DataInputStream in;
			if (factory) {
				if (filter instanceof StdDevFilter) {
					// measurement data + std deviation data
					factoryBkndBuf = new byte[(measureTypeList.length * 8 + 8) * 2];
				} else {
					factoryBkndBuf = new byte[measureTypeList.length * 8 + 8];
				}
				factoryBkndPacket = new DatagramPacket(factoryBkndBuf, factoryBkndBuf.length);
				receiveDgPacket(factoryBkndDgSocket, factoryBkndPacket);
				if (factoryBkndPacket == null) {
					throw new IOException();
				} else {
					ByteArrayInputStream stream = new ByteArrayInputStream(factoryBkndPacket.getData());
					in = new DataInputStream(stream);
				}

			} else {
				if (filter instanceof StdDevFilter) {
					// measurement data + std deviation data
					bkndBuf = new byte[(measureTypeList.length * 8 + 8) * 2];
				} else {
					bkndBuf = new byte[measureTypeList.length * 8 + 8];
				}
				bkndPacket = new DatagramPacket(bkndBuf, bkndBuf.length);
				receiveDgPacket(bkndDgSocket, bkndPacket);
				if (bkndPacket == null) {
					throw new IOException();
				} else {
					ByteArrayInputStream stream = new ByteArrayInputStream(bkndPacket.getData());
					in = new DataInputStream(stream);
				}
			}
			value = new Object[measureTypeList.length];

			seconds = (long) in.readInt();
			micros = in.readInt();
			// Seconds 10 with micros 250000 gives 10.25.
			double timestamp = seconds + ((long) micros) / 1000000.0;

			for (int i = 0; i < measureTypeList.length; ++i) {
				value[i] = readDataElement(in, measureTypeList[i]);
			}
			if (filter instanceof StdDevFilter) {
				deviation = new Object[measureTypeList.length];
				for (int i = 0; i < measureTypeList.length; ++i) {
					deviation[i] = readDataElement(in, measureTypeList[i]);
				}
				data = new MeasureData(timestamp, value, new MeasureStdDev(deviation));
			} else {
				data = new MeasureData(timestamp, value, null);
			}
			dataList[j] = data;
		}
		return dataList;
	}

	private void releaseBkndReadData(boolean factory) {
		synchronized (this) {
			if (factory) {
				factoryBkndReadInProgress = false;
			} else {
				bkndReadInProgress = false;
			}
		}
	}

	@Override
	public void stopBkndMeasure() throws TrackerException {
		localStopBkndMeasure(true, false);
	}

	@Override
	public void stopFactoryBkndMeasure() throws TrackerException {
		localStopBkndMeasure(true, true);
	}

	/**
	 * Does nothing when the channel is idle or was started in the other mode, so stopBkndMeasure
	 * leaves a point measurement running. I/O and no-response failures still mark it stopped
	 * locally. Any other FtpException leaves it marked running.
	 */
	private synchronized void localStopBkndMeasure(boolean generalMeas, boolean factory) throws TrackerException {
		if (isConnected() == false)
			throw new NotConnectedException();
		if (factory) {
			if (isFactoryBkndMeasuring() == false || generalMeas != factoryBkndGeneralMeasureFlag) {
				// ok
			} else {
				try {
					ftpClient.command("bkndmeasure 2", 10000);
					factoryBkndDgSocket.close();
					factoryBkndPacket = null;
					factoryBkndMeasureInProgress = false;
				} catch (FtpIOException e) {
					factoryBkndDgSocket.close();
					factoryBkndPacket = null;
					factoryBkndMeasureInProgress = false;
				} catch (FtpNoResponseException e) {
					factoryBkndDgSocket.close();
					factoryBkndPacket = null;
					factoryBkndMeasureInProgress = false;
				} catch (FtpException e) {
					throw convertFtpExc(e);
				}
			}
		} else {
			if (isBkndMeasuring() == false || generalMeas != bkndGeneralMeasureFlag) {
				// ok
			} else {
				try {
					ftpClient.command("bkndmeasure 1", 10000);
					bkndDgSocket.close();
					bkndPacket = null;
					bkndMeasureInProgress = false;
				} catch (FtpIOException e) {
					bkndDgSocket.close();
					bkndPacket = null;
					bkndMeasureInProgress = false;
				} catch (FtpNoResponseException e) {
					bkndDgSocket.close();
					bkndPacket = null;
					bkndMeasureInProgress = false;
				} catch (FtpException e) {
					throw convertFtpExc(e);
				}
			}
		}
	}

	@Override
	public synchronized void startBkndMeasurePoint(MeasureCfg aConfig) throws TrackerException {
		localStartBkndMeasurePoint(aConfig, false);
	}

	@Override
	public synchronized void startFactoryBkndMeasurePoint(MeasureCfg aConfig) throws TrackerException {
		localStartBkndMeasurePoint(aConfig, true);
	}

	private synchronized void localStartBkndMeasurePoint(MeasureCfg aConfig, boolean factory) throws TrackerException {
		// Three value/status pairs, for azimuth, zenith and distance. The value types in
		// readBkndData follow this order.
		DataTag[] measurePointTag = new DataTag[6];;
		measurePointTag[0] = new DataTagDouble("target.corrected.azimuth.value");
		measurePointTag[1] = new DataTagUnsigned16("target.corrected.azimuth.status");
		measurePointTag[2] = new DataTagDouble("target.corrected.zenith.value");
		measurePointTag[3] = new DataTagUnsigned16("target.corrected.zenith.status");
		measurePointTag[4] = new DataTagDouble("target.corrected.distance.value");
		measurePointTag[5] = new DataTagUnsigned16("target.corrected.distance.status");
		localStartBkndMeasure(aConfig, measurePointTag, false, factory);
	}

	@Override
	public MeasurePointData[] readBkndMeasurePointData(int number) throws TrackerException {
		// Unlike the general read, an FtpException here is converted and thrown, not retried.
		MeasurePointData[] dataList = null;
		testAndSetBkndReadData(false, false);
		try {
			dataList = readBkndPointData(ftpClient, false, number, bkndMeasureFilter);
		} catch (IOException e) {
			throw new CommunicationException("measurement data exception");
		} catch (FtpException e) {
			throw convertFtpExc(e);
		} finally {
			releaseBkndReadData(false);
		}
		return dataList;
	}

	@Override
	public MeasurePointData[] readFactoryBkndMeasurePointData(int number) throws TrackerException {
		MeasurePointData[] dataList = null;
		testAndSetBkndReadData(false, true);
		try {
			dataList = readBkndPointData(ftpClient, true, number, factoryBkndMeasureFilter);
		} catch (IOException e) {
			throw new CommunicationException("measurement data exception");
		} catch (FtpException e) {
			throw convertFtpExc(e);
		} finally {
			releaseBkndReadData(true);
		}
		return dataList;
	}

	@Override
	public void stopBkndMeasurePoint() throws TrackerException {
		localStopBkndMeasure(false, false);
	}

	@Override
	public void stopFactoryBkndMeasurePoint() throws TrackerException {
		localStopBkndMeasure(false, true);
	}

	private MeasurePointData[] readBkndPointData(Ftp ftp, boolean factory, int number, Filter filter) throws IOException, FtpException {
		return localReadPointData(ftp, number, filter, true, factory);
	}

	@Override
	public synchronized void startAsync() throws TrackerException {
		readyForCommand();
		// Async counts as running exactly while asyncSocket is non-null.
		if (asyncRunning()) {
			throw new InterfaceBusyException("Async already running");
		}
		try {
			asyncSocket = new DatagramSocket();
			asyncSocket.setSoTimeout(5000);

			int port = asyncSocket.getLocalPort();
			byte[] addr = ftpClient.getIPAddress().getAddress();
			int[] x = new int[4];

			for (int i = 0; i < 4; ++i) {
				x[i] = (int) addr[i];
				if (x[i] < 0) {
					x[i] += 256;
				}
			}
			int command = ftpClient.command("asyncmsg " + x[0] + "," + x[1] + "," + x[2] + "," + x[3] + "," + (port / 256) + "," + (port % 256), 10000);

			asyncReadInterrupted = false;
			asyncReadInProgress = false;

			// 228 is success and 556 is thrown. Any other reply returns normally and leaves the
			// socket open.
			if (command == 228) {
				// ok
			} else if (command == 556) {
				// error
				throw exceptionFromResponse(ftpClient, command);
			}
		} catch (FtpException e) {
			if (asyncSocket != null) {
				asyncSocket.close();
				asyncSocket = null;
			}
			throw convertFtpExc(e);
		} catch (IOException e) {
			if (asyncSocket != null) {
				asyncSocket.close();
				asyncSocket = null;
			}
			throw new CommunicationException("IO Exception");
		}
	}

	private boolean asyncRunning() {
		if (asyncSocket != null) {
			return true;
		}
		return false;
	}

	@Override
	public Status[] statusHistory() throws TrackerException {
		String path = "\\message\\stathst.dat";
		Object[] list = getHistory(path, Status.class);
		int size = list.length;
		Status[] statList = new Status[size];
		for (int i = 0; i < size; ++i) {
			statList[i] = (Status) list[i];
		}
		return statList;
	}

	private Change[] changeHistory() throws TrackerException {
		String path = "\\message\\eventhst.dat";
		Object[] list = getHistory(path, Change.class);
		int size = list.length;
		Change[] chnList = new Change[size];
		for (int i = 0; i < size; ++i) {
			chnList[i] = (Change) list[i];
		}
		return chnList;
	}

	@Override
	public synchronized void stopAsync() throws TrackerException {
		readyForCommand();
		if (asyncRunning()) {
			try {
				// This uses a 1 s timeout, shorter than the 10 s used by the other commands.
				ftpClient.command("asyncmsg", 1000);
				asyncSocket.close();
				asyncSocket = null;
				asyncPacket = null;
			} catch (FtpIOException e) {
				asyncSocket.close();
				asyncSocket = null;
				asyncPacket = null;
			} catch (FtpNoResponseException e) {
				asyncSocket.close();
				asyncSocket = null;
				asyncPacket = null;
			} catch (FtpException e) {
				throw convertFtpExc(e);
			}
		}
	}

	/**
	 * Loops until a datagram parses into a message, skipping timeouts. If asyncReadInterrupted is
	 * set first, it returns null.
	 */
	@Override
	public AsyncMsg readAsyncMsg() throws TrackerException {
		String line = null;
		AsyncMsg msg = null;

		synchronized (this) {
			if (!asyncRunning()) {
				throw new NoDataAvailableException();
			}
			asyncReadInProgress = true;
		}
		try
		{
			while ((line == null || msg == null) && !asyncReadInterrupted)
			{
				try {
					// Only the first line of each datagram is used. A datagram longer than 256
					// bytes is cut to the buffer size.
					asyncBuf = new byte[256];
					asyncPacket = new DatagramPacket(asyncBuf, asyncBuf.length);
					receiveDgPacket(asyncSocket, asyncPacket);
					ByteArrayInputStream stream = new ByteArrayInputStream(asyncPacket.getData());
					asyncInput = new BufferedReader(new InputStreamReader(stream));
					line = asyncInput.readLine();
					msg = convertLineToAsync(line);
				} catch (InterruptedIOException e) {
				} catch (IOException e) {
					throw new NoDataAvailableException();
				}
			}
		}
		finally {
			synchronized (this) {
				asyncReadInProgress = false;
				// While asyncReadInterrupted is set, this waits for another thread to clear it and
				// call notify. Without that notify, the reader never returns.
				while (asyncReadInterrupted)
				{
					try {
						this.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
		return msg;
	}

	@Override
	public Diagnostic[] diagnosticHistory() throws TrackerException {
		String path = "\\message\\diaghst.dat";
		Object[] list = getHistory(path, Diagnostic.class);
		int size = list.length;
		Diagnostic[] diagList = new Diagnostic[size];
		for (int i=0; i < size; ++i)
		{
			diagList[i] = (Diagnostic)list[i];
		}
		return diagList;
	}

	/**
	 * 150 opens the transfer. Lines that fail to parse are skipped. Only messages whose class is
	 * exactly type are kept, so subclasses are dropped. A missing response ends the listing
	 * without error. receiveEnd always runs, and a reply other than 226 replaces an earlier
	 * exception. An empty result throws NoDataAvailableException.
	 */
	private Object[] getHistory(String path, Class type) throws TrackerException {
		int receiveStart;
		int receiveEnd;
		TrackerException exception = null;
		ArrayList list = null;

		readyForCommand();
		try {
			list = new ArrayList();
			receiveStart = ftpClient.receiveStart(path);
			if (150 == receiveStart) {
				try {
					String line = null;
					AsyncMsg msg = null;
					while ((line = ftpClient.receiveLine()) != null) {
						try {
							msg = convertLineToAsync(line);
							if (type == msg.getClass()) {
								list.add(msg);
							}
						} catch (DataFormatException e) {
							continue;
						}
					}
				} catch (FtpNoResponseException e) {
				}
			} else {
				throw exceptionFromResponse(ftpClient, receiveStart);
			}
		} catch (FtpException e) {
			exception = convertFtpExc(e);
		}
		finally
		{
			try {
				receiveEnd = ftpClient.receiveEnd();
				if (226 != receiveEnd) {
					exception = exceptionFromResponse(ftpClient, receiveEnd);
				}
			} catch (FtpException e) {
				if (exception == null)
					exception = convertFtpExc(e);
			}

		}
		if (exception != null)
			throw exception;
		if (list == null  || list.size() == 0) {
			throw new NoDataAvailableException();
		}
		return list.toArray();
	}

	/**
	 * The first character of the first token picks the message type. An empty line, an unknown
	 * letter or too few tokens becomes a DataFormatException.
	 */
	private AsyncMsg convertLineToAsync(String line) throws TrackerException {
		AsyncMsg msg = null;
		StringTokenizer tokenizer = new StringTokenizer(line);
		try {
			switch (tokenizer.nextToken().charAt(0)) {
				case 'A':
					msg = convertToAlarm(line, tokenizer);
					break;
				case 'D':
					msg = convertToDiag(line, tokenizer);
					break;
				case 'E':
					msg = convertToChange(line, tokenizer);
					break;
				case 'S':
					msg = convertToStatus(line, tokenizer);
					break;
				default:
					throw new NoSuchElementException();
			}
		} catch (NoSuchElementException e) {
			throw new DataFormatException();
		}
		return msg;
	}

	private Diagnostic convertToDiag(String line, StringTokenizer tokenizer) {
		// The code is hex but appears in decimal in the description: "1F" gives Code=31. Codes
		// outside diagMap map to id 0.
		int code = Integer.parseInt(tokenizer.nextToken(), 16);

		int id = 0;

		if (code < 0 || code >= diagMap.length) {
			id = 0;
		} else {
			id = diagMap[code];
		}
		String description = "Code=" + code + " ";
		description += "Param1=" + tokenizer.nextToken() + " ";
		description += "Param2=" + tokenizer.nextToken() + " ";
		description += "Task=" + tokenizer.nextToken();
		// The last two tokens are a decimal time and a hex value.
		return new Diagnostic(id, Double.parseDouble(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken(), 16), description);
	}

}
