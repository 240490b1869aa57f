package com.norsarel.platform.internal;

import com.norsarel.platform.PlatformException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is useful to create an xml formatted file containing optional
 * data used by this platform. Optional could mean from the point of it may
 * not be in any xml file that is parsed, or the data stored in a custom xml
 * format. 
 * 
 * To use this object, you must call the load method to read in data from
 * the file system if any. Then use the get/set methods to modify the data as
 * necessary. You must finally use the save method to flush the change to
 * persitant storgae. Use of this class outside of the save method affects in
 * memory/volatile data only. 
 * 
 */
public class VendorDataList
{
	/**
	 * Every store lives under this absolute folder, in a subfolder named after the store that
	 * holds <storeName>.xml; for example, "mfginfo" is stored as /vendor/mfginfo/mfginfo.xml.
	 */
	private final String STORE_FOLDER = "/vendor";
	private final String ROOT_XML_ELEMENT_NAME = "Root";
	private final String VENDOR_DATA_XML_ELEMENT_NAME = "VendorData";
	private final String LAST_MODIFIED_XML_ELEMENT_NAME = "LastModified";
	
	/**
	 * Name/value pairs kept in insertion order, which is also the order of the elements written by
	 * save. set keeps names unique, but load appends without checking, so a name read from file
	 * can sit beside one already held; get and remove act on the first match.
	 */
	private LinkedList<XmlAttribute> attributeList = new LinkedList<XmlAttribute>();
	
	public VendorDataList() 
	{
	}
	
	//Supporting private methods
	private Document createNewDoc() throws PlatformException
	{
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		try {docBuilder = docBuilderFactory.newDocumentBuilder();}
		catch (ParserConfigurationException e) 
		{
			throw new PlatformException(String.format("failed to create new doc builder : %s", e.getMessage()), e);
		}
		
        return docBuilder.newDocument();			
	}
	
	/**
	 * Layout written: Root holding LastModified (the time of this save) and VendorData, which has
	 * one child element per pair, in list order. Names become element names as given, so a name
	 * that is not a legal XML element name makes createElement throw.
	 */
	private void fillInDoc(Document doc) throws PlatformException
	{
		if (doc == null) {throw new IllegalArgumentException(String.format("null object passed in"));}
		
        Element rootElement = doc.createElement(this.ROOT_XML_ELEMENT_NAME);
        doc.appendChild(rootElement);
        
        Calendar calenderObj = GregorianCalendar.getInstance();
        // Zone-qualified local time at second precision; the same pattern is used for MfgDate in
        // MfgInfoWriter.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        Element lastModifiedElement = doc.createElement(LAST_MODIFIED_XML_ELEMENT_NAME);
        lastModifiedElement.appendChild(doc.createTextNode(sdf.format(calenderObj.getTime()) ));
        rootElement.appendChild(lastModifiedElement);
        
        Element vendorDataElement = doc.createElement(VENDOR_DATA_XML_ELEMENT_NAME);
        rootElement.appendChild(vendorDataElement);
        
        //fill in the vendor data element
        for (int i=0;i<attributeList.size();i++)
        {
			Element childElement = doc.createElement(attributeList.get(i).name);
			childElement.appendChild(doc.createTextNode(attributeList.get(i).value));
			vendorDataElement.appendChild(childElement);
		}
	}
	
