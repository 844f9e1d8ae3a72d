/*
 * Maps Kotlin types to kotlinx.serialization serializers: primitive arrays, lists, maps, and each
 * primitive, unsigned and Unit type. The array and primitive accessors hand back library
 * singletons with no setup, so repeated calls give the identical object. The list and map builders
 * instead wrap whatever element, key or value serializers the caller supplies. Nested shapes come
 * from combining calls, so g(p(IntCompanionObject.INSTANCE)) gives a serializer for a list of
 * ints.
 */
package serialization.builtin;

import kotlin.UByte;
import kotlin.UInt;
import kotlin.ULong;
import kotlin.UShort;
import kotlin.Unit;
import kotlin.jvm.internal.BooleanCompanionObject;
import kotlin.jvm.internal.ByteCompanionObject;
import kotlin.jvm.internal.CharCompanionObject;
import kotlin.jvm.internal.DoubleCompanionObject;
import kotlin.jvm.internal.FloatCompanionObject;
import kotlin.jvm.internal.IntCompanionObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.LongCompanionObject;
import kotlin.jvm.internal.ShortCompanionObject;
import kotlin.jvm.internal.StringCompanionObject;

import kotlinx.serialization.KSerializer;

import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.BooleanArraySerializer;
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.ByteArraySerializer;
import kotlinx.serialization.internal.ByteSerializer;
import kotlinx.serialization.internal.CharArraySerializer;
import kotlinx.serialization.internal.CharSerializer;
import kotlinx.serialization.internal.DoubleArraySerializer;
import kotlinx.serialization.internal.DoubleSerializer;
import kotlinx.serialization.internal.FloatArraySerializer;
import kotlinx.serialization.internal.FloatSerializer;
import kotlinx.serialization.internal.IntArraySerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.LinkedHashMapSerializer;
import kotlinx.serialization.internal.LongArraySerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.ShortArraySerializer;
import kotlinx.serialization.internal.ShortSerializer;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.internal.UByteSerializer;
import kotlinx.serialization.internal.UIntSerializer;
import kotlinx.serialization.internal.ULongSerializer;
import kotlinx.serialization.internal.UShortSerializer;
import kotlinx.serialization.internal.UnitSerializer;

/**
 * No-argument accessors return the shared static INSTANCE of each class. Receiver-style ones return
 * the static INSTANCE too.
 */
public abstract class BuiltinSerializersKt {
    /**
     * Serializer for boolean[] arrays, Kotlin's BooleanArray.
     */
    public static final KSerializer a() {
        return BooleanArraySerializer.INSTANCE;
    }

    /**
     * Serializer for byte[] arrays, Kotlin's ByteArray.
     */
    public static final KSerializer b() {
        return ByteArraySerializer.INSTANCE;
    }

    /**
     * Serializer for char[] arrays, Kotlin's CharArray.
     */
    public static final KSerializer c() {
        return CharArraySerializer.INSTANCE;
    }

    /**
     * Serializer for double[] arrays, Kotlin's DoubleArray.
     */
    public static final KSerializer d() {
        return DoubleArraySerializer.INSTANCE;
    }

    /**
     * Serializer for float[] arrays, Kotlin's FloatArray.
     */
    public static final KSerializer e() {
        return FloatArraySerializer.INSTANCE;
    }

    /**
     * Serializer for int[] arrays, Kotlin's IntArray.
     */
    public static final KSerializer f() {
        return IntArraySerializer.INSTANCE;
    }

    /**
     * Builds a new ArrayListSerializer around elementSerializer on every call, rather than returning a shared
     * instance.
     */
    public static final KSerializer g(KSerializer elementSerializer) {
        // Each argument is handed to Intrinsics.checkNotNullParameter with its parameter name before it is used.
        Intrinsics.checkNotNullParameter(elementSerializer, "elementSerializer");
        // The element serializer writes and reads every list item, so
        // g(s(StringCompanionObject.INSTANCE)) handles a list of strings.
        return new ArrayListSerializer(elementSerializer);
    }

    /**
     * Serializer for long[] arrays, Kotlin's LongArray.
     */
    public static final KSerializer h() {
        return LongArraySerializer.INSTANCE;
    }

