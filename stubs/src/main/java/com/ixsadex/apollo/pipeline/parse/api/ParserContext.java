// Stand-in for the platform's parser service API: what a parser is told about the document.
package com.ixsadex.apollo.pipeline.parse.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParserContext {
    private final Map<String, String> metadata = new LinkedHashMap<>();

    /**
     * What is known of the document being parsed, such as its resource name and content type.
     */
    public Map<String, String> getMetadata() {
        return metadata;
    }
}
