/*
 * Without a licence, the probe answers noLicense and the extractions page shows the licence notice
 * over HTTP, and the home's data folder must hold files.
 */
package com.valnovia.jira.jax.servlet;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class RunnerStartTest extends JamTestSupport {

    @Test
    public void servesTheLicenceProbeAndTheLicencePageOverHttp() throws Exception {
        assertTrue(http("GET", "/plugins/servlet/jam/license", null, "admin", 200).startsWith("{\"result\":\"noLicense\""));
        assertTrue(http("GET", "/plugins/servlet/jam/jamAjaxExtractions", null, "admin", 200).contains("Licence required"));
        assertTrue(new File(home, "data").list().length > 0);
    }
}
