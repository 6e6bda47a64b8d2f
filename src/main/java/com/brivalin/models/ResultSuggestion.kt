/*
 * Suggestion text with a mutable isHistory flag; defaults are empty text and false.
 */
package com.brivalin.models

data class ResultSuggestion(val suggestion: String, var isHistory: Boolean) {
    constructor() : this("", false)
}
