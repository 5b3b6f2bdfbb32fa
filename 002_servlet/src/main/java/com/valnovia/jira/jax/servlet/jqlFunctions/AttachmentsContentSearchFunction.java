/*
 * Declares an empty class with no fields, methods or supertype.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions;

public class AttachmentsContentSearchFunction {
    
}
