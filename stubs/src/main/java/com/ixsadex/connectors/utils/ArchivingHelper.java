// Stand-in for the platform's connector helpers: the id under which a raw document is archived.
package com.ixsadex.connectors.utils;

public class ArchivingHelper {

    public static String buildRawDocumentId(String connectorType, String dataSourceId, String resourceName) {
        return connectorType + ":" + dataSourceId + ":" + resourceName;
    }
}
