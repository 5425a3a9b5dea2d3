package com.synora.packai.api;

/**
 * Contract for a tool that can be offered to the model.
 */
public interface AskTool {
    /** 工具名 */
    String name();
    String run(AskToolArgs args);
    String description();

    /** JSON Schema 字串 */
    String argsSchemaJson();

    /** 給 LLM 看的描述；缺省同 {@link #description()} */
    default String llmDescription() {
        return description();
    }

    /**
     * The note names this tool and tells the model not to fill the gap itself.
     */
    default String toolMissNote(String item) {
        return "[TOOL_MISS] " + name() + " empty — do not invent";
    }
}
