package com.ibm.torrotix.zos.deploy.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * There are two meta data stored during deployment
 *  1. packageManifest.xml
 *  2. container mapper file which named containerMapper.xml  
 * The two file can be treated as deployment result meta data, because the data store in this two file stands for what we deployed  
 * This class can return the deployment result set according to these meta data 
 *  
 */
public class DeploymentResultHelper {
    
    private final static String packageManifestFileName = "packageManifest.xml";
    private final static String additionalFolder4BasePath = "deploy";
    private final static String containerMapperFileName = "containerMapper.xml";
    private final static String rollbackManifestFileName = "rollbackManifest.xml";
    private final static String directorycontainername = "directory";
    
    /**
     * Return the deployed data set according to the meta data stored in the deploy folder
     * under resourceloc, it consists of 2 metafiles, 
     * @see <b>packageManifest.xml</b> and 
     * @see <b>containerMapper.xml<b>
     * <p> The DataSet object could be treated as what uCD thinks we deployed to host
     * This method is deprecated 
     * @param deployBasePath - the resourceloc defined in one environment
     * @param componentName - the component name which associated with the version
     * @param versionName - the version name that has the deployment result meta data persistent for it
     * @return one set of data sets that uCD thinks we deployed
     * @throws IOException 
     * @throws XMLStreamException 
     */
    public static Set<DataSet> getDeployedDataSets (String deployBasePath, String componentName, String versionName) throws IOException, XMLStreamException {
        // A null resourceId makes the path lookup use only the layout without a resource id
        // folder.
        System.out.println("This method is deprecated.");
        return getDeployedDataSets(deployBasePath, null, componentName, versionName);
    }
    
    /**
     * Return the deployed data set according to the meta data stored in the deploy folder
     * under resourceloc, it consists of 2 metafiles, 
     * @see <b>packageManifest.xml</b> and 
     * @see <b>containerMapper.xml<b>
     * <p> The DataSet object could be treated as what uCD thinks we deployed to host
     * 
     * @param deployBasePath - the resourceloc defined in one environment
     * @param resourceId - the resourceid of the environment
     * @param componentName - the component name which associated with the version
     * @param versionName - the version name that has the deployment result meta data persistent for it
     * @return one set of data sets that uCD thinks we deployed
     * @throws IOException 
     * @throws XMLStreamException 
     */
    public static Set<DataSet> getDeployedDataSets (String deployBasePath, String resourceId, String componentName, String versionName) throws IOException, XMLStreamException{
        // The package manifest must exist. The container mapper is optional. Containers are
        // renamed from their manifest names to the target names given by the mapper.
        Set<DataSet> deployedDatasets = null;
        InputStream packageManifestInputStream = null;
        Map<String, String> rulerMapper = null;
        try{
            // With checkExist set to true, a missing manifest raises IllegalArgumentException
            // rather than FileNotFoundException.
            packageManifestInputStream = new FileInputStream(getDeployMetaFilePath(deployBasePath, resourceId, componentName, versionName, packageManifestFileName, true));
            deployedDatasets = PackageManifestParser.parseDeployedDatasets(packageManifestInputStream);
            
            // Get container mapper
            rulerMapper = getDeployContainerMapper(deployBasePath, resourceId, componentName, versionName); 
            
        } catch (FileNotFoundException fileNotFoundException){
            throw fileNotFoundException;
        } finally{
            // The stream is closed even when parsing fails. An IOException from close, thrown
            // inside finally, replaces any exception already in flight.
            if(null != packageManifestInputStream){
                try {
                    packageManifestInputStream.close();
                } catch (IOException e) {
                    throw e;
                }
            }
        }
        
        // transfer the dataset name to the actual deployed dataset name according to containerMapper
        Iterator<DataSet> dsIterator = deployedDatasets.iterator();
        while(dsIterator.hasNext()){
            DataSet currentDeployedDataSet =  dsIterator.next();
            
            // Containers of type "directory" keep the names from the manifest and are not looked
            // up in the mapper.
            if (!directorycontainername.equals(currentDeployedDataSet.getType())) {
                String currentTargetDsName = rulerMapper.get (currentDeployedDataSet.getName());
                // A container that the mapper does not list keeps its manifest name.
                if (null == currentTargetDsName) {
                    currentTargetDsName = currentDeployedDataSet.getName();
                }
                
                // The dataset and each of its members take the target name. The parser already
                // stored the manifest name in srcDataSetName, so it is still available.
                currentDeployedDataSet.setName(currentTargetDsName);
                // update the sub member as well
                if(currentDeployedDataSet.getMembers() != null) {
                	Iterator<Member> memberIterator = currentDeployedDataSet.getMembers().iterator();
                	while(memberIterator.hasNext()){
                		Member member = memberIterator.next();
                		member.setDataSetName(currentTargetDsName);
                	}
                }
            }
        }
        
        return deployedDatasets;
    }
    
