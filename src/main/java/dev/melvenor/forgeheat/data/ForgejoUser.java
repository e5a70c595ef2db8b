/*
 * Represents a forge user account by numeric id, login and full name, all optional with defaults 0
 * and "", along with its kotlinx.serialization serializer. deserialize sets a mask bit for each
 * element it reads, and the mask constructor fills any unset field with its default, so input with
 * missing fields still decodes. serialize drops fields that equal their defaults unless the format
 * encodes defaults. The no-argument constructor builds exactly the all-defaults value, so that
 * value round-trips through an empty structure.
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
import kotlinx.serialization.internal.LongSerializer;
import unnamed.SynthesizedDeclaration;

public final class ForgejoUser {

    public final long id;
    public final String login;
    public final String fullName;
    public static final ForgejoUser.Companion Companion = new ForgejoUser.Companion();

    // Used by the serializer; fields missing from seenMask fall back to their defaults
    public ForgejoUser(int seenMask, long id, String login, String fullName) {
        // Bit 1 is id, 2 is login and 4 is fullName. Example: mask 6 (login and full_name read, no
        // id) gives id 0L and keeps both strings.
        if ((seenMask & 1) == 0) {
            this.id = 0L;
        } else {
            this.id = id;
        }

        if ((seenMask & 2) == 0) {
            this.login = "";
        } else {
            this.login = login;
        }

        if ((seenMask & 4) == 0) {
            this.fullName = "";
        } else {
            this.fullName = fullName;
        }

    }

    @Override
    public final String toString() {
        // Builds the same "ForgejoUser(id=..., login=..., fullName=...)" shape through string
        // concatenation.
        return "ForgejoUser(id=" + id + ", login=" + login + ", fullName=" + fullName + ")";
    }

    @Override
    public final int hashCode() {
        // Starts from Long.hashCode of id, then mixes in login and fullName with multiplier 31.
        int idHash = Long.hashCode(this.id);
        int result = idHash * 31 + this.login.hashCode();
        result = result * 31 + this.fullName.hashCode();
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ForgejoUser)) {
            return false;
        } else {
            ForgejoUser that = (ForgejoUser) other;
            // The primitive id is compared first and by value; the strings follow through
            // Intrinsics.areEqual.
            if (this.id != that.id) {
                return false;
            } else if (!Intrinsics.areEqual(this.login, that.login)) {
                return false;
            } else if (!Intrinsics.areEqual(this.fullName, that.fullName)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Uses the same defaults as the mask constructor, so new ForgejoUser() equals a user decoded
     * from an empty structure.
     */
    public ForgejoUser() {
        this.id = 0L;
        this.login = "";
        this.fullName = "";
    }

    @SynthesizedDeclaration
    public static final class $serializer implements GeneratedSerializer {

        public static final int $stable = 0;
        public static final ForgejoUser.$serializer INSTANCE;
        private static final SerialDescriptor descriptor;

        static {
            ForgejoUser.$serializer instance = new ForgejoUser.$serializer();
            INSTANCE = instance;
            PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("dev.melvenor.forgeheat.data.ForgejoUser", instance, 3);
            // All three elements are optional; full_name is the encoded name of fullName.
            desc.addElement("id", true);
            desc.addElement("login", true);
            desc.addElement("full_name", true);
            descriptor = desc;
        }

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            return new KSerializer[]{LongSerializer.INSTANCE, StringSerializer.INSTANCE, StringSerializer.INSTANCE};
        }

        @Override
        public final ForgejoUser deserialize(Decoder decoder) {
            int seenMask = 0;
            // Placeholder only; the constructor uses 0L anyway when the id element is absent.
            long id = 0L;
            SerialDescriptor desc = this.getDescriptor();
            CompositeDecoder input = decoder.beginStructure(desc);
            String login = null;
            String fullName = null;
            boolean reading = true;
            while (reading) {
                int index = input.decodeElementIndex(desc);
                if (index != -1) {
                    if (index != 0) {
                        if (index != 1) {
                            if (index != 2) {
                                // Indices beyond 2 abort decoding.
                                throw new UnknownFieldException(index);
                            }

                            fullName = input.decodeStringElement(desc, 2);
                            seenMask |= 4;
                        } else {
                            login = input.decodeStringElement(desc, 1);
                            seenMask |= 2;
                        }
                    } else {
                        id = input.decodeLongElement(desc, 0);
                        seenMask |= 1;
                    }
                } else {
                    reading = false;
                }
            }

            input.endStructure(desc);
            return new ForgejoUser(seenMask, id, login, fullName);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        public final void serialize(Encoder encoder, ForgejoUser value) {
            SerialDescriptor desc = this.getDescriptor();
            CompositeEncoder output = encoder.beginStructure(desc);
            // id is written only when it is non-zero or defaults are encoded, and the strings
            // below follow the same rule against "". Example: new ForgejoUser() with defaults not
            // encoded produces an empty structure, and decoding that yields mask 0 and the same
            // defaults.
            if (output.shouldEncodeElementDefault(desc, 0) || value.id != 0L) {
                output.encodeLongElement(desc, 0, value.id);
            }

            if (output.shouldEncodeElementDefault(desc, 1) || !Intrinsics.areEqual(value.login, "")) {
                output.encodeStringElement(desc, 1, value.login);
            }

            if (output.shouldEncodeElementDefault(desc, 2) || !Intrinsics.areEqual(value.fullName, "")) {
                output.encodeStringElement(desc, 2, value.fullName);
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
            serialize(encoder, (ForgejoUser) value);
        }
    }

    public static final class Companion {

        public final KSerializer serializer() {
            // Returns the singleton built in the static block.
            return ForgejoUser.$serializer.INSTANCE;
        }
    }
}
