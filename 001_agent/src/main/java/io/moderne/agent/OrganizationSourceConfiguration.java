/*
 * Mutable Jackson-mapped bean whose fields are all optional and may be null. @JsonIdentityInfo
 * writes a repeated reference to the same instance as an integer id under "@ref".
 */
package io.moderne.agent;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.jspecify.annotations.Nullable;

@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@JsonIdentityInfo(generator= ObjectIdGenerators.IntSequenceGenerator.class, property="@ref")
public class OrganizationSourceConfiguration {
    @Nullable
    OrganizationConfiguration service;

    @Nullable
    @Deprecated
    OrganizationFileConfiguration file;

    @Nullable
    String reposCsv;
    @Nullable
    String devCenter;
    @Nullable
    Integer updateIntervalSeconds;

    public @Nullable Integer getUpdateIntervalSeconds() {
        // An explicit interval wins. Otherwise it falls back to the service configuration's
        // interval, or null when neither is set.
        if (updateIntervalSeconds != null) {
            return updateIntervalSeconds;
        }
        return service != null ? service.getUpdateIntervalSeconds() : null;
    }
}
