// Stand-in for the platform's connector helpers: copies a parser's context into fetched content.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import crawler.common.Content;

public class AndaParsingHelper {

    /**
     * Each metadata entry of the context becomes a field of the content, named "parser_" + key.
     */
    public static void assignParserMetadataFields(ParserContext context, Content content) {
        context.getMetadata().forEach((key, value) -> content.setString("parser_" + key, value));
    }
}
