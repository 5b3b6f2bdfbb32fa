/*
 * Process-wide singleton holding one JamJQLDataContainer and a previousUrl string. getInstance
 * creates the object on its first call and returns that same object afterwards. dispose only nulls
 * the two fields, so the instance remains and can be refilled through the setters.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions;

public class JamJQLDataContainerCache {
    private static JamJQLDataContainerCache jqlDataContainerCache = null;
    private JamJQLDataContainer jamJQLDataContainer = null;
    /**
     * Only stored and returned in this class.
     */
    private String previousUrl = null;

    private JamJQLDataContainerCache() {}

    public static JamJQLDataContainerCache getInstance() {
        if (jqlDataContainerCache == null) {
            jqlDataContainerCache = new JamJQLDataContainerCache();
        }
        return jqlDataContainerCache;
    }

    public void dispose() {
        this.jamJQLDataContainer = null;
        this.previousUrl = null;
    }

    public JamJQLDataContainer getJamJQLDataContainer() {
        return jamJQLDataContainer;
    }

    public void setJamJQLDataContainer(JamJQLDataContainer jamJQLDataContainer) {
        this.jamJQLDataContainer = jamJQLDataContainer;
    }

    public String getPreviousUrl() {
        return previousUrl;
    }

    public void setPreviousUrl(String previousUrl) {
        this.previousUrl = previousUrl;
    }
}
