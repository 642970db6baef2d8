/*
 * Holds the outcome a login task passes to its callback; the setters return the Result, so one can
 * be made and filled in a single expression.
 */
package com.netease.mpay;

import org.json.JSONObject;

public class TaskResults {
    /** A task's outcome: its data, or the server's error answer. */
    public static class Result {
        public Object data;
        public JSONObject error;

        public Result setData(Object data) {
            this.data = data;
            return this;
        }

        public Result setError(JSONObject error) {
            this.error = error;
            return this;
        }
    }
}
