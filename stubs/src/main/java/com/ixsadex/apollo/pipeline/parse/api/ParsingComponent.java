// Stand-in for the platform's parser service API: a parser of one kind of document.
package com.ixsadex.apollo.pipeline.parse.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BiConsumer;

public interface ParsingComponent {

    /**
     * Parses the stream, handing each document made to onDocument and each failure to onError.
     */
    void parse(InputStream in, ParserContext context, BiConsumer<ParsedDocument, ParserContext> onDocument,
            BiConsumer<Exception, ParserContext> onError) throws IOException;
}
