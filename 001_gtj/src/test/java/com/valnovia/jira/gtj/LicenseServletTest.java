package com.valnovia.jira.gtj;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import standin.NoLicenseManager;

public class LicenseServletTest {

    @Test
    public void answersNoLicenseThroughTheLicenceStandIn() throws Exception {
        StringWriter body = new StringWriter();
        PrintWriter writer = new PrintWriter(body);
        // Every response method other than getWriter answers null, so only what goes through the
        // writer is seen.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> "getWriter".equals(method.getName()) ? writer : null);

        new LicenseServlet(new NoLicenseManager()).doGet(null, response);
        writer.flush();

        assertEquals("{\"result\":\"noLicense\",\"version\":\"3.0.0.0\",\"error\":\"\"}", body.toString());
    }
}
