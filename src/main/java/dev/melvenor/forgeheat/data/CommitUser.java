/*
 * Holds a commit's name, email and date strings, each optional with an empty-string default,
 * together with its kotlinx.serialization serializer. deserialize records in a bit mask which of
 * the three elements appeared, and the mask constructor puts "" in place of any missing one. As a
 * result, decoding never fails because a field is absent. serialize mirrors this by leaving out
 * any field equal to "" unless the format encodes defaults, so an encode and decode round trip
 * keeps the same values.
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
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import unnamed.SynthesizedDeclaration;

public final class CommitUser {

    public final String name;
    public final String email;
    public final String date;
    public static final CommitUser.Companion Companion = new CommitUser.Companion();

    // Used by the serializer; fields missing from seenMask fall back to ""
    public CommitUser(int seenMask, String name, String email, String date) {
        // Bit 1 is name, 2 is email and 4 is date. Example: mask 4 (only date seen) leaves name
        // and email as "" and keeps the decoded date.
        if ((seenMask & 1) == 0) {
            this.name = "";
        } else {
            this.name = name;
        }

        if ((seenMask & 2) == 0) {
            this.email = "";
        } else {
            this.email = email;
        }

        if ((seenMask & 4) == 0) {
            this.date = "";
        } else {
            this.date = date;
        }

    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CommitUser(name=");
        builder.append(this.name);
        builder.append(", email=");
        builder.append(this.email);
        builder.append(", date=");
        builder.append(this.date);
        builder.append(')');
        String result = builder.toString();
        return result;
    }

    @Override
    public final int hashCode() {
        // Multiplier-31 combination of the three strings; the mask constructor replaces absent
        // fields with "", so decoded instances reach this point without null fields.
        int result = this.name.hashCode();
        result = result * 31 + this.email.hashCode();
        result = result * 31 + this.date.hashCode();
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof CommitUser)) {
            return false;
        } else {
            // Compares field by field in declaration order and stops at the first mismatch.
            CommitUser that = (CommitUser)other;
            if (!Intrinsics.areEqual(this.name, that.name)) {

                return false;
            } else if (!Intrinsics.areEqual(this.email, that.email)) {

                return false;
            } else if (!Intrinsics.areEqual(this.date, that.date)) {

                return false;
            } else {

                return true;
            }
        }
    }

    @SynthesizedDeclaration
    public static final class $serializer implements GeneratedSerializer {

        public static final int $stable = 0;
        public static final CommitUser.$serializer INSTANCE;

        private static final SerialDescriptor descriptor;

        static {
            // Single shared instance; the descriptor is built once alongside it.
            CommitUser.$serializer instance = new CommitUser.$serializer();
            INSTANCE = instance;
            // All three elements are marked optional, which is why the mask constructor has no
            // missing-field check.
            PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("dev.melvenor.forgeheat.data.CommitUser", instance, 3);
            desc.addElement("name", true);
            desc.addElement("email", true);
            desc.addElement("date", true);
            descriptor = desc;
        }

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            // Order must match the indices: 0 name, 1 email, 2 date.
            return new KSerializer[]{StringSerializer.INSTANCE, StringSerializer.INSTANCE, StringSerializer.INSTANCE};
        }

        @Override
        public final CommitUser deserialize(Decoder decoder) {

            int seenMask = 0;
            SerialDescriptor desc = this.getDescriptor();
            CompositeDecoder input = decoder.beginStructure(desc);
            String date = null;
            boolean reading = true;
            String email = null;
            String name = null;
            // An empty structure ends the loop at once with mask 0, which produces a user whose
            // three fields are all "".
            while (reading) {
                int index = input.decodeElementIndex(desc);
                if (index != -1) {
                    if (index != 0) {
                        if (index != 1) {
                            if (index != 2) {
                                // Indices beyond 2 are rejected, not skipped.
                                throw new UnknownFieldException(index);
                            }

                            date = input.decodeStringElement(desc, 2);
                            seenMask |= 4;
                        } else {
                            email = input.decodeStringElement(desc, 1);
                            seenMask |= 2;
                        }
                    } else {
                        name = input.decodeStringElement(desc, 0);
                        seenMask |= 1;
                    }
                } else {
                    reading = false;
                }
            }

            input.endStructure(desc);
            // Locals still null for missing elements are replaced by "" in the constructor.
            return new CommitUser(seenMask, name, email, date);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        public final void serialize(Encoder encoder, CommitUser value) {

            SerialDescriptor desc = this.getDescriptor();
            CompositeEncoder output = encoder.beginStructure(desc);
            // Each field is checked separately, so only the non-empty ones are written; a user
            // whose three fields are all "" encodes as an empty structure when defaults are not
            // encoded.
            if (output.shouldEncodeElementDefault(desc, 0) || !Intrinsics.areEqual(value.name, "")) {
                output.encodeStringElement(desc, 0, value.name);
            }
            if (output.shouldEncodeElementDefault(desc, 1) || !Intrinsics.areEqual(value.email, "")) {
                output.encodeStringElement(desc, 1, value.email);
            }
            if (output.shouldEncodeElementDefault(desc, 2) || !Intrinsics.areEqual(value.date, "")) {
                output.encodeStringElement(desc, 2, value.date);
            }
            output.endStructure(desc);
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
        }

        @Override
        public void serialize(Encoder encoder, Object value) {
            // Bridge for the untyped interface; casts and delegates to the typed overload.
            serialize(encoder, (CommitUser) value);
        }
    }

    public static final class Companion {

        public final KSerializer serializer() {
            return CommitUser.$serializer.INSTANCE;
        }
    }
}
