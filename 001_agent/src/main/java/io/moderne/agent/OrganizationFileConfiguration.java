/*
 * An empty value class with Lombok accessors; when one instance recurs in a serialized graph,
 * Jackson emits later occurrences as its "@ref" number.
 */
package io.moderne.agent;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import lombok.Data;

@Data
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class OrganizationFileConfiguration {
}
