package com.ibm.torrotix.zos.deploy.common;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * This class used for parse the package manifest file 
 * 
 */
public class PackageManifestParser {
    private static final String DeletedTagName = "deleted"; 
    private static final String DataSetTagName = "container";
    private static final String MemberTagName = "resource";
    // for Property Tag which might appear on container or member in package manifest
    private static final String PropertyTagName = "property";
    private static final String InputsTagName = "inputs";
    private static final String InputTagName = "input";
    private static final String NameAttribute = "name";
    private static final String TypeAttribute = "type";
    private static final String DeployTypeAttribute = "deployType";
    private static final String packageManifestFileEncoding = "CP037";
    // for Property Tag in packagemanifest.xml
    private static final String PropertyTagNameAttribute = NameAttribute;
    private static final String PropertyTagValueAttribute = "value";
    // for Input Tag in packagemanifest.xml
    private static final String InputTagUrlAttribute = "url";
    private static final String InputTagNameAttribute = NameAttribute;
    private static final String InputTagVersionAttribute = "version";
    private static final String InputTagCompileTypeAttribute = "compileType";

    /**
     * Convert one versions relevant package manifest xml file to one set of DataSet object
     * @param packageManifestInputStream - the source package manifest file InputStream
     * @return the dataset set 
     * @throws XMLStreamException 
     */
    public static Set<DataSet> parseDeployedDatasets (InputStream packageManifestInputStream) throws XMLStreamException{
         // Keys are container names, with "_DELETE" appended for deleted containers. A
         // LinkedHashMap merges repeated containers and keeps the order in which each was first
         // seen.
         Map<String, DataSet> deployedDatasetMap = new LinkedHashMap<String, DataSet>();
        
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // External entities are disabled so the manifest cannot pull in content from outside the
        // stream.
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLEventReader eventReader4Dataset = null;
        
        try {
            // The manifest is decoded as code page 037 (EBCDIC).
            eventReader4Dataset = inputFactory.createXMLEventReader(packageManifestInputStream, packageManifestFileEncoding);
            
            // use to mark current processing data set;
            DataSet currentDataset = null;
            // use to mark current data set name of XML node that currently processing, the value
            // is same as currentDataset, use it as contact between XML content and DataSet Object
            String currentDataSetName = null;
            // key is dataset name, append '_DELETE' if it is a delete dataset
            String currentDataSetNameKey = null;
            // If resource does not specify deployType, need use the container's deployType stands for the resource
            String currentDataSetDeployType = null;
            String currentDataSetType = null;
            
            // for member processing
            Member currentMember =  null;
            
            // This flag is true between the start and end of a deleted element. It is a flag, not
            // a depth count, so the first closing deleted tag clears it even when deleted elements
            // are nested.
            boolean deleted = false;
            
            while (eventReader4Dataset.hasNext()) {
                XMLEvent event = eventReader4Dataset.nextEvent();
                
                if (event.isStartElement()) {
                    StartElement startElement = event.asStartElement();
                    String tagName = startElement.getName().getLocalPart().trim();
                    if (tagName.equalsIgnoreCase(DeletedTagName)) {
                        deleted = true;
                    } else if (tagName.equalsIgnoreCase(DataSetTagName)){
                    	
                        currentDataSetName = getAttributeValue(startElement, NameAttribute);
                        if(deleted){
                            // Example: "A.B" and "A.B_DELETE" stay separate entries, so one
                            // container can be both deployed and deleted.
                            currentDataSetNameKey = currentDataSetName + "_DELETE";
                        } else {
                            currentDataSetNameKey = currentDataSetName;                         
                        }
                        currentDataSetDeployType = getAttributeValue(startElement, DeployTypeAttribute);
                        currentDataSetType = getAttributeValue(startElement, TypeAttribute);
                        
                        // reuse the dataset if the same container was met before
                        if(deployedDatasetMap.containsKey(currentDataSetNameKey)) {
                            currentDataset = deployedDatasetMap.get(currentDataSetNameKey);
                            continue;
                        }
                        
                        currentDataset = new DataSet();
                        // Set the dataset
                        currentDataset.setType(currentDataSetType);
                        currentDataset.setDeployType(currentDataSetDeployType);
                        currentDataset.setName(currentDataSetName);
                        currentDataset.setSrcDataSetName(currentDataSetName);
                        currentDataset.setDelete(deleted);
                        
                        deployedDatasetMap.put(currentDataSetNameKey, currentDataset);
                    } else if (tagName.equalsIgnoreCase(MemberTagName)){
                        // create the member when meet the start tag of resource 
                        if(null == currentDataset || null == currentDataSetName){
                            continue;
                        }
                        
                        String memeberName = getAttributeValue(startElement, NameAttribute);
                        String memberType = getAttributeValue(startElement, TypeAttribute);
                        String memberDeployType = getAttributeValue(startElement, DeployTypeAttribute);
                        
                        // Values are trimmed, so a deployType made only of whitespace also falls
                        // back to the container's value.
                        if (null == memberDeployType || 0 == memberDeployType.length()) {
                            // If the element does not have deploy type specified, then set the deploy type as it's container value
                            memberDeployType = currentDataSetDeployType;
                        }
                        
                        Member dsMember = new Member();
                        dsMember.setName(memeberName);
                        dsMember.setType(memberType);
                        // Both names start as the manifest name. DeploymentResultHelper later
                        // overwrites dataSetName with the mapped target.
                        dsMember.setDataSetName(currentDataSetName);
                        dsMember.setSrcDataSetName(currentDataSetName);
                        dsMember.setDeployType(memberDeployType);
                        
                        currentMember = dsMember;
                       
                        currentDataset.addMember(dsMember);
                    
                    } else if (tagName.equalsIgnoreCase(PropertyTagName)) {
                        // Get customer properties
                        String propertyName = getAttributeValue(startElement, PropertyTagNameAttribute);
                        String propertyValue = getAttributeValue(startElement, PropertyTagValueAttribute);
                        
                        // Propertyname is must, 
                        if (null != propertyName && propertyName.length() > 0) {
                            if (null == propertyValue) {
                                // A missing value is treated as an empty string
                                propertyValue = "";
                            }
                            
                            // The property goes to the open resource if there is one, otherwise to
                            // the open container, otherwise it is discarded.
                            if (null != currentMember) {
                                currentMember.addCustomerProperty(propertyName, propertyValue);
                            } else if ( null != currentDataset){
                                currentDataset.addCustomerProperty(propertyName, propertyValue);
                            }
                        }
                    } else if (tagName.equalsIgnoreCase(InputsTagName)) {
                        // Get inputs properties
                        String propertyUrl = getAttributeValue(startElement, InputTagUrlAttribute);
                        
                        // Inputs outside a resource are ignored.
                        if (null != currentMember) {
                            currentMember.getInputs().setUrl(propertyUrl);
                        }
                    } else if (tagName.equalsIgnoreCase(InputTagName)){
                        // Now get the various inputs properties of one member
                        String propertyName = getAttributeValue(startElement, InputTagNameAttribute);
                        String propertyVersion = getAttributeValue(startElement, InputTagVersionAttribute);
                        String propertyUrl = getAttributeValue(startElement, InputTagUrlAttribute);
                        String propertyCompileType = getAttributeValue(startElement, InputTagCompileTypeAttribute);
                        
                        if (null != currentMember) {
                            currentMember.getInputs().addInput(propertyName, propertyVersion, propertyUrl, propertyCompileType);
                        }
                    }
                } else if (event.isEndElement()) {
                    EndElement endElement = event.asEndElement();
                    String tagName = endElement.getName().getLocalPart().trim();
                    if (tagName.equalsIgnoreCase(DeletedTagName)) {
                        deleted = false;
                    } else  if (tagName.equalsIgnoreCase(DataSetTagName)) {
                        // clean the dataset
                        currentDataset = null;
                        currentDataSetName = null;
                        currentDataSetDeployType = null;
                    } else if (tagName.equalsIgnoreCase(MemberTagName)) {
                        // close current member
                        currentMember = null;
                    }
                }
            }
        } catch (XMLStreamException e) {
            throw e;
        } finally {
            if (null != eventReader4Dataset) {
                eventReader4Dataset.close();
            }
        }
        
        // LinkedHashSet keeps the sequence in xml
        return new LinkedHashSet<DataSet>(deployedDatasetMap.values());
    }
    
    /**
     * Returns the trimmed value of an attribute that has no namespace. Returns null when the
     * attribute is absent or either argument is null.
     */
    private static String getAttributeValue(StartElement startElement, String attributeName){
        if(null == startElement || null == attributeName){
            return null;
        }
        
        String attrValue = null;
        QName qn = new QName(attributeName);
        Attribute attribute = startElement.getAttributeByName(qn);
        if(null != attribute){
            attrValue = attribute.getValue().trim();
        }
        
        return attrValue;
    }
    
}