    /**
     * Return the deployed data set information according to the rollbackManifest.xml 
     * stored in the deploy folder, rollback structure will indicate which (sub) file has been 
     * replaced and which has been new added.
     * 
     * Hash map key 1 - container
     * Hash map value 1:
     *                => key 2 new
     *                => value 2 - new added resources
     * Hash map value 1                                   
     *                => key 2 replaced 
     *                => value 2 - replaced resoureces
     * 
     * @param deployBasePath - the resourceloc defined in one environment
     * @param resourceId - the resourceid of the environment
     * @param componentName - the component name which associated with the version
     * @param versionName - the version name that has the deployment result meta data persistent for it
     * @throws IOException
     * @throws XMLStreamException 
     */    
    public static HashMap<String, HashMap<String,Set<String>>> getRollbackStructure(String deployBasePath, String resourceId, String componentName, String versionName) throws IOException, XMLStreamException {
    	HashMap<String, HashMap<String,Set<String>>> rollbackHashMap = new HashMap<String, HashMap<String,Set<String>>>();
    	InputStream rollbackInputStream = null;
    	try{
    		// The rollback manifest must exist. The parser's result replaces the empty map created
    		// above.
    		rollbackInputStream = new FileInputStream(getDeployMetaFilePath(deployBasePath, resourceId, componentName, versionName, rollbackManifestFileName, true));
            rollbackHashMap = RollbackManifestParser.parseDataFromRollbackXml(rollbackInputStream);
        } catch (FileNotFoundException fileNotFoundException){
            throw fileNotFoundException;
        } finally{
            if(null != rollbackInputStream){
                try {
                    rollbackInputStream.close();
                } catch (IOException e) {
                    throw e;
                }
            }
        }
        
        return rollbackHashMap;	
    }
    
    /**
     * Return the data sets listed in the provided package manifest file
     * @param manifestFilePath - the deploy manifest file path 
     * @return the data sets parsed from the manifest file
     * @throws IOException 
     * @throws XMLStreamException 
     */
    public static Set<DataSet> getNotDeployedDataSets (String manifestFilePath) throws IOException, XMLStreamException {
        // Takes a manifest path directly, with no deploy-folder resolution and no container
        // mapping, so names stay exactly as written in the manifest.
        Set<DataSet> notDeployedDatasets = null;
        InputStream packageManifestInputStream = null;
        try{
            packageManifestInputStream = new FileInputStream(manifestFilePath);
            notDeployedDatasets = PackageManifestParser.parseDeployedDatasets(packageManifestInputStream);
        } catch (FileNotFoundException fileNotFoundException){
            throw fileNotFoundException;
        } finally{
            if(null != packageManifestInputStream){
                try {
                    packageManifestInputStream.close();
                } catch (IOException e) {
                    throw e;
                }
            }
        }
        return notDeployedDatasets;
    }
    
    
    /**
     * This method is deprecated
     * @param deployBasePath
     * @param componentName
     * @param versionName
     * @return true if the version has been deployed
     * @throws IOException
     * @throws XMLStreamException 
     */
    public static boolean checkVersionDeployed(String deployBasePath, String componentName, String versionName) throws IOException, XMLStreamException{
        System.out.println("This method is deprecated.");
        return checkVersionDeployed(deployBasePath, null, componentName, versionName);
    }
    
