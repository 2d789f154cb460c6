/*
 * Holds optional UI settings, namely a list of extra help links, serialized by Jackson with
 * integer object ids under "@ref".
 */
package io.moderne.agent.ui;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class UiConfiguration {

    /**
     * A null list passes the Size check; only a non-null list with more than three links fails.
     */
    @Size(max = 3, message = "Cannot configure more than {max} help links")
    private @Nullable List<MoreHelpLink> moreHelp;
}
