/*
 * Wraps a search response made of an ok flag and a list of results, with a serializer for the
 * optional elements ok and data. The list element uses a serializer held lazily in the static
 * serializers array at index 1. childSerializers, deserialize and serialize all read that entry,
 * so the list serializer is created on first use and shared afterwards. Missing elements fall back
 * to ok true and an empty list, and serialize leaves out any element still at that default unless
 * the encoder asks for defaults.
 */
package dev.melvenor.forgeheat.data;

import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlin.collections.EmptyList;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.LazyKt;
import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import unnamed.SessionKeyCreator;
import unnamed.SynthesizedDeclaration;
import kotlinx.serialization.UnknownFieldException;

public final class RepoSearchResult {
    public static final Companion Companion = new Companion();
    /**
     * Entries line up with descriptor indexes: index 0 is null because ok uses BooleanSerializer
     * directly, and index 1 holds the list serializer; in PUBLICATION mode concurrent first calls
     * may each run the initializer, but all of them read one published value.
     */
    public static final Lazy[] serializers = {null, LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new SessionKeyCreator((byte) 9))};
    public final boolean isOk;
    public final List data;

    /**
     * The parameter order puts data before isOk, the reverse of the descriptor order, so callers
     * must pass the list second. Bit 1 is ok and bit 2 is data; for example seen = 2 keeps the
     * given list and sets isOk to true.
     */
    public RepoSearchResult(int seen, List data, boolean isOk) {
        this.isOk = (seen & 1) == 0 ? true : isOk;
        if ((seen & 2) == 0) {
            this.data = EmptyList.INSTANCE;
            return;
        }
        this.data = data;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof RepoSearchResult)) {
            return false;
        }
        RepoSearchResult repoSearchResult = (RepoSearchResult) object;
        if (this.isOk != repoSearchResult.isOk || !Intrinsics.areEqual(this.data, repoSearchResult.data)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computed as 31 * Boolean.hashCode(isOk) + data.hashCode(); with isOk true that is 31 *
        // 1231 = 38161 plus the hash of the list.
        return this.data.hashCode() + (Boolean.hashCode(this.isOk) * 31);
    }

    @Override
    public final String toString() {
        return "RepoSearchResult(ok=" + this.isOk + ", data=" + this.data + ")";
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
            PluginGeneratedSerialDescriptor serialDescriptorImpl = new PluginGeneratedSerialDescriptor("dev.melvenor.forgeheat.data.RepoSearchResult", this_, 2);
            // true marks both elements optional, matching the defaults the constructor supplies.
            serialDescriptorImpl.addElement("ok", true);
            serialDescriptorImpl.addElement("data", true);
            descriptor = serialDescriptorImpl;
        }

        @Override
        public final KSerializer[] childSerializers() {
            return new KSerializer[]{BooleanSerializer.INSTANCE, (KSerializer) RepoSearchResult.serializers[1].getValue()};
        }

        @Override
        public final RepoSearchResult deserialize(Decoder decoder) {
            SerialDescriptor serialDescriptor = descriptor;
            CompositeDecoder composite = decoder.beginStructure(serialDescriptor);
            // The array is read into a local, and getValue on index 1 creates the list serializer
            // if nothing has asked for it yet.
            Lazy[] lazySerializers = RepoSearchResult.serializers;
            boolean running = true;
            List list = null;
            boolean isOk = false;
            int seen = 0;
            while (running) {
                int index = composite.decodeElementIndex(serialDescriptor);
                if (index == -1) {
                    running = false;
                } else if (index == 0) {
                    isOk = composite.decodeBooleanElement(serialDescriptor, 0);
                    seen |= 1;
                } else if (index != 1) {
                    throw new UnknownFieldException(index);
                } else {
                    // The earlier list is passed as the previous value, and the result is cast to
                    // List because the lazy holder yields an untyped serializer.
                    list = (List) composite.decodeSerializableElement(serialDescriptor, 1, (KSerializer) lazySerializers[1].getValue(), list);
                    seen |= 2;
                }
            }
            composite.endStructure(serialDescriptor);
            return new RepoSearchResult(seen, list, isOk);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        public final void serialize(Encoder encoder, RepoSearchResult repoSearchResult) {
            SerialDescriptor serialDescriptor = descriptor;
            CompositeEncoder composite = encoder.beginStructure(serialDescriptor);
            // ok is written only when false or when defaults are forced, because true is what the
            // constructor assumes when ok is missing.
            if (composite.shouldEncodeElementDefault(serialDescriptor, 0) || !repoSearchResult.isOk) {
                composite.encodeBooleanElement(serialDescriptor, 0, repoSearchResult.isOk);
            }
            // data is compared with EmptyList.INSTANCE, the same object the constructor uses as
            // its default, and is skipped when equal.
            if (composite.shouldEncodeElementDefault(serialDescriptor, 1) || !Intrinsics.areEqual(repoSearchResult.data, EmptyList.INSTANCE)) {
                composite.encodeSerializableElement(serialDescriptor, 1, (KSerializer) RepoSearchResult.serializers[1].getValue(), repoSearchResult.data);
            }
            composite.endStructure(serialDescriptor);
        }

        @Override
        public final KSerializer[] typeParametersSerializers() {
            return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
        }

        @Override
        public void serialize(Encoder encoder, Object object) {
            serialize(encoder, (RepoSearchResult) object);
        }
    }

    public static final class Companion {
        public final KSerializer serializer() {
            return $serializer.INSTANCE;
        }
    }
}
