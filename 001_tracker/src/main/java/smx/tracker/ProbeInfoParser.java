/*
 * Keeps a tracker's probe list as two XML documents fetched over FTP through TrackerCypher: a
 * template document, fetched once per instance and then reused, and a user document, fetched again
 * by every public or protected operation. Each query or edit first calls readFile(). It then finds
 * Probe elements by their ID text, which is the probe name followed by the adapter name. Every
 * edit changes the user DOM in place and writes the whole document back through updateFile().
 * Queries return each probe as an Object array of typed values, read by child position in the
 * order addProbe writes them. Probes found in the template cannot be removed, modified, activated,
 * deactivated or calibrated.
 */
package smx.tracker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import smx.ftp.Ftp;
import smx.ftp.FtpException;
import smx.ftp.FtpNoResponseException;

/**
 * An instance is bound to one FTP client for its lifetime, and its cached template document is
 * reused by every later call on the same instance.
 */
public class ProbeInfoParser {

	/**
	 * Loaded at most once, by the first readFile call, and never written back; later changes to
	 * the template file on the tracker are not seen by this instance.
	 */
	private Document templateDoc = null;
	/**
	 * Replaced on every readFile call, so each operation starts from the tracker's current file.
	 * Mutating methods edit this DOM and then serialize it through updateFile.
	 */
	private Document userDoc = null;
	private Ftp ftpClient;

	// Local file paths
	private final String templateFilePath = "C:\\Temp\\Probes\\ProbesTemplate.dat";
	private final String userFilePath = "C:\\Temp\\Probes\\ProbesUser.dat";
	/**
	 * The template path is fetched with required set to true, so an empty template fails. The user
	 * path is fetched with required false and is also the target of updateFileFtp.
	 */
	private final String templateFileFtpPath = "\\data\\6dof_calibration_default.dat";
	private final String userFileFtpPath = "\\data\\6dof_calibration.dat";

	/**
	 * The minimum child-node count a Probe needs before getProbeElements reads it: ID through
	 * Length make twelve, and Compensated and Factory are optional trailing children. The count
	 * comes from getChildNodes, so whitespace text nodes between elements would also be counted
	 * and would shift the positional reads.
	 */
	private final int NUM_ITEMS_PER_PROBE = 12;
	/**
	 * Tag names for the Probe children. The order of ID through Factory is the order addProbe
	 * appends them in and the order getProbeElements reads them in by position.
	 */
	private final String rootProbesElement = "Probes";
	private final String probeElement = "Probe";
	private final String idElement = "ID";
	private final String nameElement = "Name";
	private final String adapterNameElement = "AdapterName";
	private final String diameterElement = "Diameter";
	private final String xElement = "X";
	private final String yElement = "Y";
	private final String zElement = "Z";
	private final String calDateElement = "CalDate";
	private final String calTempElement = "CalTemp";
	private final String typeElement = "Type";
	private final String activeElement = "Active";
	private final String lengthElement = "Length";
	private final String compensatedElement = "Compensated";
	private final String factoryElement = "Factory";

	/**
	 * Values of the Type element. Only CUSTOM probes pass the checks in removeProbe, modifyProbe,
	 * getCalibrationValues and updateProbeCalibration, and addProbe writes CUSTOM or SMART.
	 */
	private final int STANDARD = 0;
	private final int CUSTOM = 1;
	private final int SMART = 2;

	/**
	 * Values of the Active element. The same 1/0 pair is also written to Compensated by addProbe
	 * and compared against Factory in removeAllFactoryProbes.
	 */
	private final int ACTIVE = 1;
	private final int INACTIVE = 0;
	
	boolean resetProbes = false;
	
	/**
	 * Nothing is read here; the first call to readFile fetches both documents through this client.
	 */
	ProbeInfoParser(Ftp ftp) {
		ftpClient = ftp;
	}

	/* Read probes information from the tracker over FTP */
	private void readFile() throws TrackerException {
		// The template is fetched only while nothing is cached, so at most one successful template
		// fetch happens per instance.
		if ( templateDoc == null ) {
			templateDoc = readFileFtp(templateFileFtpPath, true);
		}
		// The user file is optional: when it is empty or absent, readFileFtp returns a fresh
		// document with an empty Probes root, so later code always has a non-null userDoc once
		// this returns.
		userDoc = readFileFtp(userFileFtpPath, false);
	}

	/* File utilities for local files */
	private Document readFile(String filePath, boolean required) throws TrackerException {
		Document doc = null;
		BufferedReader input = null;
		try {
			File file = new File(filePath);
			input = new BufferedReader(new FileReader(file));
			StringBuffer fileContents = new StringBuffer();
			String line;
			while( ( line = input.readLine() )  != null ) {
				fileContents.append(line);
			}

			if ( input != null ) {
				input.close();
			}

			if ( fileContents.length() == 0 ){ 
				if( required ) {
					throw new TrackerException("Failed to get probe information");
				}
			}

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			
			if ( fileContents.length() != 0 ){ 
				doc = dBuilder.parse(new ByteArrayInputStream(fileContents.toString().getBytes()));
				doc.getDocumentElement().normalize();
			} else {
				doc = dBuilder.newDocument();
				Element rootElement = doc.createElement(rootProbesElement);
				doc.appendChild(rootElement);
			}
		}
		catch(Exception e) {
			throw new TrackerException("Failed to get probe information");
		}
		return doc;
	}

