/*
 * The four LLM services that ConnectivityTest probes, each at its own endpoint.
 */
package io.moderne.agent.llm;

public enum LlmProvider {
    OPEN_AI,
    GEMINI,
    ANTHROPIC,
    MISTRAL
}
