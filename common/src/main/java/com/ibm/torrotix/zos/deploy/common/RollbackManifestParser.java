package com.ibm.torrotix.zos.deploy.common;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * This class used for parse the rollback manifest file
 * 
 */
public class RollbackManifestParser {
    /**
     * Tag names are matched without regard to case, so "NEW" or "Container" open the same sections
     * as their lowercase forms.
     */
    private static final String NewTagName = "new";
    private static final String ReplacedTagName = "replaced";
    private static final String DataSetTagName = "container";
    private static final String MemberTagName = "resource";
    private static final String NameAttribute = "name";
    private static final String rollbackManifestFileEncoding = "CP037";

    /**
     * Convert one versions rollback manifest xml file to the rollback structure
     * @param rollbackInputStream - the rollback manifest file InputStream
     * @return per container name, the keys "new" and "replaced" to the set of resource names
     * @throws XMLStreamException 
     */
    public static HashMap<String, HashMap<String, Set<String>>> parseDataFromRollbackXml (InputStream rollbackInputStream) throws XMLStreamException{
        // A container without a name attribute is stored under the null key, which HashMap
        // accepts.
        HashMap<String, HashMap<String, Set<String>>> rollbackHashMap = new HashMap<String, HashMap<String, Set<String>>>();
        
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // The rollback manifest is decoded as code page 037 (EBCDIC), like the package manifest.
        XMLEventReader eventReader4Rollback = inputFactory.createXMLEventReader(rollbackInputStream, rollbackManifestFileEncoding);
        
        // "new" or "replaced" while inside that section
        String currentSection = null;
        // the resource set of the open container in the current section
        Set<String> currentResources = null;
        
        try {
            while (eventReader4Rollback.hasNext()) {
                // Malformed XML raises XMLStreamException here. It leaves the method, and the
                // partly built map is never returned.
                XMLEvent event = eventReader4Rollback.nextEvent();
                
                if (event.isStartElement()) {
                    StartElement startElement = event.asStartElement();
                    String tagName = startElement.getName().getLocalPart().trim();
                    if (tagName.equalsIgnoreCase(NewTagName)) {
                        currentSection = NewTagName;
                    } else if (tagName.equalsIgnoreCase(ReplacedTagName)) {
                        currentSection = ReplacedTagName;
                    } else if (tagName.equalsIgnoreCase(DataSetTagName) && null != currentSection) {
                        String containerName = getName(startElement);
                        // A container named in both sections is one key.
                        HashMap<String, Set<String>> containerMap = rollbackHashMap.get(containerName);
                        if (null == containerMap) {
                            containerMap = new HashMap<String, Set<String>>();
                            // Both keys are added for every container, so a container listed in
                            // only one section still has an empty set for the other. LinkedHashSet
                            // keeps document order and drops a repeated resource name.
                            containerMap.put(NewTagName, new LinkedHashSet<String>());
                            containerMap.put(ReplacedTagName, new LinkedHashSet<String>());
                            rollbackHashMap.put(containerName, containerMap);
                        }
                        currentResources = containerMap.get(currentSection);
                    } else if (tagName.equalsIgnoreCase(MemberTagName) && null != currentResources) {
                        // A resource without a name attribute adds null to the set.
                        currentResources.add(getName(startElement));
                    }
                } else if (event.isEndElement()) {
                    String tagName = event.asEndElement().getName().getLocalPart().trim();
                    if (tagName.equalsIgnoreCase(NewTagName) || tagName.equalsIgnoreCase(ReplacedTagName)) {
                        // Clearing both here means containers and resources that come after the
                        // section has ended are not recorded.
                        currentSection = null;
                        currentResources = null;
                    } else if (tagName.equalsIgnoreCase(DataSetTagName)) {
                        currentResources = null;
                    }
                }
            }
        } finally {
            // Closing the event reader does not close the underlying stream, which stays with the
            // caller.
            eventReader4Rollback.close();
        }
        
        return rollbackHashMap;
    }
    
    /**
     * Returns the trimmed name attribute, or null when it is absent.
     */
    private static String getName(StartElement startElement){
        Attribute attribute = startElement.getAttributeByName(new QName(NameAttribute));
        return null == attribute ? null : attribute.getValue().trim();
    }
}
