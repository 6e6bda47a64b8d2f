// Stand-in for the Cloud Firestore SDK (not served by the registries here): how values are stored,
// compared and mapped to and from the app's model classes. Stored values are String, Boolean, Long,
// Double, Timestamp, null, HashMap<String, Any?> and ArrayList<Any?>. Objects map by their bean
// properties: public getX()/isX() getters and setX() setters (property "x") and public fields; a
// getter, setter or public field marked @Exclude is skipped, and a null property marked
// @ServerTimestamp (on its getter or its field) is written as the server's time.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date

internal object Values {
    /** Marks a field that a document does not have. */
    val MISSING = Any()

    /** A stored copy of a value the app writes: numbers widened to Long or Double, Dates to Timestamps, objects to maps. */
    fun normalize(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Timestamp, is FieldValue -> value
        is Double, is Float -> (value as Number).toDouble()
        is Number -> value.toLong()
        is Date -> Timestamp(value)
        is Map<*, *> -> value.entries.associateTo(HashMap<String, Any?>()) { (k, v) -> k.toString() to normalize(v) }
        is Collection<*> -> value.mapTo(ArrayList()) { normalize(it) }
        is Array<*> -> value.mapTo(ArrayList()) { normalize(it) }
        else -> serialize(value)
    }

    /** A deep copy; with [view], pending server time stamps read as null, as the app sees them. */
    @Suppress("UNCHECKED_CAST")
    fun <T> copy(value: T, view: Boolean): T = when (value) {
        is PendingTimestamp -> (if (view) null else value) as T
        is Map<*, *> -> value.entries.associateTo(HashMap<String, Any?>()) { (k, v) -> k as String to copy(v, view) } as T
        is List<*> -> value.mapTo(ArrayList()) { copy(it, view) } as T
        else -> value
    }

    /** The value at a dotted field path, or [MISSING]. */
    fun at(fields: Map<String, Any?>?, fieldPath: String): Any? {
        var value: Any? = fields ?: return MISSING
        for (name in fieldPath.split('.')) {
            val map = value as? Map<*, *> ?: return MISSING
            if (!map.containsKey(name)) return MISSING
            value = map[name]
        }
        return value
    }

    /** Sort order of the value types: null, booleans, numbers, time stamps, pending time stamps, strings, lists, maps. */
    private fun rank(value: Any?): Int = when (value) {
        MISSING -> -1
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is PendingTimestamp -> 4
        is String -> 5
        is List<*> -> 6
        else -> 7
    }

