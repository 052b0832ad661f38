package com.dalrivo.shuiyue.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

// Read helpers for loosely typed JSON: a missing, null or mistyped value reads as the default.

private fun JsonObject?.prim(key: String): JsonPrimitive? =
    (this?.get(key) as? JsonPrimitive)?.takeUnless { it is JsonNull }

private fun JsonPrimitive.asLong(): Long? = longOrNull ?: doubleOrNull?.toLong()

/** A string, or a number's text. */
fun JsonObject?.str(key: String, default: String = ""): String = prim(key)?.content ?: default

fun JsonElement?.str(): String = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content ?: ""

@JvmName("strOf")
fun str(o: JsonObject?, key: String): String = o.str(key)

@JvmName("strOf")
fun str(o: JsonObject?, key: String, default: String?): String? = o.prim(key)?.content ?: default

fun JsonObject?.num(key: String, default: Long = 0L): Long = prim(key)?.asLong() ?: default

/** A number's text, or [default]. */
fun JsonObject?.num(key: String, default: String): String = prim(key)?.asLong()?.toString() ?: default

fun num(o: JsonObject?, key: String): Long = o.num(key)

fun JsonObject?.flag(key: String, default: Boolean = false): Boolean =
    prim(key)?.let { it.booleanOrNull ?: it.asLong()?.let { n -> n != 0L } } ?: default

@JvmName("flagOf")
fun flag(o: JsonObject?, key: String, default: Boolean = false): Boolean = o.flag(key, default)

fun JsonObject?.dbl(key: String, default: Double = 0.0): Double = prim(key)?.doubleOrNull ?: default

@JvmName("dblOf")
fun dbl(o: JsonObject?, key: String, default: Double = 0.0): Double = o.dbl(key, default)

fun JsonObject?.double(key: String): Double = dbl(key)

/** The objects of an array; other elements are skipped. */
fun JsonObject?.list(key: String): List<JsonObject> =
    (this?.get(key) as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

@JvmName("listOf")
fun list(o: JsonObject?, key: String): List<JsonObject> = o.list(key)

/** The object under [key], or null when there is none. */
fun JsonObject?.obj(key: String): JsonObject? = this?.get(key) as? JsonObject

@JvmName("objOf")
fun obj(o: JsonObject?, key: String): JsonObject? = o.obj(key)

fun JsonObject.has(key: String): Boolean = get(key).let { it != null && it !is JsonNull }

/** A Long that may come as a number, a decimal, a numeric string, a blank string or null (0). */
object LenientLongSerializer : KSerializer<Long> {
    override val descriptor = PrimitiveSerialDescriptor("LenientLong", PrimitiveKind.LONG)

    override fun deserialize(decoder: Decoder): Long {
        if (decoder !is JsonDecoder) return decoder.decodeLong()
        val p = decoder.decodeJsonElement() as? JsonPrimitive ?: return 0L
        if (p is JsonNull) return 0L
        return p.asLong() ?: p.content.trim().toDoubleOrNull()?.toLong() ?: 0L
    }

    override fun serialize(encoder: Encoder, value: Long) = encoder.encodeLong(value)
}

/** A list of strings that may come as an array, or as one string split at commas. */
object LenientStringListSerializer : KSerializer<List<String>> {
    private val delegate = ListSerializer(String.serializer())
    override val descriptor = delegate.descriptor

    override fun deserialize(decoder: Decoder): List<String> {
        if (decoder !is JsonDecoder) return delegate.deserialize(decoder)
        return when (val e = decoder.decodeJsonElement()) {
            is JsonArray -> e.mapNotNull { (it as? JsonPrimitive)?.takeUnless { p -> p is JsonNull }?.content }
            is JsonNull -> emptyList()
            is JsonPrimitive -> e.content.split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }
            else -> emptyList()
        }
    }

    override fun serialize(encoder: Encoder, value: List<String>) = delegate.serialize(encoder, value)
}