	/**
	 * The document goes into the file returned by startNewTransaction. commitTransaction runs only
	 * after the transform succeeds; a transform failure cancels the transaction instead.
	 */
	private void writeDocToFile(Document doc, String outputFolder, String outputFileName) throws PlatformException
	{
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer;
        
        // The default transformer is an identity copy with no indentation.
        try {transformer = transformerFactory.newTransformer();}
        catch (TransformerConfigurationException e) 
        {
        	throw new PlatformException(String.format("failed to create xml transformer : %s", e.getMessage()), e);
		}
        
		TransactionSafeFile tsp = null;
        File transactionFile;
		try 
		{
			tsp = new TransactionSafeFile(outputFolder, outputFileName);
			transactionFile = tsp.startNewTransaction();
		} 
		catch (PlatformException e) 
		{
			// tsp is still null here when the TransactionSafeFile constructor itself threw.
			if (tsp != null) {tsp.cancelTransaction();}
			throw new PlatformException(String.format("failed to create %s : %s", outputFileName, e.getMessage()), e);
		}
		
		//create the empty transaction file before the transformer writes into it
		try {transactionFile.createNewFile();}
		catch (IOException e) 
		{
			tsp.cancelTransaction();
			throw new PlatformException(String.format("failed to create transaction file %s : %s", transactionFile.getAbsolutePath(), e.getMessage()), e);
		}
		
        DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(transactionFile);
		
        try {transformer.transform(source, result);}
		catch (TransformerException e) 
		{
			if (tsp != null) {tsp.cancelTransaction();}
			throw new PlatformException(String.format("transforming doc object to file failed : %s", e.getMessage()), e);
		}
        
        tsp.commitTransaction();
	}
	
	/**
	 * Set the value associated with a name. This method can be thought of as
	 * a partial set method because it does not write the info to file system on 
	 * its own (it still just stays in memory). The save method must also be 
	 * called to write this change to persistant file system (the save method writes
	 * out entire list anyway). 
	 *  
	 * @param name cannot be null
	 * @param value cannot be null
	 */
	public void set(String name, String value)
	{
		// Each remove drops one match and throws once none is left, which ends the loop. The pair
		// is then appended at the end, so setting an existing name also moves it to the end of the
		// list.
		if (name == null || value == null) {throw new IllegalArgumentException(String.format("null attribute name passed in"));}
		
		//while loop in case we had 2 of the same name for some reason
		try {while(true){this.remove(name);}}
		catch (PlatformException pe) 
		{
			//ok, no more entries with this name
		}
		
		XmlAttribute attribute = new XmlAttribute();
		attribute.name = name;
		attribute.value = value;
		
		attributeList.add(attribute);
	}
	
	/**
	 * Get the value associated with the name param. 
	 *  
	 * @param name must not be null
	 * @return the value stored under the name
	 * @throws PlatformException if no value is stored under the name
	 */
	public String get(String name) throws PlatformException
	{
		if (name == null) {throw new IllegalArgumentException(String.format("null attribute name passed in"));}
		
		for (int i=0;i<attributeList.size();i++)
		{
			// Returns the first match only.
			if (attributeList.get(i).name.equals(name)) {return attributeList.get(i).value;}
		}
		
		throw new PlatformException("no matching named-value found");
	}
	
	/**
	 * Remove the attribute from this class instance. This method can be thought of
	 * as a partial remove method because it does not remove it from the stored 
	 * file (the save method must also be called to write this change to persistant
	 * file system).
	 *  
	 * @param name cannot be null
	 * @throws PlatformException if no value is stored under the name
	 */
	public void remove(String name) throws PlatformException
	{
		// Removes only the first pair with this name and throws if there is none; set relies on
		// that throw to stop its loop.
		if (name == null) {throw new IllegalArgumentException("null name passed in");}
		
		for (int i=0;i<attributeList.size();i++)
		{
			if (attributeList.get(i).name.equals(name))
			{
				// remove(Object) takes the first element equal to the argument. XmlAttribute does
				// not override equals, so this is an identity match and removes exactly element i.
				this.attributeList.remove(attributeList.get(i));
				return;
			}
		}
		
		throw new PlatformException("no matching named-value found");
	}
	
