/*
 * Menu string with day and price as Longs; defaults are "", -1 and 0.
 */
package com.brivalin.models

data class SpecialFriday(var menu: String, var day: Long, var price: Long) {
    constructor() : this("", -1, 0)
}
