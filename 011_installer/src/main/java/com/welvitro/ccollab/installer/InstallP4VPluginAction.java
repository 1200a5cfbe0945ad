/*
 * Install action that adds the tool definitions shipped in the installation directory to the
 * user's custom tools XML file in the home directory. On macOS both the settings folder and the
 * source file differ. install first checks that both files are usable and copies the source over a
 * near-empty preference file. Otherwise it parses both files and succeeds without writing if a
 * tool with the command ccollabgui already exists. If not, it appends every CustomToolDef from the
 * source under the first CustomToolDefList, drops entries whose command is ccollab or p4collab,
 * and writes the result back through a temp file. A false return reports failure to the installer.
 */
package com.welvitro.ccollab.installer;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * This action installs Code Collaborator as a custom tool to P4V.
 */
public class InstallP4VPluginAction extends AbstractInstallAction {
	
	private static final String PERFORCE_SETTINGS_DIRECTORY_MAC = "Library/Preferences/com.perforce.P4V/";
	private static final String PERFORCE_SETTINGS_DIRECTORY  = ".p4qt";
	private static final String CUSTOMTOOLS_CONFIG_FILENAME = "customtools.xml";
	private static final String PERFORCE_TOOLS_FILENAME = "P4V-Tools-Import.xml";
	private static final String PERFORCE_TOOLS_FILENAME_MAC = "P4V-Tools-Import-Mac.xml";
	
	/**
	 * Raised when a tool definition has no Command element. Callers log its message.
	 */
	static private class PreferenceFormatException extends Exception {
		private static final long serialVersionUID = 1L;

		public PreferenceFormatException(String message) {
			super(message);
		}
	}
	
	@Override
	public boolean install(InstallerContext context) throws UserCanceledException {
		File preferenceFile = locatePreferenceFile();
		// A missing, unreadable or read-only preference file ends the action with failure and
		// nothing changed.
		if(!preferenceFile.exists() || !preferenceFile.canRead() || !preferenceFile.canWrite())
			return /*abort and let the user know*/false;
		
		File toolsXmlFile = new File(context.getInstallationDirectory(), PERFORCE_TOOLS_FILENAME);
		if(Util.isMacOS())
			toolsXmlFile = new File(context.getInstallationDirectory(), PERFORCE_TOOLS_FILENAME_MAC);
		if(!toolsXmlFile.exists() || !toolsXmlFile.canRead())
			return /*abort and let the user know*/false;
		
		// Detect and deal with the empty file case: a preference file shorter than 3 bytes is treated as empty.
		if(3 > preferenceFile.length()) {
			// Copy the tools file over the empty preference file.
			try {
				// A file of 0, 1 or 2 bytes is taken as empty, so the shipped file replaces it
				// whole. If the copy fails, the error is logged and the code falls through to
				// parsing the short file.
				FileUtils.copyFile(toolsXmlFile, preferenceFile);
				return true;
			}
			catch (IOException ioe) {
				// Keep going.
				Util.logError(this, "Couldn't overwrite empty customtools.xml file");
				Util.logError(this, ioe.getMessage());
			}
		}
		
		Document preferenceDoc = parseXmlDocument(preferenceFile);
		if(null == preferenceDoc)
			return false;
		
		try {
			// An existing ccollabgui tool counts as already installed, so nothing is written and
			// the action succeeds.
			if(hasCodeCollaborator(preferenceDoc)) {
				return true;
			}
		} catch (PreferenceFormatException pfe) {
			Util.logError(this, pfe.getMessage());
			return false;
		}
		
		NodeList parentNodes = preferenceDoc.getElementsByTagName("CustomToolDefList");
		if(parentNodes.getLength() == 0) {
			Util.logError(this, "Unsupported Perforce preference format.");
			return false;
		}
		// Only the first CustomToolDefList receives the new entries.
		Node parentNode = parentNodes.item(0);
		
		Document toolsDoc = parseXmlDocument(toolsXmlFile);
		if(null == toolsDoc)
			return false;
		NodeList list = toolsDoc.getElementsByTagName("CustomToolDef");
		for(int i = 0; i < list.getLength(); i++) {
			Node nodeToImport = list.item(i);
			// importNode with deep set to true copies each definition and all its children into
			// the preference document. appendChild needs this because a node owned by one document
			// cannot be added to another.
			Node importedNode = preferenceDoc.importNode(nodeToImport, true);
			parentNode.appendChild(importedNode);
		}

		try {
			// Runs after the import and scans every definition, including the ones just added. A
			// format error here is only logged, and the file is still written.
			removeOldCodeCollaborator(preferenceDoc);
		} catch (PreferenceFormatException pfe) {
			Util.logError(this, pfe.getMessage());
		}
		
		return writePreferenceFile(preferenceDoc, preferenceFile);
	}

