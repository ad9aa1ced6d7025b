/*
 * Backs up deployed MVS targets by writing a shell script into the component version working
 * directory and then running it. The entry method first creates the script and an empty report
 * file, then parses the package manifest and fills PDSMapper from the container mapper file. It
 * writes a report whose root holds empty created, updated and deleted sections. It then appends
 * any tar and delete steps, closes the script and hands it to executeTempFile, which makes the
 * script executable and runs it. Most failures are printed and end the JVM with ERR_REC instead of
 * reaching the caller.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import com.ibm.jzos.PdsDirectory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BackupMVS extends Exception
// This utility prepares a backup of target resources for a delta deploy.
// It depends on the package manifest and the container mapper file.
// A shell script is generated in the working directory and executed, and a deltaDeployed.xml report is created.
{
	/**
	 * Exit status passed to System.exit when a step fails, for example a manifest parse error, an
	 * I/O error or a failed script run.
	 */
	private static final int ERR_REC = 8;
	/**
	 * These names are passed to getElementsByTagName on the manifest, so they must match its
	 * element names exactly, case included.
	 */
	private String CREATED_TAG = "created";
	private String DELETED_TAG = "deleted";
	private String UPDATED_TAG = "updated";
	private String CONTAINER_TAG = "container";
	private String RESOURCE_TAG = "resource";
	private String PROPERTY = "property";
	private String CHANGE_TYPE = "changeType";
	private String ADD_TYPE = "ADD";
	private String PDS_TYPE = "PDS";
	private String SEQUENTIAL_TYPE = "sequential";
	private String CONTAINER_TYPE = "type";
	private String CONTAINER_NAME = "name";
	private String CONTAINER_DEPLOY_TYPE = "deployType";
	private String MAP_TAG = "map";
	private String MAP_TYPE = "type";
	/**
	 * Both container names come from the same "name" attribute, read once from a sourceContainer
	 * element and once from a targetContainer element of a map entry.
	 */
	private String SOURCE_CONTAINER_NAME = "name";
	private String TARGET_CONTAINER_NAME = "name";
	private String RESOURCE_NAME = "name";
	private String RESOURCE_LAST_MODIFIED_TIMESTAMP = "lastModifiedTimestamp";
	private String RESOURCE_TYPE = "type";

	private static final String TWO_SLASHES = "//";
	private static final String SINGLE_QUOTE = "'";
	private static final String DOUBLE_QUOTES = "\"";
	private static final String OPEN_PARANTHESIS = "(";
	private static final String CLOSE_PARANTHESIS = ")";
	private static final String SINGLE_SPACE = " ";
	private static final String SEMI_COLON = ";";
	private static final String COPY_CMD = "cp ";
	private static final String COPY_OPTIONS_EXEC = "-X ";
	private static final String COPY_OPTIONS_BIN = "-B ";
	private static final String COPY_OPTIONS_TXT = "-T ";
	private static final String RM_CMD = "rm -r ";

	private String manifestFilePath = null;
	private String componentVersionWorkingDir = null;
 	private String containerMapperFilePath = null;
	private String verbose = null;
	private String backupName = null;
	/**
	 * executeTempFile rebuilds the script path from this field and runs it as "./" plus this name,
	 * so the name is resolved against the working directory.
	 */
	private String TEMP_FILE_NAME = "backup_temp.sh";
	private String deltaDeployedName = "deltaDeployed.xml";

	PdsDirectory dir = null;
	PdsDirectory.MemberInfo memberInfo = null;
	PdsDirectory.MemberInfo.Statistics pdsStatistics = null;
	List<String> memberList = new ArrayList<String> ();		
	List<Date> memberModDate = new ArrayList<Date>();
	List<String> memberModUserid = new ArrayList<String>();

	/**
	 * delCommand starts as the RM_CMD object itself, and BackupTargetFiles tests it against RM_CMD
	 * by reference to decide whether to write the tar and delete steps.
	 */
	String copyOptions = SINGLE_SPACE;
	String delCommand = RM_CMD;
 	String tarCommand;
 	
	/**
	 * Keys are source container names and values are target container names;
	 * readContainerMapperFile fills it.
	 */
	HashMap<String,String> PDSMapper = new HashMap<String,String>();

	/**
	 * Stores the paths without checking them; a null path shows up later in BackupTargetFiles,
	 * when a File is built from it.
	 */
	public BackupMVS(String manifestFilePath, String componentVersionWorkingDir,String containerMapperFilePath,
	                        String backupName) throws Exception {

		this.manifestFilePath = manifestFilePath;
		this.componentVersionWorkingDir = componentVersionWorkingDir;
		this.containerMapperFilePath = containerMapperFilePath;
		this.backupName = backupName;

		System.out.println("Manifest file : " + manifestFilePath);
		System.out.println("Component version working directory : " + componentVersionWorkingDir);
		System.out.println("Container Mapper file : " + containerMapperFilePath);
		System.out.println("Backup file : " + backupName);
	}

	/**
	 * Arguments: package manifest file, component version working directory, container mapper
	 * file and backup file name.
	 */
	public static void main(String[] args) throws Exception {
		// Needs at least four arguments; with fewer, an ArrayIndexOutOfBoundsException is thrown
		// before any file is written.
		new BackupMVS(args[0], args[1], args[2], args[3]).BackupTargetFiles();
	}

	public void BackupTargetFiles() throws Exception, IOException
	{
		File packageManifest = null;
		// new File throws NullPointerException for a null path, so this block turns a missing
		// manifest, mapper or working directory path into an Exception before any file is created.
		try
		{
			packageManifest = new File(manifestFilePath);
			File containerMapperFile = new File(containerMapperFilePath);
			File tempFile = new File(componentVersionWorkingDir);
		}
		catch(NullPointerException e)
		{
				throw new Exception(e.getMessage(), e);

		}

		// FileWriter truncates any existing backup_temp.sh, so each run starts the script from the
		// shebang line.
		File commandFile = new File(componentVersionWorkingDir + File.separator + TEMP_FILE_NAME );
//Create the backup shell script
		BufferedWriter commandWriter = new BufferedWriter (new FileWriter(commandFile.getAbsolutePath()));
		commandWriter.append("#!/bin/sh");
		commandWriter.newLine();

		//Setting the TAR command to be done on temporary dataset.
		tarCommand = "tar -cf " + backupName + " ";

//Create deltaDeployed.xml file
		File deltaDeployedXML = new File(componentVersionWorkingDir + File.separator + deltaDeployedName);
		// If the report already exists, createNewFile leaves it alone and returns false; the
		// transform below overwrites its content anyway.
		deltaDeployedXML.createNewFile();

		try{
			// Any earlier archive with the backup name is removed so that tar does not start from
			// an old file.
			File backupFile = new File(componentVersionWorkingDir + File.separator + backupName);
			if (backupFile.exists())
					backupFile.delete();

		}

		catch ( Exception exception )
		{
			throw new Exception(exception.getMessage(), exception);
		}


	  try
		{
			//create the document builder factory and specify the builder configuration
      DocumentBuilderFactory docBldrFactory = DocumentBuilderFactory.newInstance();
      // External general and parameter entities are turned off for the manifest parse; the same
      // builder later creates the report document.
      docBldrFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docBldrFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docBldrFactory.setIgnoringElementContentWhitespace(true);
      docBldrFactory.setCoalescing(true);
      docBldrFactory.setIgnoringComments(true);

			//parse input xml document
			DocumentBuilder docBldr = docBldrFactory.newDocumentBuilder();
			Document packageManifestDocument = docBldr.parse(packageManifest);

			//read the containerMapperFile
			readContainerMapperFile();
			System.out.println("mapping done");

			//delta deployed document
			Document deltaDeployed = docBldr.newDocument();
			// The report root is written as <manifest type="MANIFEST_REPORT"> with created,
			// updated and deleted children in that order.
			Element root = deltaDeployed.createElement("manifest");
			deltaDeployed.appendChild(root);
			Attr attrForManifest = deltaDeployed.createAttribute("type");
			attrForManifest.setValue("MANIFEST_REPORT");
			root.setAttributeNode(attrForManifest);

			Element created = deltaDeployed.createElement("created");
			Element updated = deltaDeployed.createElement("updated");
			Element deleted = deltaDeployed.createElement("deleted");
			root.appendChild(created);
			root.appendChild(updated);
			root.appendChild(deleted);

			NodeList createdNodes = packageManifestDocument.getElementsByTagName(CREATED_TAG);
			NodeList containerNodes = packageManifestDocument.getElementsByTagName(CONTAINER_TAG);
			NodeList deletedNodes = packageManifestDocument.getElementsByTagName(DELETED_TAG);
			NodeList[] nodeListArray = {createdNodes, containerNodes, deletedNodes};

			System.out.println("going to loop");

		  // Write in the delta deployed XML
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// The report is encoded as IBM-1047 (EBCDIC), the same encoding used to decode the
			// script's output in executeTempFile.
			transformer.setOutputProperty(OutputKeys.ENCODING, "IBM-1047");
			transformer.setOutputProperty(OutputKeys.METHOD,"xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			Source source = new DOMSource(deltaDeployed);
			Result result = new StreamResult(deltaDeployedXML);
			transformer.transform(source, result);


		  // != compares references, so this block runs only when delCommand points to a different
		  // String object than RM_CMD, even if the text is equal. Each addCommandCheck makes the
		  // script exit 99 when the command before it fails.
		  if(delCommand != RM_CMD)
				{
					commandWriter.append(tarCommand);
					commandWriter.newLine();
					addCommandCheck(commandWriter);
					commandWriter.newLine();
					addCommandCheck(commandWriter);

					//Append delete command
					commandWriter.append(delCommand);
					commandWriter.newLine();
					addCommandCheck(commandWriter);
					commandWriter.newLine();
				}


				// The script must be flushed and closed before executeTempFile, because it is run
				// from disk and unflushed lines would be missing.
				commandWriter.flush();
				commandWriter.close();

				executeTempFile();

		}
		//catches parser configuration errors
	  catch (ParserConfigurationException pce)
		{
			System.out.println(pce.getMessage());
			 System.exit(ERR_REC);

		}
		//catches I/O errors
		catch (IOException ioexception )
		{
		  System.out.println(ioexception.getMessage());
			 System.exit(ERR_REC);

		}
		//catches any other exception that occured
		catch (Exception e) {

				System.out.println(e.getMessage());
		 		 	System.exit(ERR_REC);
				}
}

	/**
	 * Copies each attribute of childNode onto Tag as a clone; DOM rejects setting an Attr that is
	 * still owned by another element (INUSE_ATTRIBUTE_ERR), so the original cannot be moved across
	 * directly.
	 */
	void copyAttributes(Node childNode, Element Tag, boolean deepCopy) {
	    NamedNodeMap childNodeAttributes = childNode.getAttributes();
	    for (int i = 0; i < childNodeAttributes.getLength(); i++) {
	      Attr node = (Attr) childNodeAttributes.item(i);
	      Tag.setAttributeNode((Attr) node.cloneNode(deepCopy));
	    }
	 }	

	/**
	 * Writes a shell test of $?, the status of the command written just before it, that stops the
	 * script with exit 99. executeTempFile treats 99 as a failure and exits with ERR_REC. A write
	 * error here is only printed, so the script can end up without this guard.
	 */
	private void addCommandCheck(BufferedWriter commandWriter){

			try
			{
				commandWriter.append("if [ $? != 0 ] ; then");
				commandWriter.newLine();
				commandWriter.append("exit 99");
				commandWriter.newLine();
				commandWriter.append("fi");
				commandWriter.newLine();

			}

			catch(IOException e)
			{
				e.printStackTrace();
			}


	}

	/**
	 * Same $? test as addCommandCheck, but it only echoes a message, so the script keeps going
	 * after a failed sequential copy.
	 */
	private void addCommandCheckIgnore(BufferedWriter commandWriter){

			try
			{
				commandWriter.append("if [ $? != 0 ] ; then");
				commandWriter.newLine();
				commandWriter.append("echo sequential file backup failed. Continuing the process as it might be because of file not exists");
				commandWriter.newLine();
				commandWriter.append("fi");
				commandWriter.newLine();

			}

			catch(IOException e)
			{
				e.printStackTrace();
			}


	}

	/**
	 * Runs in two steps: chmod +x on the script, then the script itself, both with workDir as the
	 * current directory.
	 */
	private void executeTempFile(){
		File workDir = new File(componentVersionWorkingDir);
		File tempFile = new File(componentVersionWorkingDir + File.separator + TEMP_FILE_NAME );
		String cmdArgs[]  = null;
		Process chmod = null;

			try
			{
				  	//chmod the temp script
						cmdArgs = new String[]{ "chmod","+x",tempFile.getAbsolutePath() };

						// stderr is merged into stdout so that a single loop can echo chmod's
						// messages; the loop reads until end of stream, then waitFor lets chmod
						// finish before the script runs.
						ProcessBuilder pb = new ProcessBuilder(cmdArgs);
						pb.directory(workDir);
						pb.redirectErrorStream(true);
						chmod = pb.start();

						InputStream iStream = chmod.getInputStream();
						int c;
						while((c= iStream.read())!=-1){
							 System.out.print((char)c);
						 }
							chmod.getOutputStream().close();
							chmod.waitFor();
						}
						catch ( InterruptedException ex ) {
							// The wrapping RuntimeException is caught by the catch (Exception) in
							// BackupTargetFiles, which prints it and exits with ERR_REC.
							throw new RuntimeException(ex);
						}
						catch ( Exception e ) {
							e.printStackTrace();
							System.exit(ERR_REC);
						}

//Execution of the backup script

		try {

				Process process = null;
				String line = null;
				int exitCode = -1;

				//Execute the Shell script
				ProcessBuilder processBuilder = new ProcessBuilder();
				processBuilder.directory(workDir);
				// The script is started directly, not through a shell, so it depends on its
				// #!/bin/sh line and on the execute bit set above.
				processBuilder.command("./" + TEMP_FILE_NAME);
				process = processBuilder.start();

				// Both streams are decoded as IBM-1047; stdout is read to its end first, then
				// stderr.
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream(),"IBM-1047"));
				BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream(),"IBM-1047"));

				while ((line = stdInput.readLine()) != null) {
					System.out.println(line);
				}
				stdInput.close();

				while ((line = stdError.readLine()) != null) {
					System.out.println(line);
				}

				process.waitFor();
				exitCode = process.exitValue();


				// A script that stopped at an addCommandCheck guard returns 99, which lands here,
				// prints the message and exits with ERR_REC; a status of 0 falls through to the
				// success message.
				if(exitCode >  0 ) {
					System.out.println("Copy from Datasets failed with exit code " + exitCode);
					while ((line = stdError.readLine()) != null) {
					System.out.println(line);
				 }
					System.exit(ERR_REC);
				}
				stdError.close();

				System.out.println("Copy to temp datasets success");
		 }
		 // catches IOException and Exception: prints the stack of exception, when one of them occurs.
		 catch (IOException e) {
			 e.printStackTrace();
					System.exit(ERR_REC);
		 }
		 catch (Exception e) {
			  e.printStackTrace();
				System.exit(ERR_REC);
		}
}

	/**
	 * Parses the mapper file with external entities turned off and fills PDSMapper. Within each
	 * map element, sourceContainer and targetContainer children are paired by position: the second
	 * sourceContainer's name maps to the second targetContainer's name. Parse and I/O errors are
	 * printed, and the method returns normally.
	 */
	private void readContainerMapperFile() {

			File inputFile = new File(containerMapperFilePath);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			try {
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(inputFile);
		        doc.getDocumentElement().normalize();

		        NodeList nList = doc.getElementsByTagName(MAP_TAG);
		        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode = nList.item(temp);

            if (nNode.getNodeType() == Node.ELEMENT_NODE) {

               Element eElement = (Element) nNode;
               NodeList sourceContainerList = eElement.getElementsByTagName("sourceContainer");
               NodeList targetContainerList = eElement.getElementsByTagName("targetContainer");
               String sourceContainerName = new String();
               String targetContainerName = new String();
                for (int count = 0; count < sourceContainerList.getLength(); count++) {

                    Node node1 = sourceContainerList.item(count);
                    if (node1.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node1;
                        sourceContainerName = element.getAttribute(SOURCE_CONTAINER_NAME);
                    }
                    Node node2 = targetContainerList.item(count);
                    if (node2.getNodeType() == Node.ELEMENT_NODE) {

                        Element element = (Element) node2;
                        targetContainerName = element.getAttribute(TARGET_CONTAINER_NAME);
                    }
						// A source name that appears again, in any map entry, replaces the target
						// stored for it before, so the last pairing read wins.
						PDSMapper.put(sourceContainerName,targetContainerName);
						}
					}
				}
			}
				catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();

			} catch (SAXException e) {

				e.printStackTrace();
			}

	}

}