	/**
	 * Add the attributes contained in the storeName file to the attributes
	 * already held by this instance. Note any attributes already loaded cannot
	 * be removed by this load method, they must be removed with the remove method.
	 * 
	 * @param storeName cannot be null
	 * @throws PlatformException
	 */
	public void load(String storeName) throws PlatformException
	{
		if (storeName == null) {throw new IllegalArgumentException(String.format("null store name passed in"));}
		
		// Uses the same folder and file naming as save, so a store saved under a name is read back
		// under that name.
		TransactionSafeFile tsp = new TransactionSafeFile(STORE_FOLDER + "/" + storeName, storeName + ".xml");
		
		File storeFile;
		try {storeFile = tsp.getReadOnlyFile();}
		catch (PlatformException e) 
		{
			// The store file may not exist yet, so a missing store surfaces here as a
			// PlatformException.
			throw new PlatformException(String.format("failed to get store file, may not exist : %s", e.getMessage()), e);
		}
		
		Document doc;
		try 
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder;
			docBuilder = docBuilderFactory.newDocumentBuilder();
			//never resolve external entities
			docBuilder.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String publicId, String systemId)
				{
					// Every external entity, including the DTD, resolves to empty input, so
					// parsing never reads files or network resources named in the document.
					return new InputSource(new StringReader(""));
				}
			});
			doc = docBuilder.parse("file://"+storeFile.getAbsolutePath());
		} 
		catch (SAXException e) {throw new PlatformException(String.format("failed to parse file : %s", e.getMessage()), e);} 
		catch (IOException e) {throw new PlatformException(String.format("failed to parse file : %s", e.getMessage()), e);}
		catch (ParserConfigurationException e) {throw new PlatformException(String.format("failed to parse file : %s", e.getMessage()), e);}
		
        // Only the first VendorData element is read. Each of its child nodes becomes one pair,
        // with the node name as the name and its first child's value as the value.
        NodeList nodelist = doc.getElementsByTagName(VENDOR_DATA_XML_ELEMENT_NAME);
        NodeList dataNodeList = nodelist.item(0).getChildNodes();
        
        for (int i=0;i<dataNodeList.getLength();i++)
        {
        	Node node = dataNodeList.item(i);

        	XmlAttribute attribute = new XmlAttribute();
        	
        	attribute.name = node.getNodeName();
        	attribute.value = node.getFirstChild() == null ? "" : node.getFirstChild().getNodeValue();
        	
        	attributeList.add(attribute);
        }		
	}
	
	/**
	 * Save the contents of the attributes map to a file whose name is the 
	 * storeName param. If the file already exists it will be overwritten. This
	 * method will write the entire list of named-values to the destination file
	 * so all desired attributes, i.e. ones loaded via the load method and/or 
	 * set by the set method need to exist in the attributes list at the time this
	 * method is called.
	 * 
	 * @param storeName cannot be null
	 * @throws PlatformException
	 */
	public void save(String storeName) throws PlatformException
	{
		if (storeName == null) {throw new IllegalArgumentException(String.format("null store name passed in"));}
		
		// The folder is created on first save. Permissions are widened only then, not on later
		// saves.
		File dirObjRef = new File(STORE_FOLDER + "/" + storeName);
		if (!dirObjRef.exists())
		{
			dirObjRef.mkdir();
			
			try {FileAccess.addPermissions(dirObjRef.getAbsolutePath(), true, true, true);}
			catch (PlatformException e) 
			{
				throw new PlatformException(String.format("couldn't open up permissions of [%s]", dirObjRef.getAbsolutePath()), e);
			}
		}
		
		// The mkdir result is not checked above. This test catches a failed mkdir, and also a
		// plain file already sitting at that path.
		if (!dirObjRef.exists() || !dirObjRef.isDirectory()) 
		{
			throw new PlatformException(String.format("[%s] either doesn't exist or is not a dir", dirObjRef.getName()));
		}

		try 
		{
			// Order matters: build, fill, then write. Because the whole list is written, the saved
			// file holds exactly the pairs held now.
			Document doc = createNewDoc();
	        fillInDoc(doc);	        
	        writeDocToFile(doc, STORE_FOLDER + "/" + storeName, storeName + ".xml");	        
		} 
		catch (PlatformException e) 
		{
			throw new PlatformException(String.format("failed filling in/writing xml doc", dirObjRef.getName()), e);
		}
	}
	
	/**
	 * Plain holder with no equals override; remove depends on identity comparison.
	 */
	class XmlAttribute
	{
		public String name;
		public String value;
	}
}