	/**
	 * Fetches the text through TrackerCypher and parses it. When required is set, empty or null
	 * content is an error. Otherwise a new document holding only an empty Probes root is built.
	 * Every failure, including the TrackerException raised inside the try and any parser error, is
	 * caught and rethrown with the same generic message, so callers cannot tell a missing file
	 * from malformed XML.
	 */
	private Document readFileFtp(String fileFtpPath, boolean required) throws TrackerException {
		Document doc = null;
		try {
			String fileContents = TrackerCypher.readFileContents(ftpClient, fileFtpPath);
			
			if ( fileContents == null || fileContents.length() == 0 ){ 
				if( required ) {
					throw new TrackerException("Failed to get probe information");
				}
			}

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are switched off and entity references are
			// not expanded, so the parser does not load outside content named in the fetched file.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			
			if ( fileContents != null && fileContents.length() != 0 ){ 
				// getBytes uses the platform default charset, and the parser then works out the
				// encoding from those bytes.
				doc = dBuilder.parse(new ByteArrayInputStream(fileContents.getBytes()));
				// Normalizing merges adjacent text nodes, so each field element exposes its value
				// as one text node for getTextContent and the positional reads.
				doc.getDocumentElement().normalize();
			} else {
				doc = dBuilder.newDocument();
				Element rootElement = doc.createElement(rootProbesElement);
				doc.appendChild(rootElement);
			}
		}
		catch(Exception e) {
			throw new TrackerException("Failed to get probe information");
		}
		return doc;
	}

	private String readFileContents(String filename) throws TrackerException {
		int replyCode = 0; 
		String line = null;
		StringBuffer result = null;
		
		try {
			// Instruct server to open the file to be read
			replyCode = ftpClient.receiveStart(filename);
			
			if (150 != replyCode) {
				throw new TrackerException("Failed to get probe data");
			}
			result = new StringBuffer();
			// Read the file from the server
			try {
				while( ( line = ftpClient.receiveLine() ) != null ) {
					try {
						if( line != null){ 
							result.append(line);
						}
					} catch (NumberFormatException ex) {
					} 
				}
			} catch (FtpNoResponseException ex) { 		// catch case: end of file has been reached
			}
		} catch (FtpException exception) {
			throw new TrackerException("Failed to get probe data");
		} finally { 
			// Close file and complete transfer (server->client)
			try { 
				replyCode = ftpClient.receiveEnd();
				if (226 != replyCode) {
					throw new TrackerException("Failed to get probe data");
				}
			} catch (FtpException exception2) {
				throw new TrackerException("Failed to get probe data");
			}
		}
		return ((result == null || result.length() == 0) ? null : result.toString());
	}
	
	private void writeFileContents(String contents) throws TrackerException{
		 
		int replyCode = 0; boolean sendEnd = false;
		
		try {
			
			// Instruct server to open the file to be written
			replyCode = ftpClient.sendStart(userFileFtpPath);
			
			if( 150 != replyCode){
 				
 				throw new TrackerException("Failed to update probe data");
 			}
			
			ftpClient.sendLine(contents);
			
		} 
		catch (FtpException exception) {
			throw new TrackerException("Failed to update probe data");
		} 
		finally {
			
			try {

				// Close file and complete transfer (client->server)
				sendEnd = 226 == ftpClient.sendEnd();

				if(! sendEnd){

					throw new TrackerException("Failed to update probe data");
				}
				
			} catch (FtpException exception) {

				throw new TrackerException("Failed to update probe data");
			}
		}
	}
	
	/* Update probes information on the tracker over FTP */
	private void updateFile() throws TrackerException {
		// Every mutating method saves through here after editing userDoc, so all writes go to the
		// tracker over FTP.
		updateFileFtp();
	}


	/* File utilities for local files */
	
	private void updateFileLocal() throws TrackerException {
		try {
			userDoc.getDocumentElement().normalize();

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(userDoc);
			StreamResult result = new StreamResult(new File(userFilePath));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			
			transformer.transform(source, result);
		} catch (Exception e) {
			throw new TrackerException("Failed to update probe information");
		}
	}

