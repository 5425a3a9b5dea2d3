/*
 * A plain immutable holder: the constructor stores the argument text exactly as received, with no
 * parsing, trimming or null check.
 */
package com.synora.packai.api;

/**
 * The raw arguments of one model tool call, as the model sent them: a JSON object text, possibly
 * null or blank when the call carried none. Tools parse it themselves (see
 * {@code ClarifyArgs}, which caps it before parsing).
 */
public final class AskToolArgs {
    /** The call's {@code arguments} JSON text, unparsed; may be null or blank. */
    public final String argumentsJson;

    public AskToolArgs(String argumentsJson) {
        this.argumentsJson = argumentsJson;
    }
}
