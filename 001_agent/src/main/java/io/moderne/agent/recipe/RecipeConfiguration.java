/*
 * Declares no properties; within one serialized graph a repeated instance appears as an integer
 * "@ref" reference.
 */
package io.moderne.agent.recipe;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import lombok.Data;

@Data
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class RecipeConfiguration {
}
