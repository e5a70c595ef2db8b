/*
 * Pairs a date string with a long count and provides its kotlinx.serialization serializer. Both
 * fields are required: deserialize tracks them in a two-bit mask, and the mask constructor throws
 * through SerializationChecks when either is absent. serialize always writes both, with date at
 * index 0 and count at index 1.
 */
package dev.melvenor.forgeheat.data;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.UnknownFieldException;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import kotlinx.serialization.internal.LongSerializer;
import unnamed.SynthesizedDeclaration;

public final class DayCount {

    public final String date;
    public final long count;
    public static final DayCount.Companion Companion = new DayCount.Companion();

    /**
     * Direct constructor; neither value is checked.
     */
    public DayCount(String date, long count) {
        super();
        this.date = date;
        this.count = count;
    }

    // Used by the serializer; seenMask has one bit per decoded field
    public DayCount(int seenMask, long count, String date) {
        // 3 covers bit 1 (date) and bit 2 (count). Example: a count-only input gives mask 2, and 2
        // & 3 == 2, which is not 3, so decoding fails. The parameters list count before date,
        // unlike the fields.
        if (3 != (seenMask & 3)) {
            PluginExceptionsKt.throwMissingFieldException(seenMask, 3, $serializer.INSTANCE.getDescriptor());
            throw null;
        } else {
            this.date = date;
            this.count = count;
        }
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DayCount(date=");
        builder.append(this.date);
        builder.append(", count=");
        builder.append(this.count);
        builder.append(')');
        String result = builder.toString();
        return result;
    }

    @Override
    public final int hashCode() {
        int result = this.date.hashCode();
        // Long.hashCode folds the 64-bit count into an int, which is then combined with the date
        // hash using 31.
        result = result * 31 + Long.hashCode(this.count);
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof DayCount)) {
            return false;
        } else {
            DayCount that = (DayCount) other;
            if (!Intrinsics.areEqual(this.date, that.date)) {

                return false;
            } else if (this.count != that.count) {

                return false;
            } else {
                return true;
            }
        }
    }

    @SynthesizedDeclaration
    public static final class $serializer implements GeneratedSerializer {

        public static final int $stable = 0;
        public static final DayCount.$serializer INSTANCE;
        private static final SerialDescriptor descriptor;

        static {
            DayCount.$serializer instance = new DayCount.$serializer();
            INSTANCE = instance;
            // Neither element is optional; the indices are 0 for date and 1 for count.
            PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("dev.melvenor.forgeheat.data.DayCount", instance, 2);
            desc.addElement("date", false);
            desc.addElement("count", false);
            descriptor = desc;
        }

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            // The long serializer at position 1 matches the count element.
            return new KSerializer[]{StringSerializer.INSTANCE, LongSerializer.INSTANCE};
        }

        @Override
        public final DayCount deserialize(Decoder decoder) {
            int seenMask = 0;
            int index = 0;
            // 0L is only a placeholder: if count never arrives, bit 2 stays clear and the
            // constructor throws instead of keeping it.
            long count = 0L;
            SerialDescriptor descriptor = this.getDescriptor();
            CompositeDecoder input = decoder.beginStructure(descriptor);
            String date = null;
            boolean reading = true;
            while (reading) {
                // The loop ends on -1; elements may arrive in any order, and a repeated one
                // overwrites the earlier value.
                index = input.decodeElementIndex(descriptor);
                if (index != -1) {
                    if (index != 0) {
                        if (index != 1) {
                            throw new UnknownFieldException(index);
                        }

                        count = input.decodeLongElement(descriptor, 1);
                        seenMask |= 2;
                    } else {
                        date = input.decodeStringElement(descriptor, 0);
                        seenMask |= 1;
                    }
                } else {
                    reading = false;
                }
            }

            input.endStructure(descriptor);
            // Arguments follow the mask constructor's order (seenMask, count, date), not the field
            // order.
            return new DayCount(seenMask, count, date);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        public final void serialize(Encoder encoder, DayCount value) {

            SerialDescriptor descriptor = this.getDescriptor();
            CompositeEncoder output = encoder.beginStructure(descriptor);
            // Nothing is skipped: both elements are always written, as both are required.
            output.encodeStringElement(descriptor, 0, value.date);
            output.encodeLongElement(descriptor, 1, value.count);
            output.endStructure(descriptor);
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
        }

        @Override
        public void serialize(Encoder encoder, Object value) {
            // Bridge for the untyped interface; casts and delegates to the typed overload.
            serialize(encoder, (DayCount) value);
        }
    }

    public static final class Companion {

        public final KSerializer serializer() {
            // Returns the serializer singleton built in the static block.
            return DayCount.$serializer.INSTANCE;
        }
    }
}
