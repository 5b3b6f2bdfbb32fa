/*
 * Declares an empty public class with no fields or methods.
 */
package com.valnovia.jira.jax.servlet;

public class JamAttachmentListener {}
