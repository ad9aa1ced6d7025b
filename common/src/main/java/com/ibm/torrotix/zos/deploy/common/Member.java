package com.ibm.torrotix.zos.deploy.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One resource of a container in a package manifest
 * 
 */
public class Member {
    
    private String name;
    private String type;
    /**
     * After DeploymentResultHelper maps names, this holds the target name and srcDataSetName still
     * holds the manifest name.
     */
    private String dataSetName;
    private String srcDataSetName;
    /**
     * The parser fills this with the container's deployType when the resource has none.
     */
    private String deployType;
    /**
     * A repeated property name keeps its first position but takes the last value.
     */
    private Map<String, String> customerProperties = new LinkedHashMap<String, String>();
    /**
     * Created with the member, so the parser can set the url and add inputs without a null check.
     */
    private Inputs inputs = new Inputs();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the target data set name once DeploymentResultHelper has mapped it, otherwise the
     * name in the manifest
     */
    public String getDataSetName() {
        return dataSetName;
    }

    public void setDataSetName(String dataSetName) {
        this.dataSetName = dataSetName;
    }

    public String getSrcDataSetName() {
        return srcDataSetName;
    }

    public void setSrcDataSetName(String srcDataSetName) {
        this.srcDataSetName = srcDataSetName;
    }

    public String getDeployType() {
        return deployType;
    }

    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }

    /**
     * @return the customer properties in the order they were added
     */
    public Map<String, String> getCustomerProperties() {
        return customerProperties;
    }

    public void addCustomerProperty(String propertyName, String propertyValue) {
        customerProperties.put(propertyName, propertyValue);
    }

    /**
     * @return the inputs of this member, never null
     */
    public Inputs getInputs() {
        return inputs;
    }
}
