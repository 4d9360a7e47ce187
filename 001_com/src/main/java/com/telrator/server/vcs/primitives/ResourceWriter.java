/*
 * Writes one resource's XML metadata, in UTF-8 from ResourceEncoder.RAW, as a .cmf file either
 * into a folder on disk or as an entry of a zip stream. Callers set a context and then call write
 * for each resource. The file writer's context is a folder that changes per container, while the
 * zip writer keeps one stream for the whole export. A resource with no parent is named ROOT_NAME,
 * and types other than containers and data sources get their character form appended.
 */
package com.telrator.server.vcs.primitives;

import com.telrator.common.repository.Path;
import com.telrator.common.vcs.primitives.ResourceNameCodec;
import com.telrator.common.repository.ResourceType;
import com.telrator.server.repository.Resource;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Generic writer API for writing primitive ({@link ResourceType}) resources
 * to a {@link File file system} or a {@link ZipOutputStream}.
 * <p></p>
 * The type of the context can be specified once through {@link #setContext} and
 * {@link #write} can be used many times to write the specified {@link Resource}
 * objects in the designated location.
 *
 * @param <C> the type of the context in which resources will be written.
 */
public interface ResourceWriter<C> {

    String ENCODING = "UTF-8";
    String ROOT_NAME = "root";
    String FILE_EXTENSION = ".cmf";

    void setContext(final C context);

    C getContext();

    void write(final Resource resource) throws Exception;


    class FileResourceWriter implements ResourceWriter<File> {

        /**
         * Current target folder in the encoded form built by setContext; null until setContext is
         * first called.
         */
        private File folder;

        private FileResourceWriter() {
        }


        @Override
        public void setContext(final File folder) {
            // Only the last name is encoded. mkdirs creates the folder and any missing parents,
            // and does nothing when the folder already exists.
            final String folderName = ResourceNameCodec.encode(folder.getName());
            this.folder = new File(folder.getParentFile(), folderName);
            this.folder.mkdirs();
        }


        @Override
        public File getContext() {
            return this.folder;
        }


        @Override
        public void write(final Resource resource) throws Exception {
            String resourceName = ResourceNameCodec.encode(resource.getName());
            if (resource.getParent() == null) {
                resourceName = ROOT_NAME;
            }
            final ResourceType resourceType = ResourceType.fromInMemoryNumericForm(resource.getType());
            // Example: a container named x in folder f gives f/x.cmf, while a non-container gives
            // f/x followed by its type character form and .cmf.
            final File file = new File(this.folder,
                    ResourceType.isContainerOrDataSource(resourceType) ?
                            resourceName + FILE_EXTENSION :
                            resourceName + resourceType.toFileCharacterForm() + FILE_EXTENSION);
            // Existing files are never overwritten, so two resources whose names encode to the
            // same file fail the export here.
            if (file.exists()) {
                throw new Exception("Duplicate resource file: " + file.getAbsolutePath());
            }
            Writer writer = null;
            try {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.forName(ENCODING)));
                ResourceEncoder.RAW.encode(resource, writer);
            } catch (IOException e) {
                throw e;
            } finally {
                // Closing the buffered writer also closes the FileOutputStream and pushes the
                // remaining XML to disk.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        throw e;
                    }
                }
            }
        }

    }

    class ZipResourceWriter implements ResourceWriter<ZipOutputStream> {

        private ZipOutputStream zos;

        private ZipResourceWriter() {
        }


        @Override
        public ZipOutputStream getContext() {
            return this.zos;
        }


        @Override
        public void setContext(final ZipOutputStream context) {
            this.zos = context;
        }


        @Override
        public void write(final Resource resource) throws Exception {
            String resourceName = ResourceNameCodec.encode(resource.getName());
            if (resource.getParent() == null) {
                resourceName = ROOT_NAME;
            }
            final ResourceType resourceType = ResourceType.fromInMemoryNumericForm(resource.getType());
            // The entry path is built from the resource's full path, encoded and made relative.
            final Path resourcePath = ResourceNameCodec.encode(new Path(resource.getPath()));
            resourcePath.setAbsolute(false);

            String resourceFilePath = null;
            ZipEntry zipEntry = null;
            if (ResourceType.isContainerOrDataSource(resourceType)) {
                // Containers and data sources get a folder named by their path holding their own
                // .cmf, matching the file layout; other types become a file named by their path
                // plus type character. Example: container /a/b gives a/b/b.cmf.
                resourceFilePath = resourcePath.toString() + "/" + resourceName + FILE_EXTENSION;
            } else {
                resourceFilePath = resourcePath.toString() + resourceType.toFileCharacterForm() + FILE_EXTENSION;
            }
            zipEntry = new ZipEntry(resourceFilePath);

            // ZipOutputStream rejects an entry name already written to this stream with a
            // ZipException, so duplicate paths fail the export.
            this.zos.putNextEntry(zipEntry);
            // the zip stream stays open for later entries, so the writer is only flushed
            final Writer writer = new BufferedWriter(new OutputStreamWriter(this.zos, Charset.forName(ENCODING)));
            ResourceEncoder.RAW.encode(resource, writer);
            // The flush has to come before closeEntry so the buffered characters land in this
            // entry rather than the next one.
            writer.flush();
            zos.closeEntry();
        }

    }

    /**
     * Writers are created only through these methods, and each call returns a new writer with no
     * context set.
     */
    class Factory {

        private Factory() {
        }


        public static ResourceWriter<File> createFileResourceWriter() {
            return new FileResourceWriter();
        }


        public static ResourceWriter<ZipOutputStream> createZipResourceWriter() {
            return new ZipResourceWriter();
        }

    }

}