	private void removeOldCodeCollaborator(Document preferenceDoc) throws PreferenceFormatException {
		NodeList nodeList = preferenceDoc.getElementsByTagName("CustomToolDef");
		// The nodes are copied into a list first because the NodeList from getElementsByTagName is
		// live and would shift as definitions are removed.
		List<Node> toolNodes = new ArrayList<>(nodeList.getLength());
		for (int i = 0; i < nodeList.getLength(); i++) {
			toolNodes.add(nodeList.item(i));
		}
		
		for(Node toolDef: toolNodes) {
			Element toolElement = (Element)toolDef;
			NodeList commandNodes = toolElement.getElementsByTagName("Command");
			if(commandNodes.getLength() == 0)
				throw new PreferenceFormatException("Custom tool has more than one command.");
			
			Node commandNode = commandNodes.item(0);
			// Reads the first child of the first Command element as text and compares it by exact
			// string.
			Text text = (Text)commandNode.getFirstChild();
			if (text.getData().equals("ccollab") || text.getData().equals("p4collab")) {
				toolDef.getParentNode().removeChild(toolDef);
			}
		}
	}

	private boolean hasCodeCollaborator(Document preferenceDoc) throws PreferenceFormatException {
		if(null == preferenceDoc)
			return false;
		
		NodeList toolNodes = preferenceDoc.getElementsByTagName("CustomToolDef");
		
		for(int i = 0; i < toolNodes.getLength(); i++) {
			Node toolDef = toolNodes.item(i);
			Element toolElement = (Element)toolDef;
			NodeList commandNodes = toolElement.getElementsByTagName("Command");
			
			if(commandNodes.getLength() == 0)
				throw new PreferenceFormatException("Custom tool has more than one command.");
			
			Node commandNode = commandNodes.item(0);
			Text text = (Text)commandNode.getFirstChild();
			// A match on ccollabgui anywhere stops the scan at once. Definitions after it are not
			// checked for a Command element.
			if(text.getData().equals("ccollabgui"))
				return true;
		}

		return false;
	}

	private boolean writePreferenceFile(Document preferenceDoc, File preferenceFile){
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            // The temp file is created in the target's own folder and moved over it only after the
            // transform succeeds, so a transform error leaves the original file untouched.
            File tempFile = PathUtils.createTempFile("p4customtools", ".xml", preferenceFile.getParentFile());
            transformer.transform(new DOMSource(preferenceDoc), new StreamResult(tempFile));
            
            // Update customtools.xml with the temp file.
            if(preferenceFile.exists())
            	preferenceFile.delete();
            FileUtils.moveFile(tempFile, preferenceFile);
            
            return true;
		} catch (TransformerException e) {
			Util.logError(this, e.getMessage());
			return false;
		} catch (IOException e) {
			Util.logError(this, e.getMessage());
			return false;
		}
	}

	
	private File locatePreferenceFile() {
		String userHome = System.getProperty("user.home");
		File userHomeDirectory = new File(userHome);
		// P4V keeps its custom tools config file in a different folder on Mac.
		File perforceSettingsDirectory;
		if (Util.isMacOS()) {
			perforceSettingsDirectory = new File(userHomeDirectory, PERFORCE_SETTINGS_DIRECTORY_MAC);
		} else {
			perforceSettingsDirectory = new File(userHomeDirectory, PERFORCE_SETTINGS_DIRECTORY);
		}
		// Resolves to the custom tools file inside the settings folder under user.home; the folder
		// differs on macOS.
		return new File(perforceSettingsDirectory, CUSTOMTOOLS_CONFIG_FILENAME);
	}

	private Document parseXmlDocument(File documentFile) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			// Don't resolve external entities or DTDs.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException pce) {
			Util.logError(this, "Could not configure XML parser: " + pce.getMessage());
			return null;
		}
		Document contextDocument;
		// Any parse or read error is logged and gives null, which install treats as failure.
		try (FileInputStream in = new FileInputStream(documentFile)) {
			contextDocument = builder.parse(in);
			return contextDocument;
		} catch (SAXException e) {
			Util.logError(this, "XML error parsing file: " + e.getMessage());
			return null;
		} catch (IOException e) {
			Util.logError(this,  "Could not read file: " + e.getMessage());
			return null;
		}
	}
}
