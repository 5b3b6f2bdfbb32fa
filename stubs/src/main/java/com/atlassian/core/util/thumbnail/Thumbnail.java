/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.core.util.thumbnail;

/** A thumbnail image of an attachment, named by its file. */
public class Thumbnail {
    private final String filename;

    public Thumbnail(String filename) {
        this.filename = filename;
    }

    public String getFilename() { return filename; }
}