    /**
     * Check whether the provided version has been deployed. Need check the existence 
     * of the packageManifest.xml which resids in the deploy folder of resource loc
     * @param deployBasePath - the resourceloc defined in one environment
     * @param resourceId - the resourceid of the environment
     * @param componentName - the component name which associated with the version
     * @param versionName - the version name that has the deployment result meta data persistent for it
     * @return true if the version has been deployed
     * @throws IOException
     * @throws XMLStreamException 
     */
    public static boolean checkVersionDeployed(String deployBasePath, String resourceId, String componentName, String versionName) throws IOException, XMLStreamException{
        
        // Passing false for checkExist makes a missing manifest return false instead of throwing.
        String packageManifestFilePath = getDeployMetaFilePath(deployBasePath, resourceId, componentName, versionName, packageManifestFileName, false);
        File packageManifestFile = new File(packageManifestFilePath);
        return packageManifestFile.exists();
    }
    
    private static Map<String, String> getDeployContainerMapper(String deployBasePath, String resourceId, String componentName, String versionName ) throws IOException, XMLStreamException{
        InputStream containerMapperInputStream = null;
        // A missing mapper, or a directory with the mapper's name, gives an empty map.
        String containerMapperFilePath = getDeployMetaFilePath(deployBasePath, resourceId, componentName, versionName, containerMapperFileName, false);
        File file = new File(containerMapperFilePath);
        // The container mapper file may not exist
        if(file.exists() && file.isFile()){
            containerMapperInputStream = new FileInputStream(getDeployMetaFilePath(deployBasePath, resourceId, componentName, versionName, containerMapperFileName, false));
            try {
                return ContainerMapperParser.parseDeployRulerMapper(containerMapperInputStream);
            } finally {
                // Closed even when parsing throws.
                containerMapperInputStream.close();
            }
        }
        
        return new HashMap<String, String>();
    }
    
    private static String getDeployMetaFilePath(String deployBasePath, String resourceId, String componentName, String versionName, String fileName, boolean checkExist){
        // Example: base "/u/res", component "C", version "1.0" on a '/' separator system gives
        // "/u/res/deploy/C/1.0/packageManifest.xml".
        String metaFilePath = getVersionBasePath(deployBasePath, resourceId, componentName, versionName) 
                + File.separator + fileName;
        
        if(checkExist){
            File file = new File(metaFilePath);
            // A directory bearing the file name counts as not found.
            if(!file.exists() || !file.isFile()){
                // if the version has not been deployed to the provided env
                throw new IllegalArgumentException(metaFilePath + " not found, please make sure the version has been successfully deployed");
            }
        }
        
        return metaFilePath;
    }
    
    /**
     * Example: base "/u/res", resource "r1", component "C", version "1.0" gives
     * "/u/res/deploy/r1/C/1.0" when that directory exists, otherwise "/u/res/deploy/C/1.0". The
     * fallback path is not checked for existence.
     */
    private static String getVersionBasePath (String deployBasePath, String resourceId, String componentName, String versionName){
        String versionBasePath = deployBasePath + File.separator + additionalFolder4BasePath + File.separator
                + componentName + File.separator + versionName;
        
        // handle old environment version that has resource loc structure that not included resource id
        String oldVersionBasePath = versionBasePath;
        if(null != resourceId){
            versionBasePath = deployBasePath + File.separator + additionalFolder4BasePath + File.separator
                    + resourceId + File.separator + componentName + File.separator + versionName;
            File file = new File(versionBasePath);
            // for old version that does not has resource id folder under deploy folder, use the old file base path
            if (!file.exists() || !file.isDirectory()) {
                versionBasePath = oldVersionBasePath;
            }
        }
        
        return versionBasePath;
    }

}
