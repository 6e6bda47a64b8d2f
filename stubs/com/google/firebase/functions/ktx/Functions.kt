// Stand-in for the Cloud Functions ktx extension (com.google.firebase.functions.ktx); the real one isn't served here.
package com.google.firebase.functions.ktx

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase

val Firebase.functions: FirebaseFunctions
    get() = FirebaseFunctions.getInstance()
