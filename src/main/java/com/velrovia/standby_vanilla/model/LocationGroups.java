package com.velrovia.standby_vanilla.model;

/**
 * A location group of the backend; parent_name is null for a top level location. Fields carry
 * the JSON names because Gson stores them by field name.
 */
public class LocationGroups implements Comparable<LocationGroups> {

    private String id;
    private String name;
    private String parent_name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParent_name() {
        return parent_name;
    }

    /** Alphabetical by name, ignoring case; nameless groups last. */
    @Override
    public int compareTo(LocationGroups other) {
        if (name == null || other.name == null) {
            return name == null ? (other.name == null ? 0 : 1) : -1;
        }
        return String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
    }
}
