/*
 * Plain HttpServlet whose GET filters the stored attachments according to the request and redraws
 * the attachments grid for the matching ids. AttachmentsEntity reads the request into the context
 * map, and AttachmentsGridSettings then renders using the same request, response and map.
 * Exceptions are written to ISLogger and the response is left as it is. POST does nothing.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JamAttachmentListScannerServlet extends HttpServlet {

    private final TemplateRenderer templateRenderer;
    public static final String PLUGIN_STORAGE_KEY = "com.valnovia.jira.jax.servlet.JAM";
    private final ActiveObjects ao;

    public JamAttachmentListScannerServlet(TemplateRenderer templateRenderer,
                                            ActiveObjects ao) {
        this.templateRenderer = templateRenderer;
        this.ao = ao;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse resp) throws ServletException, IOException {
        try {
            // Each request fills its own map for the filter and grid code.
            Map<String, Object> context = new HashMap<>();
            AttachmentsEntity attachmentsEntity = new AttachmentsEntity(ao);
            // The filter step has to run before the grid step, because its wrapper supplies the id
            // list the grid is rebuilt from.
            AttachmentFilterDataWrapper attachmentFilterDataWrapper = attachmentsEntity.getAttachmentsEntityArrayForFilter(request, context);
            AttachmentsGridSettings attachmentsGridSettings = new AttachmentsGridSettings(templateRenderer, ao);
            attachmentsGridSettings.reFillAttachmentsGrid(request,resp, context, true, true, attachmentFilterDataWrapper.getAttachmentsEntityIdsList());

        }catch(Exception e){
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

    }
}
