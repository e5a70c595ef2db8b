/*
 * Models a repository record with a numeric id, two names, an owner, two flags and an update time,
 * together with a serializer that maps it to elements id, name, full_name, owner, private, empty
 * and updated_at. Deserialization gathers elements into locals, sets one bit per element in a seen
 * mask and passes that mask to the constructor. The constructor demands the first three elements
 * and fills defaults for the other four. Serialization always writes the three required elements
 * and skips each optional one that equals its default unless the encoder asks for defaults, so a
 * skipped field decodes back to the same value.
 * The optional fork element (index 7, bit 0x80, default false) follows updated_at.
 */
package dev.melvenor.forgeheat.data;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import unnamed.HashCodes;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import kotlinx.serialization.internal.StringSerializer;
import unnamed.SynthesizedDeclaration;
import kotlinx.serialization.UnknownFieldException;

public final class Repo {
    public static final Companion Companion = new Companion();
    public final long id;
    public final String name;
    public final String fullName;
    public final ForgejoUser owner;
    public final boolean isPrivate;
    public final boolean isEmpty;
    public final String updatedAt;
    public final boolean fork;

    /**
     * Bits 1, 2 and 4 cover id, name and fullName; bits 8, 0x10, 0x20 and 0x40 cover owner,
     * private, empty and updated_at. Example: seen = 0x17 keeps id, name, fullName and isPrivate
     * from the arguments, while owner becomes a new ForgejoUser, isEmpty false and updatedAt
     * empty.
     */
    public Repo(int seen, long id, String name, String fullName, ForgejoUser owner, boolean isPrivate, boolean isEmpty, String updatedAt, boolean fork) {
        // id, name and fullName are required; the rest fall back to defaults
        if (7 != (seen & 7)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 7, $serializer.INSTANCE.getDescriptor());
            // throw null ensures the constructor cannot complete when a required bit is missing.
            throw null;
        }
        this.id = id;
        this.name = name;
        this.fullName = fullName;
        if ((seen & 8) == 0) {
            // A missing owner gets a fresh ForgejoUser rather than null, so a record decoded
            // without owner still has an object that equals, hashCode and serialize can call into.
            this.owner = new ForgejoUser();
        } else {
            this.owner = owner;
        }
        if ((seen & 0x10) == 0) {
            this.isPrivate = false;
        } else {
            this.isPrivate = isPrivate;
        }
        if ((seen & 0x20) == 0) {
            this.isEmpty = false;
        } else {
            this.isEmpty = isEmpty;
        }
        // fork (bit 0x80) is optional like the flags above.
        if ((seen & 0x80) == 0) {
            this.fork = false;
        } else {
            this.fork = fork;
        }
        if ((seen & 0x40) == 0) {
            this.updatedAt = "";
            return;
        }
        this.updatedAt = updatedAt;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Repo)) {
            return false;
        }
        Repo repo = (Repo) object;
        // Compares all eight fields: the strings and owner through Intrinsics.areEqual, and id and
        // the three flags with ==.
        if (this.id != repo.id || !Intrinsics.areEqual(this.name, repo.name) || !Intrinsics.areEqual(this.fullName, repo.fullName) || !Intrinsics.areEqual(this.owner, repo.owner) || this.isPrivate != repo.isPrivate || this.isEmpty != repo.isEmpty || !Intrinsics.areEqual(this.updatedAt, repo.updatedAt)) {
            return false;
        }
        if (this.fork != repo.fork) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order from id to fork, the same set that equals
        // compares, so equal records hash alike; a new field must be added to both.
        return Boolean.hashCode(this.fork) + HashCodes.combineString(HashCodes.combineBoolean(HashCodes.combineBoolean((this.owner.hashCode() + HashCodes.combineString(HashCodes.combineString(Long.hashCode(this.id) * 31, 31, this.name), 31, this.fullName)) * 31, 31, this.isPrivate), 31, this.isEmpty), 31, this.updatedAt);
    }

    @Override
    public final String toString() {
        long id = this.id;
        String name = this.name;
        String fullName = this.fullName;
        ForgejoUser owner = this.owner;
        boolean isPrivate = this.isPrivate;
        boolean isEmpty = this.isEmpty;
        String updatedAt = this.updatedAt;
        boolean fork = this.fork;
        StringBuilder sb = new StringBuilder("Repo(id=");
        sb.append(id);
        sb.append(", name=");
        sb.append(name);
        sb.append(", fullName=");
        sb.append(fullName);
        sb.append(", owner=");
        sb.append(owner);
        // The labels private= and empty= follow the serial names, not the field names isPrivate
        // and isEmpty.
        sb.append(", private=");
        sb.append(isPrivate);
        sb.append(", empty=");
        sb.append(isEmpty);
        sb.append(", updatedAt=");
        sb.append(updatedAt);
        sb.append(", fork=");
        sb.append(fork);
        sb.append(")");
        return sb.toString();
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
            // Eight elements in this order fix indexes 0 to 7; true on the last five marks them
            // optional, matching the defaults the constructor supplies.
            PluginGeneratedSerialDescriptor serialDescriptorImpl = new PluginGeneratedSerialDescriptor("dev.melvenor.forgeheat.data.Repo", this_, 8);
            serialDescriptorImpl.addElement("id", false);
            serialDescriptorImpl.addElement("name", false);
            serialDescriptorImpl.addElement("full_name", false);
            serialDescriptorImpl.addElement("owner", true);
            serialDescriptorImpl.addElement("private", true);
            serialDescriptorImpl.addElement("empty", true);
            serialDescriptorImpl.addElement("updated_at", true);
            serialDescriptorImpl.addElement("fork", true);
            descriptor = serialDescriptorImpl;
        }

        @Override
        public final KSerializer[] childSerializers() {
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            // The order must follow the descriptor indexes: a long, two strings, the ForgejoUser
            // serializer, two booleans and a final string.
            return new KSerializer[]{LongSerializer.INSTANCE, stringSerializer, stringSerializer, ForgejoUser.$serializer.INSTANCE, BooleanSerializer.INSTANCE, BooleanSerializer.INSTANCE, stringSerializer, BooleanSerializer.INSTANCE};
        }

        @Override
        public final Repo deserialize(Decoder decoder) {
            SerialDescriptor serialDescriptor = descriptor;
            CompositeDecoder composite = decoder.beginStructure(serialDescriptor);
            String name = null;
            ForgejoUser owner = null;
            String fullName = null;
            String updatedAt = null;
            int seen = 0;
            boolean isPrivate = false;
            boolean isEmpty = false;
            boolean fork = false;
            long id = 0;
            boolean running = true;
            while (running) {
                int index = composite.decodeElementIndex(serialDescriptor);
                if (index != -1) {
                    if (index == 0) {
                        id = composite.decodeLongElement(serialDescriptor, 0);
                        seen |= 1;
                    } else if (index == 1) {
                        name = composite.decodeStringElement(serialDescriptor, 1);
                        seen |= 2;
                    } else if (index == 2) {
                        fullName = composite.decodeStringElement(serialDescriptor, 2);
                        seen |= 4;
                    } else if (index == 3) {
                        // The current owner is handed to the decoder as the previous value for
                        // index 3, and the result is cast because the call returns a general
                        // object.
                        owner = (ForgejoUser) composite.decodeSerializableElement(serialDescriptor, 3, ForgejoUser.$serializer.INSTANCE, owner);
                        seen |= 8;
                    } else if (index == 4) {
                        isPrivate = composite.decodeBooleanElement(serialDescriptor, 4);
                        seen |= 16;
                    } else if (index == 5) {
                        isEmpty = composite.decodeBooleanElement(serialDescriptor, 5);
                        seen |= 32;
                    } else if (index == 7) {
                        fork = composite.decodeBooleanElement(serialDescriptor, 7);
                        seen |= 128;
                    } else if (index != 6) {
                        // Indexes outside 0 to 7 do not exist in the descriptor and abort
                        // decoding.
                        throw new UnknownFieldException(index);
                    } else {
                        updatedAt = composite.decodeStringElement(serialDescriptor, 6);
                        seen |= 64;
                    }
                } else {
                    running = false;
                }
            }
            composite.endStructure(serialDescriptor);
            return new Repo(seen, id, name, fullName, owner, isPrivate, isEmpty, updatedAt, fork);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        public final void serialize(Encoder encoder, Repo repo) {
            SerialDescriptor serialDescriptor = descriptor;
            CompositeEncoder composite = encoder.beginStructure(serialDescriptor);
            composite.encodeLongElement(serialDescriptor, 0, repo.id);
            composite.encodeStringElement(serialDescriptor, 1, repo.name);
            composite.encodeStringElement(serialDescriptor, 2, repo.fullName);
            // Owner is written when defaults are forced or when it differs from a newly built
            // ForgejoUser, the same value the constructor substitutes when owner is absent.
            if (composite.shouldEncodeElementDefault(serialDescriptor, 3) || !Intrinsics.areEqual(repo.owner, new ForgejoUser())) {
                composite.encodeSerializableElement(serialDescriptor, 3, ForgejoUser.$serializer.INSTANCE, repo.owner);
            }
            // Flags are written only when true or when defaults are forced, since false is what
            // the constructor fills in for a missing flag.
            if (composite.shouldEncodeElementDefault(serialDescriptor, 4) || repo.isPrivate) {
                composite.encodeBooleanElement(serialDescriptor, 4, repo.isPrivate);
            }
            if (composite.shouldEncodeElementDefault(serialDescriptor, 5) || repo.isEmpty) {
                composite.encodeBooleanElement(serialDescriptor, 5, repo.isEmpty);
            }
            // updated_at is skipped when empty because an absent element decodes to the empty
            // string anyway.
            if (composite.shouldEncodeElementDefault(serialDescriptor, 6) || !Intrinsics.areEqual(repo.updatedAt, "")) {
                composite.encodeStringElement(serialDescriptor, 6, repo.updatedAt);
            }
            if (composite.shouldEncodeElementDefault(serialDescriptor, 7) || repo.fork) {
                composite.encodeBooleanElement(serialDescriptor, 7, repo.fork);
            }
            composite.endStructure(serialDescriptor);
        }

        @Override
        public final KSerializer[] typeParametersSerializers() {
            return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
        }

        @Override
        public void serialize(Encoder encoder, Object object) {
            serialize(encoder, (Repo) object);
        }
    }

    public static final class Companion {
        public final KSerializer serializer() {
            return $serializer.INSTANCE;
        }
    }
}
