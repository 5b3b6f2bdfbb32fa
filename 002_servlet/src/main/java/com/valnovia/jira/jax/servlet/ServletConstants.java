package com.valnovia.jira.jax.servlet;

/**
 * Constants shared by the servlets.
 */
public interface ServletConstants 
{

 public static final String PLUGIN_STORAGE_KEY = "com.valnovia.jira.jax.servlet.JAM";
}
