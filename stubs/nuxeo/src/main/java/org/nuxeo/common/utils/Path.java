/*
 * Stand-in for the Nuxeo host: an absolute document path split into segments.
 */
package org.nuxeo.common.utils;

import java.util.ArrayList;
import java.util.List;

public class Path {

    private final List<String> segments = new ArrayList<>();

    /**
     * Every path becomes absolute here ("a/b" prints "/a/b"); Nuxeo's Path keeps it relative.
     */
    public Path(String path) {
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
    }

    public int segmentCount() {
        return segments.size();
    }

    public Path uptoSegment(int count) {
        return new Path("/" + String.join("/", segments.subList(0, Math.min(count, segments.size()))));
    }

    public Path removeLastSegments(int count) {
        return uptoSegment(Math.max(0, segments.size() - count));
    }

    @Override
    public String toString() {
        return "/" + String.join("/", segments);
    }
}