    /**
     * Builds a new LinkedHashMapSerializer each call, passing the key serializer first and the value serializer
     * second.
     */
    public static final KSerializer i(KSerializer keySerializer, KSerializer valueSerializer) {
        Intrinsics.checkNotNullParameter(keySerializer, "keySerializer");
        Intrinsics.checkNotNullParameter(valueSerializer, "valueSerializer");
        // Swapping the two arguments would handle keys with the value serializer. For example,
        // i(s(StringCompanionObject.INSTANCE), p(IntCompanionObject.INSTANCE)) covers a map from
        // strings to ints, and decoding fills a LinkedHashMap, which keeps the encoded entry
        // order.
        return new LinkedHashMapSerializer(keySerializer, valueSerializer);
    }

    /**
     * Serializer for short[] arrays, Kotlin's ShortArray.
     */
    public static final KSerializer j() {
        return ShortArraySerializer.INSTANCE;
    }

    /**
     * The receiver only goes to Intrinsics.checkNotNullParameter under the name "<this>". The result never depends on its
     * value.
     */
    public static final KSerializer k(BooleanCompanionObject $this$serializer) {
        Intrinsics.checkNotNullParameter($this$serializer, "<this>");
        return BooleanSerializer.INSTANCE;
    }

    /**
     * Chosen by the Byte companion type; handles single byte values.
     */
    public static final KSerializer l(ByteCompanionObject $this$serializer) {
        Intrinsics.checkNotNullParameter($this$serializer, "<this>");
        return ByteSerializer.INSTANCE;
    }

    /**
     * Chosen by the Char companion type; handles single char values.
     */
    public static final KSerializer m(CharCompanionObject $this$serializer) {
        Intrinsics.checkNotNullParameter($this$serializer, "<this>");
        return CharSerializer.INSTANCE;
    }

    /**
     * Chosen by the Double companion type; handles single double values.
     */
    public static final KSerializer n(DoubleCompanionObject $this$serializer) {
        Intrinsics.checkNotNullParameter($this$serializer, "<this>");
        return DoubleSerializer.INSTANCE;
    }

    /**
     * Chosen by the Float companion type; handles single float values.
     */
    public static final KSerializer o(FloatCompanionObject $this$serializer) {
        Intrinsics.checkNotNullParameter($this$serializer, "<this>");
        return FloatSerializer.INSTANCE;
    }

    /**
     * Chosen by the Int companion type; handles single int values.
     */
    public static final KSerializer p(IntCompanionObject $this$serializer) {
        Intrinsics.checkNotNullParameter($this$serializer, "<this>");
        return IntSerializer.INSTANCE;
    }

    /**
     * Chosen by the Long companion type; handles single long values.
     */
    public static final KSerializer q(LongCompanionObject $this$serializer) {
        Intrinsics.checkNotNullParameter($this$serializer, "<this>");
        return LongSerializer.INSTANCE;
    }

    /**
     * Chosen by the Short companion type; handles single short values.
     */
    public static final KSerializer r(ShortCompanionObject $this$serializer) {
        Intrinsics.checkNotNullParameter($this$serializer, "<this>");
        return ShortSerializer.INSTANCE;
    }

    /**
     * Chosen by the String companion type; handles String values.
     */
    public static final KSerializer s(StringCompanionObject $this$serializer) {
        Intrinsics.checkNotNullParameter($this$serializer, "<this>");
        return StringSerializer.INSTANCE;
    }

    /**
     * Chosen by UByte's companion; handles unsigned byte values.
     */
    public static final KSerializer t(UByte.Companion $this$serializer) {
        Intrinsics.checkNotNullParameter($this$serializer, "<this>");
        return UByteSerializer.INSTANCE;
    }

    /**
     * Chosen by UInt's companion; handles unsigned int values.
     */
    public static final KSerializer u(UInt.Companion $this$serializer) {
        Intrinsics.checkNotNullParameter($this$serializer, "<this>");
        return UIntSerializer.INSTANCE;
    }

    /**
     * Chosen by ULong's companion; handles unsigned long values.
     */
    public static final KSerializer v(ULong.Companion $this$serializer) {
        Intrinsics.checkNotNullParameter($this$serializer, "<this>");
        return ULongSerializer.INSTANCE;
    }

    /**
     * Chosen by UShort's companion; handles unsigned short values.
     */
    public static final KSerializer w(UShort.Companion $this$serializer) {
        Intrinsics.checkNotNullParameter($this$serializer, "<this>");
        return UShortSerializer.INSTANCE;
    }

    /**
     * Takes the Unit object itself rather than a companion, since Unit is declared as an object.
     */
    public static final KSerializer x(Unit $this$serializer) {
        Intrinsics.checkNotNullParameter($this$serializer, "<this>");
        return UnitSerializer.INSTANCE;
    }
}
