/*
 * Carries whether an action succeeded plus a message; ok and fail preset the flag.
 */
package dev.tallano.gamemastermc;

record ToolResult(boolean success, String message) {
    static ToolResult ok(String message) {
        return new ToolResult(true, message);
    }

    static ToolResult fail(String message) {
        return new ToolResult(false, message);
    }
}
