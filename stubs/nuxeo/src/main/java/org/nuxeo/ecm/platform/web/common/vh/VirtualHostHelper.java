/*
 * Stand-in for the Nuxeo host: the base URL of the server as a request reached it.
 */
package org.nuxeo.ecm.platform.web.common.vh;

import javax.servlet.ServletRequest;

public final class VirtualHostHelper {

    private VirtualHostHelper() {
    }

    public static String getBaseURL(ServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/nuxeo/";
    }
}
