package com.ixsadex.connectors.webdriver;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * The operating system, and its processes found by their command lines.
 */
public class OSUtils {
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase();

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    /**
     * The ids of the processes whose command line holds the text.
     */
    public static Set<Integer> getProcessIds(String commandLinePart) {
        return ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().map(c -> c.contains(commandLinePart)).orElse(false))
                .map(p -> (int) p.pid())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * The full command lines of the processes whose command line holds the text, in process-id
     * order, so that a browser's own process comes before its children.
     */
    public static List<String> getCommandLinesFor(String commandLinePart) {
        return getProcessIds(commandLinePart).stream()
                .map(pid -> ProcessHandle.of(pid).flatMap(p -> p.info().commandLine()).orElse(null))
                .filter(c -> c != null && c.contains(commandLinePart))
                .collect(Collectors.toList());
    }

    public static void killPid(int pid) {
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
    }
}
