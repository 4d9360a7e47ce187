package com.telrator.server.vcs;

import com.telrator.common.repository.Path;
import com.telrator.server.repository.Resource;
import com.telrator.server.vcs.primitives.ResourceFilter;
import com.telrator.server.vcs.primitives.ResourceWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * Utility class capable of exporting resources into the file system or, respectively, a zip file.
 * <p></p>
 */
public class ResourceFileExporter {

    /**
     * Only static methods are offered, so the private constructor keeps the class from being
     * instantiated.
     */
    private ResourceFileExporter() {
    }

    /**
     * Export all specified resources from a {@link Resource root} into the specified file {@link File root}.
     * <p></p>
     * A non-<code>null</code> file root must be specified and it must point to a non-existant location or an empty
     * directory.
     * <p></p>
     * This method will create all the necessary directories under the file root and will export the root resource
     * and its descendants accepted by the export filter.
     *
     * @param resourceRoot root resource.
     * @param fileRoot     the file system location where the resources will be exported.
     * @throws Exception in case of general errors.
     */
    public static void export(final Resource resourceRoot, final File fileRoot) throws Exception {
        if (fileRoot == null) {
            throw new IllegalArgumentException("File system location must not be null.");
        }
        if (fileRoot.exists()) {
            if (!fileRoot.isDirectory()) {
                throw new IllegalArgumentException("File system location must be a directory.");
            }
            // A null result from list() passes the check in the same way as an empty directory.
            final String[] contents = fileRoot.list();
            if (contents != null && contents.length > 0) {
                throw new IllegalArgumentException("File system location must be an empty directory.");
            }
        } else {
            // The directory is created before the preamble check, so it stays in place even when
            // the export later returns early without writing anything.
            fileRoot.mkdirs();
        }
        final ResourceWriter<File> resourceWriter = ResourceWriter.Factory.createFileResourceWriter();
        // The list is shared with the preamble builder, which fills it with pairs of parent folder
        // and resource for the root and its ancestors; the loop below appends children to the same
        // list.
        final List<Pair<File, Resource>> todo = new ArrayList<>();
        final PreambleBuilder preambleBuilder = PreambleBuilder.Factory.createFilePreambleBuilder(fileRoot, todo);
        // If the root or any ancestor is rejected by EXPORT, nothing at all is written.
        final boolean preambleInjected = injectPreamble(resourceRoot, preambleBuilder);
        if (!preambleInjected) {
            return;
        }

        // the preamble holds the ancestors of the root resource; they are written but not descended into
        int preambleLength = todo.size() - 1;
        boolean inPreamble = preambleLength > 0;
        while (!todo.isEmpty()) {
            final Pair<File, Resource> pair = todo.remove(0);
            inPreamble = preambleLength-- > 0;
            // Ancestors and the root skip the filter here because injectPreamble already checked
            // them. A rejected descendant is skipped together with its whole subtree, since its
            // children are never queued.
            if (inPreamble || pair.second == resourceRoot
                    || ResourceFilter.EXPORT.accept(pair.second)) {
                // Types 1 and 8 get a folder of their own and may have children; the other listed
                // types become files in their parent's folder; any other type is silently ignored.
                switch (pair.second.getType()) {
                    case 1:
                    case 8:
                        // The folder is pair.first joined with the resource name, except for the
                        // resource whose path is Path.ROOT, which uses pair.first itself.
                        // setContext encodes the last name and creates the folder, and write then
                        // places this resource's .cmf inside it.
                        resourceWriter.setContext(!Path.ROOT.equals(pair.second.getPath()) ?
                                new File(pair.first, pair.second.getName()) : pair.first);
                        resourceWriter.write(pair.second);
                        // Ancestors are written only so their metadata exists; descending into
                        // them would also export the siblings of the root.
                        if (!inPreamble) {
                            final List<Resource> childrenResources = pair.second.getChildren((short) 32002);
                            if (childrenResources != null) {
                                for (Resource childResource : childrenResources) {
                                    // getContext returns the encoded folder created by setContext,
                                    // so children land under the same folder this resource's file
                                    // went into.
                                    todo.add(new Pair<>(resourceWriter.getContext(), childResource));
                                }
                            }
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 9:
                    case 10:
                    case 12:
                    case 18:
                    case 19:
                    case 20:
                        // Leaf types are written straight into the folder of their parent entry,
                        // without a subfolder.
                        resourceWriter.setContext(pair.first);
                        resourceWriter.write(pair.second);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Export all specified resources from a {@link Resource root} into the specified {@link ZipOutputStream}.
     * <p></p>
     * This method will export the root resource and its descendants accepted by the export filter.
     *
     * @param resourceRoot root resource.
     * @param zos          the output stream of the zip file where the resources shall be written.
     * @throws Exception in case of general errors.
     */
    public static void export(final Resource resourceRoot, final ZipOutputStream zos) throws Exception {
        // The zip writer derives each entry name from the resource path, so only resources are
        // queued and a single context, the stream, serves the whole export.
        final ResourceWriter<ZipOutputStream> resourceWriter = ResourceWriter.Factory.createZipResourceWriter();
        resourceWriter.setContext(zos);

        final List<Resource> todo = new ArrayList<>();
        final PreambleBuilder preambleBuilder = PreambleBuilder.Factory.createZipPreambleBuilder(todo);
        final boolean preambleInjected = injectPreamble(resourceRoot, preambleBuilder);
        if (!preambleInjected) {
            return;
        }

        int preambleLength = todo.size() - 1;
        boolean inPreamble = preambleLength > 0;
        while (!todo.isEmpty()) {
            final Resource resource = todo.remove(0);
            inPreamble = preambleLength-- > 0;
            if (inPreamble || resource == resourceRoot || ResourceFilter.EXPORT.accept(resource)) {
                switch (resource.getType()) {
                    case 1:
                    case 8:
                        // No folder context is set per resource; containers and leaves differ only
                        // in whether children are queued.
                        resourceWriter.write(resource);
                        if (!inPreamble) {
                            final List<Resource> childrenResources = resource.getChildren((short) 32002);
                            if (childrenResources != null) {
                                for (Resource childResource : childrenResources) {
                                    todo.add(childResource);
                                }
                            }
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 9:
                    case 10:
                    case 12:
                    case 18:
                    case 19:
                    case 20:
                        resourceWriter.write(resource);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Walks from the root resource up through its parents and stops with false as soon as one
     * fails EXPORT. Each resource is handed to the builder with the relative path of its parent
     * folder. Example: a root at /a/b/c gets "a/b", b gets "a", a gets "", and any higher ancestor
     * also gets "".
     */
    private static boolean injectPreamble(final Resource resourceRoot, final PreambleBuilder preambleBuilder) {
        Resource resource = resourceRoot;
        String resourceContextPath = "";
        if (resource.getParent() != null) {
            final Path parentPath = new Path(resource.getParent().getPath());
            parentPath.setAbsolute(false);
            resourceContextPath = parentPath.toString();
        }
        while (resource != null) {
            if (!ResourceFilter.EXPORT.accept(resource)) {
                return false;
            }
            preambleBuilder.buildStep(resourceContextPath, resource);
            // Dropping the last segment turns this resource's parent path into its parent's parent
            // path; once no slash remains the path becomes and stays empty.
            final int index = resourceContextPath.lastIndexOf("/");
            if (index != -1) {
                resourceContextPath = resourceContextPath.substring(0, index);
            } else {
                resourceContextPath = "";
            }
            resource = resource.getParent();
        }
        return true;
    }

    private interface PreambleBuilder {

        void buildStep(final String resourceContextPath, final Resource resource);

        class Factory {

            private static PreambleBuilder createFilePreambleBuilder(final File fileRoot, final List<Pair<File, Resource>> todo) {
                return new FilePreambleBuilder(fileRoot, todo);
            }

            private static PreambleBuilder createZipPreambleBuilder(final List<Resource> todo) {
                return new ZipPreambleBuilder(todo);
            }

        }

        class FilePreambleBuilder implements PreambleBuilder {

            private final File fileRoot;
            private final List<Pair<File, Resource>> todo;

            private FilePreambleBuilder(final File fileRoot, final List<Pair<File, Resource>> todo) {
                if (fileRoot == null) {
                    throw new IllegalArgumentException("File root may not be null.");
                }
                if (todo == null) {
                    throw new IllegalArgumentException("Todo list may not be null.");
                }
                this.fileRoot = fileRoot;
                this.todo = todo;
            }

            @Override
            public void buildStep(final String resourceContextPath, final Resource resource) {
                // Inserting at index 0 reverses the upward walk, so the top ancestor is dequeued
                // first; the folder is fileRoot joined with the unencoded context path.
                todo.add(0, new Pair<>(new File(fileRoot, resourceContextPath), resource));
            }

        }

        class ZipPreambleBuilder implements PreambleBuilder {

            private final List<Resource> todo;

            private ZipPreambleBuilder(final List<Resource> todo) {
                if (todo == null) {
                    throw new IllegalArgumentException("Todo list may not be null.");
                }
                this.todo = todo;
            }

            @Override
            public void buildStep(final String resourceContextPath, final Resource resource) {
                // Zip entry names are built from the resource path itself, so the context path is
                // not needed here.
                todo.add(0, resource);
            }

        }

    }

    /**
     * Holds a target folder and the resource to write into it; both members must be non-null.
     */
    private static class Pair<F, S> {
        private final F first;
        private final S second;

        private Pair(final F first, final S second) {
            if (first == null) {
                throw new IllegalArgumentException("First pair member must not be null. Second: " + second);
            }
            if (second == null) {
                throw new IllegalArgumentException("Second pair member must not be null. First: " + first);
            }
            this.first = first;
            this.second = second;
        }
    }

}
