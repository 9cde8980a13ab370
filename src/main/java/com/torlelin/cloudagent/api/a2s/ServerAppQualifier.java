package com.torlelin.cloudagent.api.a2s;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.StringJoiner;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

/**
 * Simple class that contains basic information about a server application.
 */
public class ServerAppQualifier implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    @JsonProperty
    public String bundleName;
    @NotNull
    public String version;
    @NotNull
    public String name;

    /**
     * @return id as a database identifier, or null when id is not numeric.
     */
    @Nullable
    @JsonIgnore
    public Long getDatabaseId() {
        try {
            // new Long throws NumberFormatException for a null or non-numeric id, and that is
            // turned into a null result. For example, "42" gives 42 and "com.app" gives null.
            return new Long(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return bundleName, falling back to id when it is not set.
     */
    @NotNull
    @JsonIgnore
    public String getBundleName() {
        return bundleName != null ? bundleName : id;
    }


    @Override
    public String toString() {
        StringJoiner stringJoiner = new StringJoiner(", ");
        if (name != null)
            stringJoiner.add("name='" + name + "'");
        if (bundleName != null)
            stringJoiner.add("bundleName='" + bundleName + "'");
        // id is always added and prints as id='null' when unset. The other fields are left out
        // when they are null.
        stringJoiner.add("id='" + id + "'");
        if (version != null)
            stringJoiner.add("version='" + version + "'");
        return stringJoiner.toString();
    }
}
