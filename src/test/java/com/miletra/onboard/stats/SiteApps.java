package com.miletra.onboard.stats;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.miletra.onboard.Site;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Apps on the site stand-in, and the stats reports it received for them.
 */
final class SiteApps {

    private SiteApps() {
    }

    /**
     * Puts an executable app at id/ on the stand-in whose script ends with the given exit code, and
     * returns its descriptor; "resources" are added to it.
     */
    static String descriptor(String id, int exitCode, String resources) throws IOException {
        Site.get().put(id + "/run.sh", "#!/bin/sh\nexit " + exitCode + "\n");
        return "<app><type>executable</type><id>" + id + "</id><name>" + id + " app</name><version>1.0</version>"
                + "<codebase>" + Site.get().url(id + "/") + "</codebase>"
                + "<resource exec=\"true\" eperm=\"true\">run.sh</resource>" + resources + "</app>";
    }

    /**
     * As descriptor, with the descriptor at id/app.xml; returns the -url= argument.
     */
    static String app(String id, int exitCode, String resources) throws IOException {
        Site.get().put(id + "/app.xml", descriptor(id, exitCode, resources));
        return "-url=" + Site.get().url(id + "/app.xml");
    }

    /**
     * The reports received for the app, oldest first.
     */
    static List<JsonObject> reports(String id) throws IOException {
        List<JsonObject> result = new ArrayList<>();
        for (String text : Site.get().reports()) {
            JsonObject report = Json.parse(text).asObject();
            if (Json.value(id).equals(report.get("applicationStats").asObject().get("applicationID"))) {
                result.add(report);
            }
        }
        return result;
    }

    /**
     * The one report received for the app.
     */
    static JsonObject report(String id) throws IOException {
        List<JsonObject> reports = reports(id);
        if (reports.size() != 1) {
            throw new AssertionError(reports.size() + " reports for " + id + ": " + reports);
        }
        return reports.get(0);
    }
}
