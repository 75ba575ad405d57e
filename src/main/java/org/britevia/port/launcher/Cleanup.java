/*
 * Finds the files under a root that match category globs, and later deletes them as a Job. scan()
 * walks the tree depth first in case-insensitive name order and never follows symbolic links. It
 * descends only into directories that some glob may still match, and records each matching regular
 * file's size, modification time and file key. Job.work() first checks every recorded entry
 * against the disk and aborts with CHANGED on any difference. Only then does it delete the files,
 * count progress and remove the parent folders left empty.
 */
package org.britevia.port.launcher;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Lists the files a cleanup would delete. The scan only reads; deleting the
 * returned plan through {@link Job} works on the stored entries alone.
 */
final class Cleanup {
    /**
     * Holds only static members and nested types, and is never instantiated.
     */
    private Cleanup() {
    }

    /** Files matched by the cleanup globs. */
    static final class Plan {
        final File root;
        final List<Entry> files;
        /**
         * Sum of the entry sizes, which the Job uses as its byte total.
         */
        final long bytes;

        Plan(File root, List<Entry> files) {
            this.root = root;
            // An unmodifiable view; the scan never touches the list again after building the plan.
            this.files = Collections.unmodifiableList(files);
            long bytes = 0;
            for (Entry entry : files)
                bytes += entry.size;
            this.bytes = bytes;
        }
    }

    static final class Entry {
        final File file;
        final long size;
        final long modified;
        /** Null on file systems without a file identity. */
        final Object key;

        /**
         * Captures the attributes read during the scan; Job.work() compares the disk against them
         * before any delete.
         */
        Entry(File file, BasicFileAttributes attributes) {
            this.file = file;
            this.size = attributes.size();
            this.modified = attributes.lastModifiedTime().toMillis();
            this.key = attributes.fileKey();
        }
    }

    /**
     * Scans the folder for regular files matching the categories' globs;
     * symbolic links and special files are left alone.
     */
    static Plan scan(File root, List<Spec.Category> categories) throws IOException {
        // The globs of all categories are pooled, so a file matching several categories is listed
        // once.
        List<Glob> globs = new ArrayList<>();
        for (Spec.Category category : categories)
            globs.addAll(category.globs);
        List<Entry> found = new ArrayList<>();
        // No globs, or a root that is not a directory, gives an empty plan rather than an error.
        if (!globs.isEmpty() && root.isDirectory())
            walk(root, "", globs, found);
        return new Plan(root, found);
    }

    private static void walk(File directory, String prefix, List<Glob> globs,
                             List<Entry> found) throws IOException {
        File[] children = directory.listFiles();
        // One unreadable directory aborts the whole scan.
        if (children == null)
            throw new IOException("Cannot read " + directory);
        // Sorting makes the plan order independent of the order the file system lists entries in.
        Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File child : children) {
            // Paths are relative to root and use "/" as the separator, for example "logs/a.txt".
            String path = prefix + child.getName();
            // NOFOLLOW_LINKS makes the attributes describe a link itself, so links are seen and
            // skipped instead of followed.
            BasicFileAttributes attributes = Files.readAttributes(child.toPath(),
                    BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (attributes.isSymbolicLink() || attributes.isOther())
                continue;
            if (attributes.isDirectory()) {
                // A directory is entered only when some glob may match a path below it.
                boolean live = false;
                for (Glob glob : globs)
                    if (glob.mayMatchBelow(path)) {
                        live = true;
                        break;
                    }
                if (live)
                    walk(child, path + "/", globs, found);
            } else if (attributes.isRegularFile()) {
                // The first matching glob adds the file, and the loop stops so it is not added
                // twice.
                for (Glob glob : globs)
                    if (glob.matches(path)) {
                        found.add(new Entry(child, attributes));
                        break;
                    }
            }
        }
    }

    /** Deletes a plan entry by entry, then prunes the directories left empty. */
    static final class Job extends Work.Job {
        final Plan plan;

        Job(Context context, Plan plan) {
            super(Texts.CLEANUP_DONE, Texts.t(context, Texts.CLEANUP), plan.root);
            this.plan = plan;
            // Progress is tracked both in bytes and in file count.
            this.total = plan.bytes;
            this.itemsTotal = plan.files.size();
        }

        @Override
        void work() throws IOException {
            // The trailing separator stops a sibling such as "/game2/x" from passing as inside
            // "/game".
            String rootPath = plan.root.getCanonicalPath() + File.separator;
            // Validate every target before deleting anything: a concurrent change
            // aborts the run instead of deleting something unexpected piecemeal.
            for (Entry entry : plan.files) {
                BasicFileAttributes attributes;
                try {
                    attributes = Files.readAttributes(entry.file.toPath(),
                            BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                } catch (IOException e) {
                    // A file that vanished or cannot be read counts as changed.
                    throw new Failure(Failure.CHANGED, entry.file.getPath());
                }
                // The entry must still be a regular file with the same size, modification time
                // and, where known, file key. Its canonical path must also stay under root, which
                // catches a folder on its path that was replaced by a link.
                if (!attributes.isRegularFile() || attributes.size() != entry.size
                        || attributes.lastModifiedTime().toMillis() != entry.modified
                        || entry.key != null && !entry.key.equals(attributes.fileKey())
                        || !entry.file.getCanonicalPath().startsWith(rootPath))
                    throw new Failure(Failure.CHANGED, entry.file.getPath());
            }
            List<File> directories = new ArrayList<>();
            for (Entry entry : plan.files) {
                // The file being deleted is reported as the current item.
                file = entry.file.getName();
                // A failed delete does not stop the run; bytes count only deleted files, but items
                // count every attempt.
                if (entry.file.delete())
                    done += entry.size;
                itemsDone++;
                File parent = entry.file;
                // Collects every ancestor up to, but not including, root, so root itself is never
                // removed.
                while ((parent = parent.getParentFile()) != null && !parent.equals(plan.root)) {
                    if (!directories.contains(parent))
                        directories.add(parent);
                }
            }
            // Deepest first; only folders left empty are removed.
            Collections.sort(directories, (a, b) ->
                    b.getAbsolutePath().length() - a.getAbsolutePath().length());
            // A child's path is longer than its parent's, so after the sort each folder is checked
            // only once its subfolders are gone.
            for (File directory : directories) {
                String[] remaining = directory.list();
                // A null list means the folder could not be read, and it is left in place.
                if (remaining != null && remaining.length == 0)
                    directory.delete();
            }
        }
    }
}
