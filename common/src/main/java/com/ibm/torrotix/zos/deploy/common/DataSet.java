/*
 * Mutable holder for one manifest container: its name, source data set name, type, deploy type, a
 * delete flag, its members in insertion order and its customer properties. Setters and adders fill
 * it in. The getters for members and properties return the stored collections themselves, not
 * copies.
 */
package com.ibm.torrotix.zos.deploy.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One container (data set or directory) of a package manifest, with its members
 * 
 */
public class DataSet {
    
    private String name;
    private String srcDataSetName;
    private String type;
    private String deployType;
    private boolean delete;
    /**
     * Never null; addMember appends without any check, so a repeated or null member is added too.
     */
    private List<Member> members = new ArrayList<Member>();
    /**
     * A repeated property name overwrites the value but keeps the position where that name was
     * first added.
     */
    private Map<String, String> customerProperties = new LinkedHashMap<String, String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSrcDataSetName() {
        return srcDataSetName;
    }

    public void setSrcDataSetName(String srcDataSetName) {
        this.srcDataSetName = srcDataSetName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDeployType() {
        return deployType;
    }

    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    /**
     * @return the members in the order they were added
     */
    public List<Member> getMembers() {
        return members;
    }

    public void addMember(Member member) {
        members.add(member);
    }

    /**
     * @return the customer properties in the order they were added
     */
    public Map<String, String> getCustomerProperties() {
        // The caller gets this map itself, so a put on it has the same effect as
        // addCustomerProperty.
        return customerProperties;
    }

    public void addCustomerProperty(String propertyName, String propertyValue) {
        customerProperties.put(propertyName, propertyValue);
    }
}
