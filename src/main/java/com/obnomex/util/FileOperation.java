/*
 * Runs a copy, move or delete of a file or directory tree as a small state machine that posts
 * progress events. start() walks the source once, building a FileNode tree that mirrors it and
 * counting files, directories and bytes. run() then walks that same tree to copy and/or delete,
 * and can undo a partial copy. cancel() may be called from another thread: it sets the shared
 * canceled flag and the state under the object lock, and each FileNode step checks the flag and
 * throws to unwind the walk. Progress goes out as EVENT_FILECOPY_UPDATE posts, which EventData
 * unpacks.
 */
package com.obnomex.util;

import com.obnomex.events.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileOperation {
    /**
     * Every write happens inside a synchronized block, so cancel() on another thread sees a
     * consistent value.
     */
    protected OperationState state;
    protected FileNode rootNode;

    /**
     * FileNode construction fills the totals during start(). The done counters are reset before
     * each phase and reused by copy, delete and revert.
     */
    protected int totalFiles = 0, totalDirs = 0, filesDone = 0, dirsDone = 0;
    protected long totalSize = 0, sizeDone = 0;
    /**
     * cancel() sets this flag and every FileNode step reads it. run() clears it before reverting
     * so the revert walk is not stopped by the same cancel.
     */
    protected AtomicBoolean canceled = new AtomicBoolean(false);
    /**
     * Changes how checkCanceled reacts to a cancel: only some nodes throw, and the rest carry on.
     */
    protected boolean keepPartial = false;

    /**
     * Builds the file tree of the source and calculates the totals.
     */
    public boolean start() {
        // Building the root node recurses through the whole source tree. Any exception, including
        // the Canceled IOException from a cancel during the walk, is printed and returned as
        // false; rootNode is then not assigned, so run() does nothing.
        try {
            synchronized (this) {
                state = OperationState.CALCULATING;
            }
            // Announces CALCULATING at once; notifyProgress always posts when the state differs
            // from the last posted one.
            notifyProgress(0, 0, 0, 0);
            rootNode = new FileNode(null, source, target);
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Copies and/or deletes according to the mode; a canceled copy is reverted if requested.
     */
    public boolean run() {
        // start() must have built the tree first. Calculate-only operations and a failed start
        // return false without touching the disk.
        if (mode == FileOperation.MODE_CALCULATE_ONLY || rootNode == null) {
            return false;
        }

        boolean success = true;
        try {
            if (mode == MODE_COPY || mode == MODE_COPY_DELETE) {
                synchronized (this) {
                    state = OperationState.COPY;
                }
                // The first event of each phase passes zero done counts explicitly, so it does not
                // depend on the reset around it.
                notifyProgress(getTotalFiles(), 0, getTotalSize(), 0);
                resetProgress();
                // In MODE_COPY_DELETE the source is deleted only after the whole copy has
                // finished, because an exception from copyTo skips the delete block.
                rootNode.copyTo();
            }
            if (mode == MODE_COPY_DELETE || mode == MODE_DELETE) {
                synchronized (this) {
                    state = OperationState.DELETE;
                }
                resetProgress();
                notifyProgress(getTotalFiles(), 0, getTotalSize(), 0);
                rootNode.delete();
            }
        } catch (Throwable t) {
            // A cancel arrives here as the Canceled IOException thrown by checkCanceled, so
            // success becomes false.
            t.printStackTrace();
            success = false;
        }

        // cancel(true) during the copy phase set REVERT, so the copied targets are removed by
        // walking the tree again. The flag is cleared first, otherwise revert's own checkCanceled
        // would throw at once. A failure while reverting leaves CANCELED_DIRTY.
        if (state == OperationState.REVERT) {
            try {
                resetProgress();
                canceled.set(false);
                rootNode.revert();
                synchronized (this) {
                    state = OperationState.CANCELED;
                }
            } catch (Throwable t) {
                synchronized (this) {
                    state = OperationState.CANCELED_DIRTY;
                }
            }
            return false;
        }

        // Only COPY or DELETE becomes DONE. A state that cancel() already moved to CANCELED_DIRTY
        // is kept even if the walk finished.
        synchronized (this) {
            if (success && (state == OperationState.COPY || state == OperationState.DELETE)) {
                state = OperationState.DONE;
            }
        }
        return success;
    }

    protected FileOperation(File source, File target, int mode) {
        this.source = source;
        this.target = target;
        this.mode = mode;
    }

    public static FileOperation createDelete(File source) {
        // Returns null when the source is missing, so callers must check before calling start().
        if (source.exists()) {
            return new FileOperation(source, null, MODE_DELETE);
        } else {
            return null;
        }
    }

    /**
     * Copies the source to the target and deletes the source afterwards.
     */
    public static FileOperation createCopy(File source, File target) {
        // Same null-on-missing rule as createDelete; the target is not checked here.
        if (source.exists()) {
            return new FileOperation(source, target, MODE_COPY_DELETE);
        } else {
            return null;
        }
    }

    /**
     * Totals are kept and only the done counters restart, so each phase reports from zero up to
     * the same totals.
     */
    private void resetProgress() {
        filesDone = 0;
        dirsDone = 0;
        sizeDone = 0;
    }

    /**
     * Picks the next state from the current one under the lock and returns false when there is
     * nothing left to cancel. With revert false, COPY falls through to DELETE, so a plain cancel
     * during a copy ends as CANCELED_DIRTY. The flag and counters are reset even when false is
     * returned.
     */
    public boolean cancel(boolean revert) {
        synchronized (this) {
            canceled.set(true);
            resetProgress();
            switch (state) {
                case CALCULATING:
                    state = OperationState.CANCELED;
                    return true;
                case COPY:
                    if (revert) {
                        state = OperationState.REVERT;
                        return true;
                    }
                case DELETE:
                    state = OperationState.CANCELED_DIRTY;
                    return true;
                default:
                case DONE:
                case CANCELED:
                case CANCELED_DIRTY:
                case REVERT:
                    return false;
            }
        }
    }

    public final int getProcessedFiles() {
        // Directories count as processed items alongside files, matching getTotalFiles.
        return filesDone + dirsDone;
    }

    public final long getProcessedSize() {
        // Counts each finished directory as BYTES_PER_DIR bytes, as getTotalSize does.
        return sizeDone + dirsDone * BYTES_PER_DIR;
    }

    public synchronized OperationState getState() {
        return state;
    }

    public final int getTotalFiles() {
        return totalFiles + totalDirs;
    }

    public final long getTotalSize() {
        // Example: 3 files of 10000 bytes in total inside 2 directories give 10000 + 2 * 4096 =
        // 18192.
        return totalSize + totalDirs * BYTES_PER_DIR;
    }

    public int getMode() {
        return mode;
    }

    protected File source, target;
    protected int mode;

    public synchronized boolean isCanceled() {
        return canceled.get();
    }


    /**
     * Time and state of the last posted event, used for throttling.
     */
    long lastEventTime = 0;
    OperationState lastEventState = null;

    /**
     * Posts at most one event per PROGRESS_EVENT_MAX_INTERVAL unless the state changed since the
     * last post. For example, calls at 0, 40 and 130 ms with the same state post at 0 and 130
     * only. The payload order is this, state, totalFiles, filesDone, totalSize, sizeDone, which
     * EventData.update reads back by index.
     */
    protected final void notifyProgress(int totalFiles, int filesDone, long totalSize,
                                        long sizeDone) {
        long now = System.currentTimeMillis();
        if (lastEventState != state || now - lastEventTime > PROGRESS_EVENT_MAX_INTERVAL) {
            lastEventTime = now;
            lastEventState = state;
            EventBus.post(EVENT_FILECOPY_UPDATE, new Object[]{this, state, totalFiles, filesDone, totalSize,
                    sizeDone});
        }
    }

    public void setKeepPartial(boolean keepPartial) {
        // checkCanceled reads this on every node, so it affects only steps taken after it is set.
        this.keepPartial = keepPartial;
    }

    /**
     * cancel() acts on CALCULATING, COPY and DELETE. REVERT is set by cancel(true), and run()
     * turns it into CANCELED or CANCELED_DIRTY.
     */
    public enum OperationState {
        CALCULATING, COPY, DELETE, DONE, REVERT,
        CANCELED/*清理中间过程*/, CANCELED_DIRTY/*残留中间过程*/
    }

    /**
     * Unpacks the Object[] payload of EVENT_FILECOPY_UPDATE into typed fields. One instance can be
     * fed successive events to detect state changes.
     */
    public static class EventData {
        public Object[] data;
        public FileOperation fileOp;
        public OperationState state;

        public int totalFiles, filesCopied;
        public long totalSize, sizeProcessed;

        public boolean stateChanged;

        public EventData(Object[] data) {
            update(data);
        }

        public boolean update(Object[] data) {
            try {
                this.data = data;
                fileOp = (FileOperation) data[0];
                // Compares the previous state with the new one while assigning it. stateChanged is
                // therefore true on the first update and whenever the state differs from the last
                // event fed to this instance.
                stateChanged =
                        state != (state = (OperationState) data[1]);

                // The casts unbox Integer and Long. A payload of the wrong shape or length makes
                // update return false, with the fields assigned before the failure already
                // changed.
                totalFiles = (int) data[2];
                filesCopied = (int) data[3];
                totalSize = (long) data[4];
                sizeProcessed = (long) data[5];
            } catch (Throwable t) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "EventData{" +
                    "data=" + Arrays.toString(data) +
                    ", fileOp=" + fileOp +
                    ", state=" + state +
                    ", totalFiles=" + totalFiles +
                    ", filesCopied=" + filesCopied +
                    ", totalSize=" + totalSize +
                    ", sizeProcessed=" + sizeProcessed +
                    ", stateChanged=" + stateChanged +
                    '}';
        }
    }

    /**
     * One node per file or directory of the source, paired with the matching path under the
     * target. The tree is built once and walked again for copy, delete and revert.
     */
    private class FileNode {
        final boolean isDirectory;
        final FileNode parent;
        final File source;
        final File target;
        FileNode[] children;
        final long size;

        /**
         * These record what this node last did on disk. For files, revert relies on the
         * targetExists value set by copyTo.
         */
        boolean targetExists, sourceExists;

        /**
         * Children are built before the directory is counted, so totalDirs grows bottom-up and
         * each directory posts a progress event. Files add their length to totalSize. A child's
         * target is the same name under this node's target; with a null target, File(null, name)
         * gives a bare name, which delete never uses.
         */
        protected FileNode(FileNode parent, File source, File target) throws IOException {
            checkCanceled();
            this.parent = parent;
            this.source = source;
            this.target = target;
            isDirectory = source.isDirectory();
            if (isDirectory) {
                File[] files = source.listFiles();
                children = new FileNode[files.length];
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file.isDirectory()) {
                        File targetFile2 = new File(this.target, file.getName());
                        children[i] = new FileNode(this, file, targetFile2);
                    } else {
                        File targetFile = new File(this.target, file.getName());
                        children[i] = new FileNode(this, file, targetFile);
                    }
                }
                totalDirs++;
                notifyProgress(getTotalFiles(), 0, getTotalSize(), 0);
                // A directory weighs BYTES_PER_DIR in progress but is not added to totalSize;
                // getTotalSize adds that weight from totalDirs.
                size = BYTES_PER_DIR;
            } else {
                size = source.length();
                totalSize += size;
                totalFiles++;
            }
        }

        /**
         * Throws to unwind the walk once canceled. With keepPartial set, it throws only for nodes
         * whose parent is rootNode, and for the root while the tree is still being built (rootNode
         * is then null). Deeper nodes, and the root's later steps, continue.
         */
        private void checkCanceled() throws IOException {
            if (canceled.get()) {
                if (keepPartial && parent != rootNode) {
                    return;
                }
                throw new IOException("Canceled");
            }
        }

        public void copyTo() throws IOException {
            checkCanceled();

            // An existing target directory is reused. Children are copied before dirsDone counts
            // the directory.
            if (isDirectory) {
                targetExists = target.exists();
                if (!targetExists) {
                    targetExists = target.mkdir();
                }

                if (!targetExists) {
                    throw new IOException("Unable to create: " + target.getAbsolutePath());
                }

                for (FileNode aChildren : children) {
                    aChildren.copyTo();
                }

                dirsDone++;
            } else {
                File sourceFile = source, targetFile = this.target;
                InputStream input = null;
                OutputStream output = null;
                boolean ok = false;
                try {
                    // An existing target file is overwritten from its start, since
                    // FileOutputStream truncates it.
                    if (!targetFile.exists()) {
                        targetFile.createNewFile();
                    }
                    output = new FileOutputStream(targetFile);
                    input = new FileInputStream(sourceFile);
                    byte[] tempBuffer = new byte[1024 * 64];
                    // readFully fills the 64 KiB buffer as far as the stream allows and returns -1
                    // at end of stream, which stops the loop.
                    for (int count; (count = readFully(input, tempBuffer)) > 0; ) {
                        output.write(tempBuffer, 0, count);
                    }
                    ok = true;
                } catch (Throwable t) {
                    // the failure is reported below
                } finally {
                    // Each close is wrapped on its own, so a stream that was never opened or a
                    // failing flush does not change the copy result.
                    try {
                        input.close();
                    } catch (Throwable t) {/* Ignored */}
                    try {
                        output.flush();
                    } catch (Throwable t) {/* Ignored */}
                    try {
                        output.close();
                    } catch (Throwable t) {/* Ignored */}
                }
                // targetExists marks a complete copy. A failed file leaves it false, so revert
                // treats that target as absent, and the IOException unwinds the whole copy.
                targetExists = ok;
                if (!targetExists) {
                    throw new IOException(
                            "Unable to copy: " + source.getAbsolutePath() + " to " + target.getAbsolutePath());
                }
                // Size counters advance only after a whole file is written, so progress moves in
                // per-file steps.
                sizeDone += size;
                filesDone++;
            }

            notifyProgress(getTotalFiles(), getProcessedFiles(),
                    getTotalSize(), getProcessedSize());
        }

        /**
         * Keeps reading into the remaining space until the buffer is full or a read returns 0 or
         * -1. Example: with a 64 KiB buffer over a 100 KiB file, calls return 65536, then 36864,
         * then -1.
         */
        protected int readFully(InputStream in, byte[] buffer) throws IOException {
            int length = buffer.length;
            int count = in.read(buffer);
            if (count > 0) {
                int total = 0;
                while (length > 0 && count > 0) {
                    total += count;
                    length -= count;
                    count = in.read(buffer, total, length);
                }
                return total;
            }
            return count;
        }

        /**
         * Children go first, so each directory is empty when it is deleted. A source that has
         * already vanished is skipped without being counted. A failed delete is not counted
         * either, but it does not stop the walk.
         */
        public void delete() throws IOException {
            checkCanceled();

            if (isDirectory) {
                sourceExists = source.exists();
                if (!sourceExists) {
                    return;
                }

                for (int i = 0; i < children.length; i++) {
                    children[i].delete();
                }

                if (deleteFile(source)) {
                    sourceExists = false;
                    dirsDone++;
                }

                notifyProgress(getTotalFiles(), getProcessedFiles(),
                        getTotalSize(), getProcessedSize());
            } else {
                sourceExists = source.exists();
                if (!sourceExists) {
                    return;
                }

                // The length is read before deleting because it cannot be read afterwards.
                long fileSize = source.length();

                if (deleteFile(source)) {
                    sourceExists = false;
                    sizeDone += fileSize;
                    filesDone++;
                }

                notifyProgress(getTotalFiles(), getProcessedFiles(),
                        getTotalSize(), getProcessedSize());
            }
        }

        /**
         * Turns any exception from File.delete into false.
         */
        protected final boolean deleteFile(File file) {
            boolean success = false;
            try {
                success = file.delete();
            } catch (Throwable t) {
            }
            return success;
        }

        /**
         * Undoes copyTo by deleting targets bottom-up. Missing targets still count as done, so
         * progress reaches the totals. A directory that File.delete cannot remove, because entries
         * are left in it, stays in place and is not counted.
         */
        public void revert() throws IOException {
            checkCanceled();

            if (isDirectory) {
                targetExists = target.exists();
                if (!targetExists) {
                    dirsDone++;
                    return;
                }
                for (int i = 0; i < children.length; i++) {
                    children[i].revert();
                }
                if (deleteFile(target)) {
                    targetExists = false;
                    dirsDone++;
                }
                notifyProgress(getTotalFiles(), getProcessedFiles(), getTotalSize(), getProcessedSize());
            } else {
                if (!targetExists || !target.exists()) {
                    targetExists = false;
                    filesDone++;
                    return;
                }
                long size = target.length();
                if (deleteFile(target)) {
                    targetExists = false;
                    filesDone++;
                    sizeDone += size;
                }
                notifyProgress(getTotalFiles(), getProcessedFiles(), getTotalSize(), getProcessedSize());
            }
        }
    }

    /**
     * run() copies for MODE_COPY and MODE_COPY_DELETE, and deletes for MODE_COPY_DELETE and
     * MODE_DELETE. MODE_CALCULATE_ONLY stops after start().
     */
    public static final int MODE_CALCULATE_ONLY = 1, MODE_COPY = 2, MODE_COPY_DELETE = 3, MODE_DELETE = 4;
    public static final String EVENT_FILECOPY_UPDATE = "eventFileCopyStatuUpdate";

    public static final int BYTES_PER_DIR = 4096;
    /**
     * Milliseconds between progress posts that carry the same state.
     */
    private static final long PROGRESS_EVENT_MAX_INTERVAL = 100;
}
