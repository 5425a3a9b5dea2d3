package com.synora.packai.logic;

import com.synora.packai.api.AskToolArgs;

/**
 * A named tool that can be run with a set of arguments.
 */
public interface AskTool {

    /**
     * The identifier of this tool.
     *
     * @return the tool name
     */
    String name();

    /**
     * Run the tool with the given arguments.
     *
     * @param args the tool arguments
     * @return the tool result
     */
    String run(AskToolArgs args);
}
