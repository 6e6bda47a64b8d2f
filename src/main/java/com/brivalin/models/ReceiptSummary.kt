/*
 * Data holder pairing a String label with an Int value, defaulting to empty and 0.
 */
package com.brivalin.models

data class ReceiptSummary(var label: String, var value: Int) {
    constructor() : this("", 0)
}
