// Stand-in for the platform's connector helpers: builds a parser's context.
package com.ixsadex.connectors;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

public class ParsingHelper {

    /**
     * A context that carries the document's names and where it goes; absent values are left out.
     */
    public static ParserContext newContext(String resourceName, String mimeType, String rawDocumentId,
            String collectionId, String pipelineId, String parserId) {
        ParserContext context = new ParserContext();
        String[] keys = {"resourceName", "contentType", "rawDocumentId", "collectionId", "pipelineId", "parserId"};
        String[] values = {resourceName, mimeType, rawDocumentId, collectionId, pipelineId, parserId};
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) {
                context.getMetadata().put(keys[i], values[i]);
            }
        }
        return context;
    }
}