    fun compare(a: Any?, b: Any?): Int {
        val byRank = rank(a).compareTo(rank(b))
        if (byRank != 0) return byRank
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> a.toDouble().compareTo((b as Number).toDouble())
            is Timestamp -> a.compareTo(b as Timestamp)
            is PendingTimestamp -> a.value.compareTo((b as PendingTimestamp).value)
            is String -> a.compareTo(b as String)
            else -> 0
        }
    }

    /** Equality as queries see it (1 == 1.0); a missing field or a pending time stamp equals nothing. */
    fun eq(a: Any?, b: Any?): Boolean = when (rank(a)) {
        -1, 4 -> false
        in 0..5 -> rank(b) == rank(a) && compare(a, b) == 0
        else -> a == b
    }

    /** True when [a] and [b] are of one orderable type, so that a range filter can compare them. */
    fun comparable(a: Any?, b: Any?): Boolean = rank(a) == rank(b) && rank(a) in listOf(1, 2, 3, 5)

    private fun propertyName(methodName: String, prefix: String): String? =
        if (methodName.length > prefix.length && methodName.startsWith(prefix))
            methodName[prefix.length].lowercaseChar() + methodName.substring(prefix.length + 1)
        else null

    private fun getterName(method: Method): String? {
        if (Modifier.isStatic(method.modifiers) || method.parameterTypes.isNotEmpty() || method.isBridge ||
            method.declaringClass == Any::class.java || method.returnType == Void.TYPE) return null
        return propertyName(method.name, "get") ?: if (method.returnType == Boolean::class.javaPrimitiveType ||
            method.returnType == Boolean::class.javaObjectType) propertyName(method.name, "is") else null
    }

    private fun <A : Annotation> fieldAnnotation(cls: Class<*>, name: String, annotation: Class<A>): Boolean {
        var c: Class<*>? = cls
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == name }?.let { return it.isAnnotationPresent(annotation) }
            c = c.superclass
        }
        return false
    }

    /** The fields of a model object, as a stored map. */
    fun serialize(obj: Any): HashMap<String, Any?> {
        val cls = obj.javaClass
        val out = HashMap<String, Any?>()
        for (method in cls.methods) {
            val name = getterName(method) ?: continue
            if (method.isAnnotationPresent(Exclude::class.java)) continue
            val stamped = method.isAnnotationPresent(ServerTimestamp::class.java) ||
                fieldAnnotation(cls, name, ServerTimestamp::class.java)
            out[name] = method.invoke(obj)?.let { normalize(it) } ?: if (stamped) FieldValue.serverTimestamp() else null
        }
        for (field in cls.fields) {
            if (Modifier.isStatic(field.modifiers) || field.isAnnotationPresent(Exclude::class.java)) continue
            out[field.name] = field.get(obj)?.let { normalize(it) }
                ?: if (field.isAnnotationPresent(ServerTimestamp::class.java)) FieldValue.serverTimestamp() else null
        }
        return out
    }

    /** A new [cls] made with its no-argument constructor and filled from [fields] through its setters and public fields. */
    fun <T> deserialize(fields: Map<String, Any?>, cls: Class<T>): T {
        val obj = try {
            cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Class ${cls.name} does not define a no-argument constructor", e)
        }
        val setters = cls.methods.filter {
            !Modifier.isStatic(it.modifiers) && it.parameterTypes.size == 1 && !it.isBridge &&
                !it.isAnnotationPresent(Exclude::class.java)
        }.mapNotNull { method -> propertyName(method.name, "set")?.let { it to method } }.toMap()
        for ((key, value) in fields) {
            val setter = setters[key]
            if (setter != null) {
                val converted = convert(value, setter.genericParameterTypes[0], key)
                if (converted != null || !setter.parameterTypes[0].isPrimitive) setter.invoke(obj, converted)
                continue
            }
            val field = cls.fields.firstOrNull {
                it.name == key && !Modifier.isStatic(it.modifiers) && !it.isAnnotationPresent(Exclude::class.java)
            } ?: continue
            val converted = convert(value, field.genericType, key)
            if (converted != null || !field.type.isPrimitive) field.set(obj, converted)
        }
        return obj
    }

    /** [value] as the Java [type] of a property: numbers narrowed or widened, Timestamps to Dates, maps to objects. */
    private fun convert(value: Any?, type: Type, name: String): Any? {
        if (value == null) return null
        val t = if (type is WildcardType) type.upperBounds[0] else type
        val raw = (if (t is ParameterizedType) t.rawType else t) as? Class<*> ?: return value
        val args = (t as? ParameterizedType)?.actualTypeArguments
        fun fail(): Nothing = throw RuntimeException(
            "Could not deserialize field '$name': a ${value.javaClass.name} is not a ${raw.name}")
        return when (raw) {
            Any::class.java -> value
            String::class.java -> value as? String ?: fail()
            Double::class.javaObjectType, Double::class.javaPrimitiveType -> (value as? Number ?: fail()).toDouble()
            Long::class.javaObjectType, Long::class.javaPrimitiveType -> (value as? Number ?: fail()).toLong()
            Int::class.javaObjectType, Int::class.javaPrimitiveType -> (value as? Number ?: fail()).toInt()
            Float::class.javaObjectType, Float::class.javaPrimitiveType -> (value as? Number ?: fail()).toFloat()
            Boolean::class.javaObjectType, Boolean::class.javaPrimitiveType -> value as? Boolean ?: fail()
            Date::class.java -> (value as? Timestamp ?: fail()).toDate()
            Timestamp::class.java -> value as? Timestamp ?: fail()
            else -> when {
                Map::class.java.isAssignableFrom(raw) -> (value as? Map<*, *> ?: fail()).entries
                    .associateTo(HashMap<String, Any?>()) { (k, v) -> k as String to convert(v, args?.get(1) ?: Any::class.java, "$name.$k") }
                Collection::class.java.isAssignableFrom(raw) -> (value as? List<*> ?: fail())
                    .mapTo(ArrayList()) { convert(it, args?.get(0) ?: Any::class.java, name) }
                else -> {
                    @Suppress("UNCHECKED_CAST")
                    deserialize(value as? Map<String, Any?> ?: fail(), raw)
                }
            }
        }
    }
}
