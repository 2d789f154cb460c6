/*
 * Holds CLI settings in a Lombok data bean with one nullable link to download instructions.
 * Jackson writes repeated references to the same object as integer @ref ids.
 */
package io.moderne.agent.cli;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class CliConfiguration {

    private @Nullable CliDownloadInstructionLink downloadInstructions;
}
