/*
 * Declares one method that returns a component's name as a string.
 */
package com.valnovia.jira.gtj;

public interface MyPluginComponent
{
    String getName();
}
