/*
 * Nullable name fields for a user; first_name defaults to null, the others to empty.
 */
package com.brivalin.registeration

data class UserProfile (
    val first_name: String? = null,
    val last_name : String? = "",
    val name: String? = ""

)
