/*
 * Models a commit with a message and optional author and committer, and supplies a serializer for
 * elements message, author and committer, all of which may be absent. Deserialize records each
 * element it meets in a seen mask. The constructor fills an empty message and null users for the
 * bits left clear, so even an empty structure yields an object. Serialize writes each element only
 * when it differs from that default or when the encoder asks for defaults, keeping encode and
 * decode symmetric. CommitUser values pass through CommitUser.$serializer, wrapped so they may be
 * null.
 */
package dev.melvenor.forgeheat.data;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.internal.NullableSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import kotlinx.serialization.internal.StringSerializer;
import unnamed.SynthesizedDeclaration;
import kotlinx.serialization.UnknownFieldException;

public final class RepoCommit {
    public static final Companion Companion = new Companion();
    public final String message;
    public final CommitUser author;
    public final CommitUser committer;

    /**
     * Unlike the other records, no bit is required: bit 1 is message, bit 2 author and bit 4
     * committer. Example: seen = 2 keeps the given author, sets message to empty and committer to
     * null.
     */
    public RepoCommit(int seen, String message, CommitUser author, CommitUser committer) {
        this.message = (seen & 1) == 0 ? "" : message;
        if ((seen & 2) == 0) {
            this.author = null;
        } else {
            this.author = author;
        }
        if ((seen & 4) == 0) {
            this.committer = null;
            return;
        }
        this.committer = committer;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof RepoCommit)) {
            return false;
        }
        RepoCommit repoCommit = (RepoCommit) object;
        if (!Intrinsics.areEqual(this.message, repoCommit.message) || !Intrinsics.areEqual(this.author, repoCommit.author) || !Intrinsics.areEqual(this.committer, repoCommit.committer)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode = this.message.hashCode();
        CommitUser author = this.author;
        // A null user contributes 0, so the result is 31 * (31 * hash(message) + hash(author)) +
        // hash(committer), with absent users counting as zero.
        int result = (hashCode * 31) + (author == null ? 0 : author.hashCode());
        CommitUser committer = this.committer;
        return (result * 31) + (committer != null ? committer.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "RepoCommit(message=" + this.message + ", author=" + this.author + ", committer=" + this.committer + ")";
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
            PluginGeneratedSerialDescriptor serialDescriptorImpl = new PluginGeneratedSerialDescriptor("dev.melvenor.forgeheat.data.RepoCommit", this_, 3);
            // All three elements are flagged optional with true, which is why deserialize may end
            // with any subset of bits set.
            serialDescriptorImpl.addElement("message", true);
            serialDescriptorImpl.addElement("author", true);
            serialDescriptorImpl.addElement("committer", true);
            descriptor = serialDescriptorImpl;
        }

        @Override
        public final KSerializer[] childSerializers() {
            KSerializer commitUserSerializer = CommitUser.$serializer.INSTANCE;
            // Wrap in a nullable serializer unless the descriptor already allows null
            KSerializer authorSerializer = commitUserSerializer.getDescriptor().isNullable() ? commitUserSerializer : new NullableSerializer(commitUserSerializer);
            // Same check as for author, with the condition written the other way round; both paths
            // yield a serializer that accepts null for committer.
            KSerializer committerSerializer = !commitUserSerializer.getDescriptor().isNullable() ? new NullableSerializer(commitUserSerializer) : commitUserSerializer;
            return new KSerializer[]{StringSerializer.INSTANCE, authorSerializer, committerSerializer};
        }

        @Override
        public final RepoCommit deserialize(Decoder decoder) {
            SerialDescriptor serialDescriptor = descriptor;
            CompositeDecoder composite = decoder.beginStructure(serialDescriptor);
            boolean running = true;
            String message = null;
            CommitUser author = null;
            CommitUser committer = null;
            int seen = 0;
            while (running) {
                int index = composite.decodeElementIndex(serialDescriptor);
                if (index != -1) {
                    if (index == 0) {
                        // message is read as a plain string, while the two users go through the
                        // nullable path, matching the childSerializers layout.
                        message = composite.decodeStringElement(serialDescriptor, 0);
                        seen |= 1;
                    } else if (index == 1) {
                        // The previous author is passed in as the decoder's starting value, and a
                        // decoded null stays null while bit 2 is still set.
                        author = (CommitUser) composite.decodeNullableSerializableElement(serialDescriptor, 1, CommitUser.$serializer.INSTANCE, author);
                        seen |= 2;
                    } else if (index != 2) {
                        // Only indexes 0 to 2 exist in this descriptor, so any other index aborts
                        // decoding.
                        throw new UnknownFieldException(index);
                    } else {
                        committer = (CommitUser) composite.decodeNullableSerializableElement(serialDescriptor, 2, CommitUser.$serializer.INSTANCE, committer);
                        seen |= 4;
                    }
                } else {
                    running = false;
                }
            }
            composite.endStructure(serialDescriptor);
            return new RepoCommit(seen, message, author, committer);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        public final void serialize(Encoder encoder, RepoCommit repoCommit) {
            SerialDescriptor serialDescriptor = descriptor;
            CompositeEncoder composite = encoder.beginStructure(serialDescriptor);
            if (composite.shouldEncodeElementDefault(serialDescriptor, 0) || !Intrinsics.areEqual(repoCommit.message, "")) {
                composite.encodeStringElement(serialDescriptor, 0, repoCommit.message);
            }
            // A null user is left out unless defaults are forced; then
            // encodeNullableSerializableElement writes the null explicitly.
            if (composite.shouldEncodeElementDefault(serialDescriptor, 1) || repoCommit.author != null) {
                composite.encodeNullableSerializableElement(serialDescriptor, 1, CommitUser.$serializer.INSTANCE, repoCommit.author);
            }
            if (composite.shouldEncodeElementDefault(serialDescriptor, 2) || repoCommit.committer != null) {
                composite.encodeNullableSerializableElement(serialDescriptor, 2, CommitUser.$serializer.INSTANCE, repoCommit.committer);
            }
            composite.endStructure(serialDescriptor);
        }

        @Override
        public final KSerializer[] typeParametersSerializers() {
            return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
        }

        @Override
        public void serialize(Encoder encoder, Object object) {
            serialize(encoder, (RepoCommit) object);
        }
    }

    public static final class Companion {
        public final KSerializer serializer() {
            return $serializer.INSTANCE;
        }
    }
}
