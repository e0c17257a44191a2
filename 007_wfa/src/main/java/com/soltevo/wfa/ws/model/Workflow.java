/*
 * Carries one workflow's listing data to web service callers: id, uuid, name and description; the
 * user inputs, categories and return parameters as arrays; and the certification, minimum version
 * and version as texts. Every field is a plain get/set pair with no checks.
 */
package com.soltevo.wfa.ws.model;

import com.soltevo.wfa.ui.domain.workflow.ReturnParameter;

/**
 * A workflow as the web service lists it.
 */
public class Workflow {
    private int id;
    private String uuid;
    private String name;
    private String description;
    /**
     * The arrays stay null until set and are stored and returned as given, not copied.
     */
    private UserInput[] userInputs;
    private String[] categories;
    /**
     * Uses the UI domain ReturnParameter imported above, not the ReturnParameter class of this
     * package.
     */
    private ReturnParameter[] returnParameters;
    private String certification;
    private String minONTAPVersion;
    private String version;

    public Workflow() {
    }

    /**
     * Fills six fields; uuid, certification, minONTAPVersion and version stay null until their
     * setters run.
     */
    public Workflow(int id, String name, String description, UserInput[] userInputs, String[] categories, ReturnParameter[] returnParameters) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.userInputs = userInputs;
        this.categories = categories;
        this.returnParameters = returnParameters;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UserInput[] getUserInputs() {
        return userInputs;
    }

    public void setUserInputs(UserInput[] userInputs) {
        this.userInputs = userInputs;
    }

    public String[] getCategories() {
        return categories;
    }

    public void setCategories(String[] categories) {
        this.categories = categories;
    }

    public ReturnParameter[] getReturnParameters() {
        return returnParameters;
    }

    public void setReturnParameters(ReturnParameter[] returnParameters) {
        this.returnParameters = returnParameters;
    }

    public String getCertification() {
        return certification;
    }

    public void setCertification(String certification) {
        this.certification = certification;
    }

    public String getMinONTAPVersion() {
        return minONTAPVersion;
    }

    public void setMinONTAPVersion(String minONTAPVersion) {
        this.minONTAPVersion = minONTAPVersion;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
