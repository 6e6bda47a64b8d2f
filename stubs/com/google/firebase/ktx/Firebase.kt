// Stand-in for com.google.firebase.ktx.Firebase of the Firebase Kotlin extensions (not served by the
// registries here): the object that the Firestore, Functions and other stand-ins hang their
// `Firebase.<service>` accessors on.
package com.google.firebase.ktx

object Firebase
