/*
 * A serializable description of a server-side app made of four public string fields. It also
 * derives a numeric database id and a bundle name from those fields. Both derived getters are
 * hidden from JSON, so only the raw fields are serialized.
 */
package com.torlelin.cloudagent.api.a2s;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.StringJoiner;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

public class ServerAppQualifier implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String id;
    @JsonProperty
    public String bundleName; // not always exist
    public String version;
    @NotNull
    public String name;

    @JsonIgnore
    public @Nullable Long getDatabaseId()
    {
        try {
            // Parses id as a decimal long, so "42" gives 42. A non-numeric id such as "com.app"
            // returns null instead of throwing, and so does a null id, because parsing null also
            // raises NumberFormatException.
            return new Long(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @JsonIgnore
    public @NotNull String getBundleName()
    {
        // Falls back to id when bundleName is absent, so the result is null only when both fields
        // are null.
        return bundleName != null ? bundleName : id;
    }

    @Override
    public String toString()
    {
        // Omits name, bundleName and version when they are null, but always includes id, printing
        // "id='null'" if it is unset.
        final StringJoiner sj = new StringJoiner(", ");
        if (name != null)
            sj.add("name='" + name + "'");
        if (bundleName != null)
            sj.add("bundleName='" + bundleName + "'");
        sj.add("id='" + id + "'");
        if (version != null)
            sj.add("version='" + version + "'");
        return sj.toString();
    }
}
