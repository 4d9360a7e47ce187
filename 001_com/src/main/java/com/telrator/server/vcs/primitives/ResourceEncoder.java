/*
 * Turns a resource into an XML metadata document written to a caller-supplied Writer; RAW is the
 * single shared encoder that both resource writers call.
 */
package com.telrator.server.vcs.primitives;

import com.telrator.server.api.core.ArchiveMetadataCoder;
import com.telrator.server.repository.Resource;
import com.telrator.xml.stream.StreamWriter;

import java.io.Writer;
import java.util.Collections;

public interface ResourceEncoder {

    String STREAM_WRITER_VERSION = "1.1";

    ResourceEncoder RAW = new RawResourceEncoder();

    void encode(final Resource resource, final Writer targetWriter) throws Exception;

    /**
     * This ResourceEncoder encodes the metadata of a specified resource as XML.
     */
    class RawResourceEncoder implements ResourceEncoder {

        private RawResourceEncoder() {
        }

        @Override
        public void encode(final Resource resource, final Writer targetWriter) throws Exception {
            // The writer is neither flushed nor closed here: FileResourceWriter closes it
            // afterwards, and ZipResourceWriter only flushes it because closing would also close
            // the zip stream.
            final StreamWriter streamWriter = new StreamWriter(targetWriter, "UTF-8", true,
                    STREAM_WRITER_VERSION);
            streamWriter.writeXmlDeclaration();
            ArchiveMetadataCoder.encodeMetadataFragment(streamWriter,
                    resource, true, true, true,
                    null, null, Collections.EMPTY_LIST);
        }

    }

}
