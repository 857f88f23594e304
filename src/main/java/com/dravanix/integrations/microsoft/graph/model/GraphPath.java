/*
 * Wraps a relative Graph path so that an empty one fails at construction rather than as a
 * malformed request.
 */
package com.dravanix.integrations.microsoft.graph.model;

/**
 * A Graph resource path relative to the Graph base URL, e.g.
 * {@code v1.0/security/dataSecurityAndGovernance/sensitivityLabels}.
 */
public record GraphPath(String value) {

    /**
     * @param value the relative path, must not be null or blank
     * @throws IllegalArgumentException if the path is null or blank
     */
    public GraphPath {
        // Whitespace-only values count as blank. Leading slashes and other contents are not
        // checked.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("A Graph path needs a value");
        }
    }

    @Override
    public String toString() {
        return value;
    }
}
