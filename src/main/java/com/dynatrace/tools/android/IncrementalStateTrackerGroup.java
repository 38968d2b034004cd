/*
 * Keeps one IncrementalStateTracker per group name and persists the whole map to a file between
 * builds. create either loads the map from that file for incremental runs, turning any load
 * failure into InvalidIncrementalStateException, or deletes the file and starts empty. Callers
 * then ask for per-group verifiers and remove classes or groups; every change sets a dirty flag,
 * and store writes the map back only when that flag is set. Calls are expected in the order
 * create, verifier and removal calls, then store.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.IncrementalStateVerifier;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncrementalStateTrackerGroup {

    private static final Logger logger = LoggerFactory.getLogger("IncrementalStateTrackerGroup");
    /**
     * Group name to tracker; this map is what store serializes.
     */
    private Map<String, IncrementalStateTracker> incrementalState;

    /**
     * True from the start in non-incremental runs, so store writes the file even if nothing is
     * tracked.
     */
    private boolean modifiedIncrementalState;
    private Path serializationFile;

    IncrementalStateTrackerGroup(
            Map<String, IncrementalStateTracker> state,
            boolean modifiedIncrementalState,
            Path serializationFile) {
        this.incrementalState = state;
        this.modifiedIncrementalState = modifiedIncrementalState;
        this.serializationFile = serializationFile;
    }

    public static IncrementalStateTrackerGroup create(Path file, boolean isIncremental)
            throws InvalidIncrementalStateException, IOException {
        if (isIncremental) {
            try {
                // Any exception, including a missing file or unreadable content, is logged at
                // debug level and replaced by InvalidIncrementalStateException.
                return createFromIncrementalState(file);
            } catch (Exception e) {
                logger.debug("invalid incremental state file", e);
                throw new InvalidIncrementalStateException();
            }
        } else {
            return createFromNonIncrementalState(file);
        }
    }

    private static IncrementalStateTrackerGroup createFromNonIncrementalState(Path file)
            throws IOException {
        // Deleting up front means that if the run ends before store, the next incremental read
        // finds no file and fails instead of using stale state.
        Files.deleteIfExists(file);
        return new IncrementalStateTrackerGroup(new HashMap<>(), true, file);
    }

    private static IncrementalStateTrackerGroup createFromIncrementalState(Path file)
            throws IOException {
        Map<String, IncrementalStateTracker> state =
                IncrementalStateUtil.readIncrementalState(file);
        logger.debug("state: " + state);
        // Loaded state starts clean; it is written back only if a later call changes it.
        return new IncrementalStateTrackerGroup(state, false, file);
    }

    public void store() throws IOException {
        if (modifiedIncrementalState) {
            IncrementalStateUtil.storeIncrementalState(serializationFile, incrementalState);
            logger.debug("state: " + incrementalState);
        }
    }

    public boolean removeClass(String groupName, String className) {
        IncrementalStateTracker tracker = incrementalState.get(groupName);
        // Marks the state dirty only when the group exists and its tracker reports that it removed
        // the class.
        if (tracker != null && tracker.removeClass(className)) {
            modifiedIncrementalState = true;
            return true;
        }
        return false;
    }

    public boolean removeGroup(String groupName) {
        IncrementalStateTracker tracker = incrementalState.remove(groupName);
        if (tracker == null) {
            return false;
        }
        logger.debug("Remove incremental state for group" + groupName);
        modifiedIncrementalState = true;
        return true;
    }

    public IncrementalStateVerifier getVerifier(String groupName, boolean isIncremental) throws InvalidIncrementalStateException {
        IncrementalStateTracker tracker = this.incrementalState.get(groupName);
        // Incremental runs require a tracker from a previous build; without one the caller must
        // fall back to a full run.
        if (isIncremental) {
            if (tracker == null) {
                throw new InvalidIncrementalStateException();
            }

            return tracker::verify;
        }

        // Non-incremental runs reuse or create the group's tracker and record every class passed
        // to the verifier.
        if (tracker == null) {
            tracker = new IncrementalStateTracker();
            this.incrementalState.put(groupName, tracker);
        }

        // Set even if no class is tracked afterwards, so the new group is stored.
        modifiedIncrementalState = true;
        return tracker::trackNewClass;
    }


    /**
     * For jars in incremental runs the group's tracker is rebuilt from scratch; other cases fall
     * through to getVerifier.
     */
    public IncrementalStateVerifier getJarVerifier(String groupName, boolean isIncremental) throws InvalidIncrementalStateException {
        if (!isIncremental) {
            return getVerifier(groupName, isIncremental);
        }

        IncrementalStateTracker newTracker = new IncrementalStateTracker();
        // The new tracker is put in before the null check, so on failure the map already holds an
        // empty tracker for this group.
        IncrementalStateTracker oldTracker = incrementalState.put(groupName, newTracker);
        if (oldTracker == null) {
            throw new InvalidIncrementalStateException();
        }

        modifiedIncrementalState = true;
        IncrementalStateVerifier verifier = oldTracker::verifyJarChanged;
        // Each class is checked against the previous tracker with verifyJarChanged and recorded in
        // the fresh one, so the stored state ends up holding only the jar's current classes.
        return verifier.andThen(newTracker::trackNewClass);
    }
}
