/*
 * Holds one heatmap data point, a timestamp and a contribution count, and pairs it with a
 * serializer that reads and writes both as required long elements named timestamp and
 * contributions. Decoding collects elements in any order and records the ones that arrived in a
 * bit mask. The constructor takes that mask and refuses to build an entry unless both bits are
 * set. Encoding always writes both elements in index order, and Companion.serializer hands out the
 * single shared serializer instance.
 */
package dev.melvenor.forgeheat.data;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import unnamed.SynthesizedDeclaration;
import kotlinx.serialization.UnknownFieldException;

public final class HeatmapEntry {
    public static final Companion Companion = new Companion();
    public final long timestamp;
    public final long contributions;

    /**
     * The seen mask uses bit 1 for timestamp and bit 2 for contributions, matching descriptor
     * indexes 0 and 1. Example: a payload with only timestamp gives seen = 1, and 1 & 3 = 1 is not
     * 3, so the missing-field report runs with the descriptor.
     */
    public HeatmapEntry(int seen, long timestamp, long contributions) {
        // Both properties are required
        if (3 != (seen & 3)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 3, $serializer.INSTANCE.getDescriptor());
            // throw null raises a NullPointerException, so control never reaches the field
            // assignments with an incomplete mask.
            throw null;
        }
        this.timestamp = timestamp;
        this.contributions = contributions;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof HeatmapEntry)) {
            return false;
        }
        HeatmapEntry heatmapEntry = (HeatmapEntry) object;
        if (timestamp != heatmapEntry.timestamp) {
            return false;
        }
        return contributions == heatmapEntry.contributions;
    }

    @Override
    public final int hashCode() {
        // Computes 31 * hash(timestamp) + hash(contributions) over the same fields equals
        // compares; for timestamp 1 and contributions 2 this is 31 + 2 = 33.
        int hashCode = Long.hashCode(timestamp);
        return Long.hashCode(contributions) + (hashCode * 31);
    }

    @Override
    public final String toString() {
        return "HeatmapEntry(timestamp=" + timestamp + ", contributions=" + contributions + ")";
    }

    @SynthesizedDeclaration
    public static final class $serializer implements GeneratedSerializer {
        public static final int $stable = 0;
        public static final $serializer INSTANCE;
        private static final SerialDescriptor descriptor;
        private $serializer() {
        }

        static {
            $serializer this_ = new $serializer();
            INSTANCE = this_;
            // The descriptor is built once at class load; the count 2 and the order of addElement
            // calls fix the indexes used below, and false marks both elements as not optional.
            PluginGeneratedSerialDescriptor serialDescriptorImpl = new PluginGeneratedSerialDescriptor("dev.melvenor.forgeheat.data.HeatmapEntry", this_, 2);
            serialDescriptorImpl.addElement("timestamp", false);
            serialDescriptorImpl.addElement("contributions", false);
            descriptor = serialDescriptorImpl;
        }

        @Override
        public final KSerializer[] childSerializers() {
            LongSerializer longSerializer = LongSerializer.INSTANCE;
            return new KSerializer[]{longSerializer, longSerializer};
        }

        @Override
        public final HeatmapEntry deserialize(Decoder decoder) {
            SerialDescriptor serialDescriptor = descriptor;
            CompositeDecoder composite = decoder.beginStructure(serialDescriptor);
            boolean running = true;
            int seen = 0;
            long timestamp = 0;
            long contributions = 0;
            while (running) {
                int index = composite.decodeElementIndex(serialDescriptor);
                // -1 ends the loop; a repeated element overwrites the earlier value and sets the
                // same bit again.
                if (index == -1) {
                    running = false;
                } else if (index == 0) {
                    timestamp = composite.decodeLongElement(serialDescriptor, 0);
                    seen |= 1;
                } else if (index != 1) {
                    // Only indexes 0 and 1 exist in this descriptor, so anything else aborts
                    // decoding.
                    throw new UnknownFieldException(index);
                } else {
                    contributions = composite.decodeLongElement(serialDescriptor, 1);
                    seen |= 2;
                }
            }
            composite.endStructure(serialDescriptor);
            return new HeatmapEntry(seen, timestamp, contributions);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        public final void serialize(Encoder encoder, HeatmapEntry heatmapEntry) {
            SerialDescriptor serialDescriptor = descriptor;
            CompositeEncoder composite = encoder.beginStructure(serialDescriptor);
            // Both elements are written unconditionally because neither has a default to fall back
            // on.
            composite.encodeLongElement(serialDescriptor, 0, heatmapEntry.timestamp);
            composite.encodeLongElement(serialDescriptor, 1, heatmapEntry.contributions);
            composite.endStructure(serialDescriptor);
        }

        @Override
        public final KSerializer[] typeParametersSerializers() {
            return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
        }

        @Override
        public void serialize(Encoder encoder, Object object) {
            serialize(encoder, (HeatmapEntry) object);
        }
    }

    public static final class Companion {
        public final KSerializer serializer() {
            return $serializer.INSTANCE;
        }
    }
}
