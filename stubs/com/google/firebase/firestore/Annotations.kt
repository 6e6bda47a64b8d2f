// Stand-in for the Cloud Firestore SDK (not served by the registries here): the annotations that steer
// object mapping. @Exclude on a getter, setter or public field leaves that property out; @ServerTimestamp
// on a getter or field has a null Date/Timestamp property written as the server's time. Like the SDK's
// own Java annotations, written bare on a Kotlin property they land on its backing field.
package com.google.firebase.firestore

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class Exclude

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class ServerTimestamp
