/*
 * Reads a container mapper XML stream and builds a map from source container names to target
 * container names, one entry per map element. A single streaming pass records the name attributes
 * of the latest sourceContainer and targetContainer elements. It stores the pair when the
 * enclosing map element closes. Tag names are compared by local part, ignoring case.
 */
package com.ibm.torrotix.zos.deploy.common;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * This class used for parse the container mapper 
 * 
 */
public class ContainerMapperParser {
    
    private static String mapNodeName = "map";
    private static String sourceContainerNodeName = "sourceContainer";
    private static String targetContainerNodeName = "targetContainer";
    /**
     * The stream is decoded with this EBCDIC code page, as passed to the reader, so the file has
     * to be written in it.
     */
    private static final String containerMapperFileEncoding = "CP037";
    private static final String NameAttribute = "name";

    /**
     * Convert one versions relevant container mapper file information to one HashMap
     * @param containerMapperInputStream - the source container mapper xml InputStream
     * @return the hash map stored the mapping information of one version
     * @throws XMLStreamException 
     */
    public static Map<String, String> parseDeployRulerMapper (InputStream containerMapperInputStream) throws XMLStreamException{
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // Turning off external entities stops entity references from pulling in outside resources
        // while parsing.
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLEventReader eventReader4RulerMaps = null;
        
        Map<String, String> rulerMapper = new HashMap<String, String>();
        
        try {
            eventReader4RulerMaps = inputFactory.createXMLEventReader(containerMapperInputStream, containerMapperFileEncoding);
            
            String currentSourceName = null;
            String currentTargetName = null;
            
            while (eventReader4RulerMaps.hasNext()) {
                XMLEvent event = eventReader4RulerMaps.nextEvent();
                
                
                if (event.isStartElement()) {
                    StartElement startElement = event.asStartElement();
                    String tagName = startElement.getName().getLocalPart().trim();
                    if (tagName.equalsIgnoreCase(mapNodeName)) {
                        // Clearing both names when a map opens keeps a half-filled earlier map
                        // from leaking its names into this one.
                        currentSourceName = null;
                        currentTargetName = null;
                    } else if (tagName.equalsIgnoreCase(sourceContainerNodeName)){
                        // An absent name attribute leaves this null, which later causes the whole
                        // map to be skipped.
                        currentSourceName = getAttributeValue(startElement, NameAttribute);
                    } else if (tagName.equalsIgnoreCase(targetContainerNodeName)){
                        currentTargetName = getAttributeValue(startElement, NameAttribute);
                    }
                } else if (event.isEndElement()) {
                    EndElement endElement = event.asEndElement();
                    String tagName = endElement.getName().getLocalPart().trim();
                    if (tagName.equalsIgnoreCase(mapNodeName)) {
                        // A map missing either name adds nothing. Because put overwrites, maps A
                        // to X then A to Y leave A mapped to Y.
                        if(null == currentSourceName || null == currentTargetName){
                            continue;
                        } 
                        
                        rulerMapper.put(currentSourceName, currentTargetName);
                        currentSourceName = null;
                        currentTargetName = null;
                    }
                }
            }
        } catch (XMLStreamException e) {
            throw e;
        } finally {
            if (null != eventReader4RulerMaps) {
                // Closing the event reader does not close the underlying input stream, so the
                // caller must close it.
                eventReader4RulerMaps.close();
            }
        }
        return rulerMapper;
    }
    
    /**
     * Returns the trimmed value of the attribute, or null if an argument is null or the attribute
     * is absent. The lookup uses a QName with no namespace, so it only matches unprefixed
     * attributes.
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