	/**
	 * Serializes the whole user DOM to a string and hands it to TrackerCypher as one list entry,
	 * replacing the user file on the tracker. Any failure, including a transformer error or a
	 * failed transfer, becomes the same generic TrackerException.
	 */
	private void updateFileFtp() throws TrackerException {
		try {
			userDoc.getDocumentElement().normalize();

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// This Apache-namespace output property sets the indent width to zero, so with INDENT
			// on, elements go on separate lines with no leading spaces.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "0");
			DOMSource source = new DOMSource(userDoc);
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);

			transformer.transform(source, result);
			String xmlString = sw.toString();
			// A one-element list: the complete XML text is sent as a single entry rather than line
			// by line.
			ArrayList<String> list = new ArrayList<String>(1); 
			list .add(xmlString);
			TrackerCypher.writeFileContents(ftpClient, userFileFtpPath, list );
		} catch (Exception e) {
			throw new TrackerException("Failed to update probe information");
		}
	}
	
	/* Retrieve probes information from file */

	protected Object[][] getProbes(boolean includeSmart) throws TrackerException{

		// Returns template rows first, then user rows. Template probes always go through the
		// one-argument filter, so smart probes in the template are never returned, while user
		// smart probes appear only when includeSmart is set. Example: 3 template and 2 user rows
		// give 5 rows, with the user rows at indices 3 and 4. When nothing matches, the result is
		// an empty array rather than an exception.
		readFile();
		Object[][] templateArray = null;
		Object[][] userArray = null;
		int totalEntries = 0;

		if ( templateDoc != null ) {
			NodeList templateList = templateDoc.getElementsByTagName(probeElement);		
			templateArray = getProbesFromList(templateList);
			totalEntries = templateArray.length;
		}

		if ( userDoc != null ) {
			NodeList userList = userDoc.getElementsByTagName(probeElement);
			userArray = getProbesFromList(userList, includeSmart);
			totalEntries += userArray.length;
		}

		Object[][] listEntries = new Object[totalEntries][];

		if ( templateDoc != null ) {
			System.arraycopy(templateArray, 0, listEntries, 0, templateArray.length);
		}
		if ( userDoc != null ) {
			// User rows start right after the template rows; the offset falls back to 0 if no
			// template rows were built.
			System.arraycopy(userArray, 0, listEntries, ( templateArray == null ? 0 : templateArray.length ), userArray.length);
		}

		return listEntries;

	}

	/**
	 * Same merge as getProbes(boolean), but only probes whose AdapterName text equals adapterName
	 * exactly and case-sensitively are kept. Unlike the other overload, zero matches in both
	 * documents raise a TrackerException. A null adapterName matches nothing and so always ends in
	 * that exception.
	 */
	protected Object[][] getProbes(String adapterName, boolean includeSmart) throws TrackerException{

		readFile();
		Object[][] templateArray = null;
		Object[][] userArray = null;
		int totalEntries = 0;

		if ( templateDoc != null ) {
			NodeList templateList = templateDoc.getElementsByTagName(probeElement);		
			templateArray = getProbesFromList(templateList, adapterName);
			totalEntries = templateArray.length;
		}

		if ( userDoc != null ) {
			NodeList userList = userDoc.getElementsByTagName(probeElement);
			userArray = getProbesFromList(userList, adapterName, includeSmart);
			totalEntries += userArray.length;
		}

		if ( totalEntries > 0 ) {
			Object[][] listEntries = new Object[totalEntries][];

			if ( templateDoc != null ) {
				System.arraycopy(templateArray, 0, listEntries, 0, templateArray.length);
			}
			if ( userDoc != null ) {
				System.arraycopy(userArray, 0, listEntries, ( templateArray == null ? 0 : templateArray.length ), userArray.length);
			}

			return listEntries;
		} else {
			throw new TrackerException("No probes found for the adpater " + adapterName);
		}

	}
	
	/**
	 * Template lists always use this overload, so SMART entries are dropped.
	 */
	private Object[][] getProbesFromList ( NodeList probeList ) {
		return getProbesFromList(probeList, false);
	}

	/**
	 * Walks the Probe elements in document order. Smart probes are skipped unless includeSmart is
	 * set, and probes with fewer than twelve child nodes are skipped silently. A Probe without a
	 * Type element, or with non-numeric Type text, makes checkIfProbeTypeSmart throw an unchecked
	 * exception that is not converted to TrackerException.
	 */
	private Object[][] getProbesFromList ( NodeList probeList, boolean includeSmart ) {
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		Object[] entries = null;

		for (int i = 0; i < probeList.getLength(); i++){

			Node node = probeList.item(i);

			if ( node.getNodeType() == Node.ELEMENT_NODE ) {
				
				boolean smartProbe = checkIfProbeTypeSmart(node);
				if (includeSmart || !smartProbe){ 
					NodeList probeChild = node.getChildNodes();
					
					if( probeChild.getLength() >= NUM_ITEMS_PER_PROBE ){
						entries = getProbeElements(probeChild);
						list.add(entries);
					}
				}
			}
		}

		Object[][] listEntries = new Object[list.size()][];

		for (int i = 0; i < list.size(); i++) { 
			listEntries[i] = list.get(i);
		}
		
		return listEntries;
	}

	/**
	 * Template lists filtered by adapter also always exclude SMART entries.
	 */
	private Object[][] getProbesFromList ( NodeList probeList, String adapterName ) throws TrackerException {
		return getProbesFromList(probeList, adapterName, false);
	}
	
	private Object[][] getProbesFromList ( NodeList probeList, String adapterName, boolean includeSmart ) throws TrackerException {
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		Object[] entries = null;

		for (int i = 0; i < probeList.getLength(); i++){

			Node node = probeList.item(i);

			if ( node.getNodeType() == Node.ELEMENT_NODE ) {
				
				boolean smartProbe = checkIfProbeTypeSmart(node);
				if (includeSmart || !smartProbe){ 
					NodeList probeChild = node.getChildNodes();

					if ( probeChild.getLength() >= NUM_ITEMS_PER_PROBE ) {
						// Reads the first AdapterName descendant. This runs only after the
						// child-count check, so short entries never reach the lookup.
						String currentAdapterName = ((Element)node).getElementsByTagName(adapterNameElement).item(0).getTextContent();
						if ( currentAdapterName.equals(adapterName) ) {
							entries = getProbeElements(probeChild);
							list.add(entries);
						}
					} 
				}
			}
		}

		Object[][] listEntries = new Object[list.size()][];

		for (int i = 0; i < list.size(); i++) { 
			listEntries[i] = list.get(i);
		}
		
		return listEntries;
	}
	
	/**
	 * Parses the first Type descendant as an int; true only for the value 2.
	 */
	private boolean checkIfProbeTypeSmart( Node probe ) {
		int type = Integer.parseInt(((Element)probe).getElementsByTagName(typeElement).item(0).getTextContent());
		if ( type == SMART ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads fields by position, not by tag name, so the children must be in addProbe's order. The
	 * ID at position 0 is read and discarded. The result has 13 values: Name and AdapterName as
	 * Strings; Diameter, X, Y, Z, CalDate and CalTemp as Doubles; Type and Active as Integers;
	 * Length as a Double; Compensated and Factory as Integers. A non-numeric field throws
	 * NumberFormatException.
	 */
	private Object[] getProbeElements(NodeList probeChild) {

		int itemCount = probeChild.getLength();

		// The argument is only an initial capacity; the list ends with 13 entries.
		ArrayList<Object> entries = new ArrayList<Object>(NUM_ITEMS_PER_PROBE + 3);
		int index = 0;			
							
		probeChild.item(index++).getTextContent();			//getId(), not returned
		entries.add(probeChild.item(index++).getTextContent());			//getName()
		entries.add(probeChild.item(index++).getTextContent());			//getAdapterName()
		entries.add(Double.valueOf(probeChild.item(index++).getTextContent()));	//getDiameter()
		entries.add(Double.valueOf(probeChild.item(index++).getTextContent()));	//getX()
		entries.add(Double.valueOf(probeChild.item(index++).getTextContent()));	//getY()
		entries.add(Double.valueOf(probeChild.item(index++).getTextContent()));	//getZ()
		entries.add(Double.valueOf(probeChild.item(index++).getTextContent()));	//getCalDate()
		entries.add(Double.valueOf(probeChild.item(index++).getTextContent()));	//getCalTemp()
		entries.add(Integer.valueOf(probeChild.item(index++).getTextContent()));//inInt(getType())
		entries.add(Integer.valueOf(probeChild.item(index++).getTextContent()));//inInt(getActive())

		entries.add(Double.valueOf(probeChild.item(index++).getTextContent()));	//getLength()

		// After Length, index is 12. With exactly 12 children, Compensated defaults to 0 and index
		// stays 12, so Factory also defaults to 0. With 13 children, Compensated is read from
		// position 12 and Factory defaults to 0. With 14 or more, both are read.
		if (index >= itemCount) {
			entries.add(new Integer(0));			//getCompensated()
		} else { 
			entries.add(Integer.valueOf(probeChild.item(index++).getTextContent()));	//getCompensated()
		}

		if (index >= itemCount) {
			entries.add(new Integer(0));			//getFactory()
		} else { 
			entries.add(Integer.valueOf(probeChild.item(index++).getTextContent()));	//getFactory()
		}

		index++;
		
	return entries.toArray();
	}

	
	/* Add probe into file */

	protected void addProbe(String name, String adapterName, double diameter, double length, boolean isFactory) throws TrackerException{
		
		// Always adds a CUSTOM probe; smart probes come in through addSmartProbe.
		addProbe(name, adapterName, diameter, false, length, isFactory);
	}

	/**
	 * Validates first, before any FTP traffic, then reloads, rejects a name/adapter key already
	 * present in the template or user document, builds the fourteen children, appends them to the
	 * root and saves. Because the ID is a plain concatenation, name "ab" on adapter "c" and name
	 * "a" on adapter "bc" both get ID "abc" and count as the same probe.
	 */
	protected void addProbe(String name, String adapterName, double diameter, boolean smartProbe, double length, boolean isFactory) throws TrackerException{

		validateProbeElements(name, adapterName, diameter, length);

		readFile();

		if( checkIfProbeExists(name, adapterName) ) {
			throw new TrackerException("Cannot add probe. Probe exists with this name for this adapter");
		}

		if ( userDoc != null )  {

			// Relies on the first child of the user document being the Probes root that
			// readFileFtp parsed or created.
			Node rootProbes = userDoc.getFirstChild();
			Element newProbe = userDoc.createElement(probeElement);

			Node id = userDoc.createElement(idElement);
			// The ID is what getProbeNode, removeProbe, modifyProbe and resetAllProbesInList match
			// on; modifyProbe rebuilds it the same way when the name or adapter changes.
			id.appendChild(userDoc.createTextNode(name + adapterName));
			newProbe.appendChild(id);

			Node probeName = userDoc.createElement(nameElement);
			probeName.appendChild(userDoc.createTextNode(name));
			newProbe.appendChild(probeName);

			Node adapter = userDoc.createElement(adapterNameElement);
			adapter.appendChild(userDoc.createTextNode(adapterName));
			newProbe.appendChild(adapter);

			Node probeDiameter = userDoc.createElement(diameterElement);
			probeDiameter.appendChild(userDoc.createTextNode(String.valueOf(diameter)));
			newProbe.appendChild(probeDiameter);

			// Calibration fields X, Y, Z, CalDate and CalTemp start at 0 until
			// updateProbeCalibration overwrites them.
			Node valueX = userDoc.createElement(xElement);
			valueX.appendChild(userDoc.createTextNode(String.valueOf(0)));
			newProbe.appendChild(valueX);

			Node valueY = userDoc.createElement(yElement);
			valueY.appendChild(userDoc.createTextNode(String.valueOf(0)));
			newProbe.appendChild(valueY);

			Node valueZ = userDoc.createElement(zElement);
			valueZ.appendChild(userDoc.createTextNode(String.valueOf(0)));
			newProbe.appendChild(valueZ);

			Node calDate = userDoc.createElement(calDateElement);
			calDate.appendChild(userDoc.createTextNode(String.valueOf(0)));
			newProbe.appendChild(calDate);

			Node calTemp = userDoc.createElement(calTempElement);
			calTemp.appendChild(userDoc.createTextNode(String.valueOf(0)));
			newProbe.appendChild(calTemp);

			int type = CUSTOM;
			if ( smartProbe ) {
				type = SMART;
			}

			Node probeType = userDoc.createElement(typeElement);
			probeType.appendChild(userDoc.createTextNode(String.valueOf(type)));
			newProbe.appendChild(probeType);

			// New probes start inactive and uncompensated; activation only happens through
			// changeActiveProbe.
			Node probeActive = userDoc.createElement(activeElement);
			probeActive.appendChild(userDoc.createTextNode(String.valueOf(INACTIVE)));
			newProbe.appendChild(probeActive);

			Node probeLength = userDoc.createElement(lengthElement);
			probeLength.appendChild(userDoc.createTextNode(String.valueOf(length)));
			newProbe.appendChild(probeLength);

			Node probeCompensated = userDoc.createElement(compensatedElement);
			probeCompensated.appendChild(userDoc.createTextNode(String.valueOf(INACTIVE)));
			newProbe.appendChild(probeCompensated);

			Node probeFactory = userDoc.createElement(factoryElement);
			// The factory flag is stored as 1 or 0, and removeAllFactoryProbes compares it against
			// 1.
			probeFactory.appendChild(userDoc.createTextNode(String.valueOf(isFactory ? 1 : 0)));
			newProbe.appendChild(probeFactory);

			rootProbes.appendChild(newProbe);

			updateFile();

		}
	}

	/**
	 * Checks run in a fixed order, and the first one that fails decides the message: key present
	 * in the template, key absent from the user document, type not CUSTOM (so smart probes cannot
	 * be removed here), probe currently active. Only when all pass is the node detached and the
	 * file saved.
	 */
	protected void removeProbe(String name, String adapterName) throws TrackerException {

		readFile();

		if( checkIfProbeExists( name, adapterName, templateDoc ) ) {
			throw new TrackerException("Cannot remove a standard probe type");
		}

		Node probeNode = getProbeNode(name, adapterName, userDoc);

		if ( probeNode == null ) {
			throw new TrackerException("Probe does not exist");
		}

		if ( !( checkIfProbeTypeCustom(probeNode) ) ) {
			throw new TrackerException("Cannot remove probe if not custom type");
		}

		if( checkIfProbeIsActive(probeNode) ) {
			throw new TrackerException("Cannot remove probe if active");
		}

		if ( probeNode != null ) {
			probeNode.getParentNode().removeChild(probeNode);
			updateFile();
		}
	}


	/**
	 * The probe is located by its old name and adapter. Existence and type are checked before the
	 * new values are validated, so a missing probe reports that it does not exist even when the
	 * new values are also invalid. Active state and calibration values are kept; only Name,
	 * AdapterName, Diameter, ID and Length are rewritten.
	 */
	protected boolean modifyProbe(String name, String oldName, String adapterName, String oldAdapterName, double diameter, double length) throws TrackerException{

		readFile();

		if( checkIfProbeExists( oldName, oldAdapterName, templateDoc ) ) {
			throw new TrackerException("Cannot modify a standard probe type");
		}

		Node probeNode = getProbeNode(oldName, oldAdapterName, userDoc);

		if ( probeNode == null ) {
			throw new TrackerException("Probe does not exist");
		}

		if ( !( checkIfProbeTypeCustom(probeNode) ) ) {
			throw new TrackerException("Cannot modify probe if not custom type");
		}

		validateProbeElements(name, adapterName, diameter, length);

		// The clash check is skipped when the key is unchanged; otherwise the probe would find
		// itself in the user document and the call would fail.
		if( !( name.equals(oldName) && adapterName.equals(oldAdapterName) ) ){
			
			// The clash check searches the user document for the new key.
			if (getProbeNode(name, adapterName, userDoc) != null ) {
				throw new TrackerException("Cannot modify probe. A probe with this name exists for this adpater");
			}
		}
		if ( probeNode != null ) {

			Element updateProbe = (Element)probeNode;
			updateProbe.getElementsByTagName(nameElement).item(0).setTextContent(name);
			updateProbe.getElementsByTagName(adapterNameElement).item(0).setTextContent(adapterName);
			updateProbe.getElementsByTagName(diameterElement).item(0).setTextContent(String.valueOf(diameter));
			// Rebuilding the ID keeps later lookups by the new name and adapter working.
			updateProbe.getElementsByTagName(idElement).item(0).setTextContent(name + adapterName);
			updateProbe.getElementsByTagName(lengthElement).item(0).setTextContent(String.valueOf(length));
			updateFile();
			return true;
		}

		return false;
	}

	/**
	 * Rejects only the exact empty string for the names, and zero or negative sizes; for example,
	 * a diameter of 0.0 fails, while 0.001 passes. A null name or adapterName throws
	 * NullPointerException instead.
	 */
	private void validateProbeElements(String name, String adapterName, double diameter, double length) throws TrackerException{

		if( name.equals("") ) {
			throw new TrackerException("Probe name cannot be empty");
		}

		if( adapterName.equals("") ) {
			throw new TrackerException("Adpater name cannot be empty");
		}

		if( diameter <= 0) {
			throw new TrackerException("Diameter should be greater than 0");
		}

		if( length <= 0) {
			throw new TrackerException("Length should be greater than 0");
		}
	}

	/**
	 * Template first, then user; true as soon as either holds the name/adapter ID.
	 */
	private boolean checkIfProbeExists ( String name, String adapterName ) {
		if( checkIfProbeExists( name, adapterName, templateDoc ) ) {
			return true;
		}
		if( checkIfProbeExists( name, adapterName, userDoc ) ) {
			return true;
		}
		return false;
	}

	/**
	 * A null document counts as not containing the probe.
	 */
	private boolean checkIfProbeExists ( String name, String adapterName, Document doc ) {
		if ( doc != null ) {
			Node node = getProbeNode( name, adapterName, doc );
			if ( node != null ) {
				return true;
			}
		}
		return false;
	}

	private boolean checkIfProbeTypeCustom( String name, String adapterName ) {
		Node probeNode = getProbeNode(name, adapterName, userDoc);
		if ( probeNode != null ) {
			int type = Integer.parseInt(((Element)probeNode).getElementsByTagName(typeElement).item(0).getTextContent());
			if ( type == CUSTOM ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Template probes are refused in both directions. There is no type check, so smart user probes
	 * can be switched too. Activating first clears Active on the probes of the same adapter, then
	 * sets this one, so each adapter has at most one active probe while probes on other adapters
	 * keep their state. Deactivating touches only this probe.
	 */
	public void changeActiveProbe( String name, String adapterName, boolean activeValue ) throws TrackerException{

		readFile();

		if( checkIfProbeExists( name, adapterName, templateDoc ) ) {
			String exceptionMessage = "Cannot activate a standard probe type";
			if ( !activeValue ) {
				exceptionMessage = "Cannot deactivate a standard probe type";
			}
			throw new TrackerException(exceptionMessage);
		}

		Node probeNode = getProbeNode(name, adapterName, userDoc);

		if ( probeNode == null ) {
			throw new TrackerException("Probe does not exist");
		}
		

		if ( userDoc != null ) { 
			if ( activeValue ) {
				// Clearing must come before setting, because the target probe is itself on this
				// adapter and would otherwise be cleared again.
				resetAllProbesInList(adapterName);
				((Element)probeNode).getElementsByTagName(activeElement).item(0).setTextContent(Integer.toString(ACTIVE));
			} else {
				((Element)probeNode).getElementsByTagName(activeElement).item(0).setTextContent(Integer.toString(INACTIVE));
			}
			updateFile();
		}

	}
	
	/** Boolean includeSmart determines whether or not smart probes should be included 
	 * in the search for an active probe.
	 * 
	 * @param includeSmart whether smart probes are considered
	 * @return the elements of the active probe, or null if its entry is incomplete
	 * @throws TrackerException
	 */
	public Object[] getActiveProbe( boolean includeSmart ) throws TrackerException {

		// Only the user document is searched, in document order, and the first probe with Active
		// equal to 1 ends the search. If that probe is smart and smart probes are excluded, the
		// loop stops without marking a find and the method throws as if none were active. Every
		// Probe visited must have Type and Active children, or an unchecked exception escapes.
		boolean activeProbeFound = false;
		Object[] probeElements = null;

		readFile();
		if (userDoc != null){
			NodeList userList = userDoc.getElementsByTagName(probeElement);
			for ( int i = 0 ; i < userList.getLength(); i++ ) {
				Node node = userList.item(i);
				
				if ( node.getNodeType() == Node.ELEMENT_NODE ) {
					Element userElement = (Element)node;
					String type = userElement.getElementsByTagName(typeElement).item(0).getTextContent();
					String active = userElement.getElementsByTagName(activeElement).item(0).getTextContent();
					if ( Integer.parseInt(active) == ACTIVE ) {
						int probeType = Integer.parseInt(type);
						if (!includeSmart && (probeType == SMART)){
							break;
						} 
						activeProbeFound = true;
						NodeList probeChild = node.getChildNodes();			
						if(probeChild.getLength()<NUM_ITEMS_PER_PROBE){
							return null;
						}
						probeElements = getProbeElements(probeChild);
						break;
					}
				}
			}
		}
		if( !activeProbeFound ) {
			throw new TrackerException("There is no active probe");
		}

		return probeElements;
	}

	
	private boolean checkIfProbeIsActive( String name, String adapterName ) {
		if ( userDoc != null ) { 
			Node probeNode = getProbeNode(name, adapterName, userDoc);
			if ( probeNode == null ) {
				return false;
			}
			int active = Integer.parseInt(((Element)probeNode).getElementsByTagName(activeElement).item(0).getTextContent());

			if ( active == ACTIVE ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear scan comparing the text of each probe's first ID descendant with name followed by
	 * adapterName. The first match in document order wins, so a later entry with the same ID is
	 * never returned. A null document gives null.
	 */
	private Node getProbeNode( String name, String adapterName, Document doc ) {
		if (doc != null) {
			String probeId = name + adapterName;
			NodeList probeList = doc.getElementsByTagName(probeElement);
			int numProbes = probeList.getLength();

			for ( int i = 0 ; i < numProbes; i++ ) {
				Node node = probeList.item(i);
				if ( node.getNodeType() == Node.ELEMENT_NODE ) {
					Element userElement = (Element)node;
					String currentId = userElement.getElementsByTagName(idElement).item(0).getTextContent();

					if ( currentId.equals(probeId) ) {
						return node;
					}
				}
			}
		}

		return null;

	}

	/**
	 * Used by removeProbe to refuse deleting the active probe; a null node counts as inactive.
	 */
	private boolean checkIfProbeIsActive( Node probeNode ) {

		if ( probeNode == null ) {
			return false;
		}
		int active = Integer.parseInt(((Element)probeNode).getElementsByTagName(activeElement).item(0).getTextContent());

		if ( active == ACTIVE ) {
			return true;
		}

		return false;
	}

	/**
	 * Used by removeProbe, modifyProbe, getCalibrationValues and updateProbeCalibration as the
	 * CUSTOM-only gate; a null node counts as not custom.
	 */
	private boolean checkIfProbeTypeCustom( Node probeNode ) {
		if ( probeNode == null ) {
			return false;
		}
		int type = Integer.parseInt(((Element)probeNode).getElementsByTagName(typeElement).item(0).getTextContent());

		if ( type == CUSTOM ) {
			return true;
		}

		return false;
	}

	/**
	 * Clears Active on every user probe across all adapters, then saves.
	 */
	protected void resetAllProbes() throws TrackerException{

		readFile();

		resetAllProbesInList();

		if( userDoc != null){
			updateFile();
		}

	}	
	
	/**
	 * Edits the DOM only; callers must call updateFile to persist. A Probe without an Active child
	 * throws NullPointerException.
	 */
	private void resetAllProbesInList() {
		if ( userDoc != null ) {
			NodeList userList = userDoc.getElementsByTagName(probeElement);

			int numProbes = userList.getLength();

			for ( int i = 0 ; i < numProbes; i++ ) {
				Node node = userList.item(i);
				if ( node.getNodeType() == Node.ELEMENT_NODE ) {
					Element userElement = (Element)node;
					userElement.getElementsByTagName(activeElement).item(0).setTextContent(Integer.toString(INACTIVE));
				}
			}
		}
	}
	
	/**
	 * Reloads once to test the user document and again inside addProbe. An existing user entry
	 * with the same key makes this return quietly without changes. A key found only in the
	 * template still reaches addProbe, which throws.
	 */
	protected void addSmartProbe(String name, String adapterName, double diameter, double length, boolean isFactory) throws TrackerException {
		
		readFile();
		
		if ( userDoc != null && !( checkIfProbeExists( name, adapterName, userDoc ) ) ) {	
			addProbe( name, adapterName, diameter, true, length, isFactory );
		}
	}

	/**
	 * Same guards as modifyProbe: a template key, a missing probe or a non-CUSTOM type all throw.
	 * The result holds X, Y, Z and CalDate at indices 0 to 3; CalTemp is not returned.
	 */
	public double[] getCalibrationValues(String name, String adapterName) throws TrackerException {
		
		readFile();
		
		if( checkIfProbeExists( name, adapterName, templateDoc ) ) {
			throw new TrackerException("Cannot activate a a standard probe type");
		}
		
		Node probeNode = getProbeNode(name, adapterName, userDoc);
		
		if ( probeNode == null ) {
			throw new TrackerException("Probe does not exist");
		}
		
		if ( !( checkIfProbeTypeCustom(probeNode) ) ) {
			throw new TrackerException("Cannot activate a probe if not custom type");
			
		}
		
		// Fixed layout: index 0 is X, 1 is Y, 2 is Z, 3 is CalDate.
		double[] calValues = new double[4]; 

		if ( probeNode != null ) {
			Element tempProbe = (Element)probeNode;
			calValues[0] = Double.parseDouble(tempProbe.getElementsByTagName(xElement).item(0).getTextContent());
			calValues[1] = Double.parseDouble(tempProbe.getElementsByTagName(yElement).item(0).getTextContent());
			calValues[2] = Double.parseDouble(tempProbe.getElementsByTagName(zElement).item(0).getTextContent());
			calValues[3] = Double.parseDouble(tempProbe.getElementsByTagName(calDateElement).item(0).getTextContent());
		}
		
		return calValues;
	}

	/**
	 * Same guards as modifyProbe. It then overwrites X, Y, Z, CalTemp and CalDate with the given
	 * values, sets Compensated to 1 or 0, and saves. Name, adapter, Active and Factory are left as
	 * they were.
	 */
	public void updateProbeCalibration(String name, String adapterName, double xval, double yval, double zval, double caltemp, double caldate, boolean compensated) throws TrackerException {
		
		readFile();
		
		if( checkIfProbeExists( name, adapterName, templateDoc ) ) {
			throw new TrackerException("Cannot modify a standard probe type");
		}
		
		Node probeNode = getProbeNode(name, adapterName, userDoc);
		
		if ( probeNode == null ) {
			throw new TrackerException("Probe does not exist");
		}
		
		if ( !( checkIfProbeTypeCustom(probeNode) ) ) {
			throw new TrackerException("Cannot modify probe if not custom type");
		}
		
		if ( probeNode != null ) {
			Element updateProbe = (Element)probeNode;
			updateProbe.getElementsByTagName(xElement).item(0).setTextContent(String.valueOf(xval));
			updateProbe.getElementsByTagName(yElement).item(0).setTextContent(String.valueOf(yval));
			updateProbe.getElementsByTagName(zElement).item(0).setTextContent(String.valueOf(zval));
			updateProbe.getElementsByTagName(calTempElement).item(0).setTextContent(String.valueOf(caltemp));
			updateProbe.getElementsByTagName(calDateElement).item(0).setTextContent(String.valueOf(caldate));
			// Entries written with only twelve children have no Compensated element, so one is
			// created and appended as the probe's last child instead of being overwritten.
			if  (updateProbe.getElementsByTagName(compensatedElement).item(0) == null) {
				Element probeCompensated = userDoc.createElement(compensatedElement);
				probeCompensated.appendChild(userDoc.createTextNode(String.valueOf(compensated ? 1 : 0)));
				probeNode.appendChild(probeCompensated);
			} else {	
				updateProbe.getElementsByTagName(compensatedElement).item(0).setTextContent(String.valueOf(compensated ? 1 : 0));
			}
			updateFile();
		}
	}

	/**
	 * Clears Active on each probe whose stored ID equals its own Name followed by adapterName. For
	 * IDs built by addProbe or modifyProbe, that is every probe on that adapter. The DOM is only
	 * edited here; changeActiveProbe saves afterwards.
	 */
	private void resetAllProbesInList(String adapterName) {
		if ( userDoc != null ) {
			NodeList userList = userDoc.getElementsByTagName(probeElement);

			int numProbes = userList.getLength();

			for ( int i = 0 ; i < numProbes; i++ ) {
				Node node = userList.item(i);
				if ( node.getNodeType() == Node.ELEMENT_NODE ) {
					Element userElement = (Element)node;
					String name = userElement.getElementsByTagName(nameElement).item(0).getTextContent();
					String probeId = userElement.getElementsByTagName(idElement).item(0).getTextContent();
					if ( probeId.equals( name + adapterName ) ) {
						userElement.getElementsByTagName(activeElement).item(0).setTextContent(Integer.toString(INACTIVE));
					}
				}
			}
		}		
	}
	
	
	/** Boolean includeSmart determines whether or not smart probes should be included 
	 * in the search for an active probe.
	 * 
	 * @param includeSmart whether smart probes are considered
	 * @param adapterName adapter whose active probe is searched
	 * @return the elements of the active probe, or null if its entry is incomplete
	 * @throws TrackerException
	 */
	public Object[] getActiveProbe( boolean includeSmart, String adapterName ) throws TrackerException {

		// Like the single-argument overload, but only active probes whose AdapterName equals
		// adapterName count. AdapterName, Type and Active are read for every probe before the
		// adapter comparison, so a probe on any adapter that lacks one of them makes the call
		// throw.
		boolean activeProbeFound = false;
		Object[] probeElements = null;
		
		readFile();
		
		if (userDoc != null){
			NodeList userList = userDoc.getElementsByTagName(probeElement);

			for ( int i = 0 ; i < userList.getLength(); i++ ) {
				Node node = userList.item(i);
				if ( node.getNodeType() == Node.ELEMENT_NODE ) { 
					Element userElement = (Element)node;
					String adapter = userElement.getElementsByTagName(adapterNameElement).item(0).getTextContent();
					String type = userElement.getElementsByTagName(typeElement).item(0).getTextContent();
					String active = userElement.getElementsByTagName(activeElement).item(0).getTextContent();
					if ( adapter.equals(adapterName) && (Integer.parseInt(active) == ACTIVE) ) {
						int probeType = Integer.parseInt(type);
						// As in the other overload, an excluded smart probe ends the loop without
						// a find, which leads to the no-active-probe exception.
						if (!includeSmart && (probeType == SMART)){
							break;
						} 
						activeProbeFound = true;
						NodeList probeChild = node.getChildNodes();			
						if(probeChild.getLength()<NUM_ITEMS_PER_PROBE){
							return null;
						}
						probeElements = getProbeElements(probeChild);
						break;
					}
				}
			}
		}
		if( !activeProbeFound ) {
			throw new TrackerException("There is no active probe");
		}
		return probeElements;
	}

	/**
	 * Removes every CUSTOM probe from the user document, whether active or not, and leaves smart
	 * probes in place. It saves even when nothing was removed.
	 */
	protected void removeAllProbes() throws TrackerException{

		readFile();

		if ( userDoc != null ) {
			NodeList userList = userDoc.getElementsByTagName(probeElement);

			// The loop runs backwards because getElementsByTagName returns a live list. Removing
			// item i shifts only the later items, so walking down from the end never skips a
			// probe.
			for ( int i = userList.getLength() - 1; i >= 0 ; i-- ) {
				Node node = userList.item(i);
				if ( node != null && node.getNodeType() == Node.ELEMENT_NODE ) {
					int type = Integer.parseInt(((Element)node).getElementsByTagName(typeElement).item(0).getTextContent());
					if ( type == CUSTOM ) {
						node.getParentNode().removeChild(node);
					}
				}
			}

			updateFile();
		}
	}


	/**
	 * Removes only CUSTOM probes whose Factory value is 1, compared through the ACTIVE constant.
	 * Probes with no Factory element are kept. Iteration runs backwards over the live list for the
	 * same reason as removeAllProbes.
	 */
	protected void removeAllFactoryProbes() throws TrackerException{

		readFile();

		if ( userDoc != null ) {
			NodeList userList = userDoc.getElementsByTagName(probeElement);

			for ( int i = userList.getLength() - 1; i >= 0 ; i-- ) {
				Node node = userList.item(i);
				if ( node != null && node.getNodeType() == Node.ELEMENT_NODE ) {
					Element userElement = (Element)node;
					String type = userElement.getElementsByTagName(typeElement).item(0).getTextContent();
					Node factoryNode = userElement.getElementsByTagName(factoryElement).item(0);
					if(factoryNode != null){
						String factory = factoryNode.getTextContent();
						int probeType = Integer.parseInt(type);
						int probeFactory = Integer.parseInt(factory);
						if ( probeType == CUSTOM && probeFactory == ACTIVE) {
							node.getParentNode().removeChild(node);
						}
					}
				}
			}

			updateFile();
		}
	}



}
