/*
 * Models a commit record with a required SHA, an optional web URL and a nested RepoCommit, and
 * carries its own kotlinx.serialization serializer. Decoding goes through $serializer.deserialize,
 * which records in a bit mask which fields appeared and passes that mask to the mask constructor.
 * That constructor enforces the required fields and fills in defaults. Encoding writes the same
 * three elements by index and skips an empty htmlUrl unless the format asks for defaults, so the
 * constructor and serialize must agree on the "" default.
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
import unnamed.SynthesizedDeclaration;

public final class Commit {

    public final String sha;
    /**
     * Never null after deserialization: it falls back to "" when the html_url element is absent.
     */
    public final String htmlUrl;
    public final RepoCommit commit;
    public static final Commit.Companion Companion = new Commit.Companion();

    // Used by the serializer; seenMask has one bit per decoded field
    public Commit(int seenMask, String sha, String htmlUrl, RepoCommit commit) {
        // Bits 1 and 4 (sha and commit) are required; bit 2 (htmlUrl) is optional. Example:
        // decoding only sha and commit gives mask 5, and 5 & 5 == 5, so construction proceeds with
        // htmlUrl set to "". Mask 3 fails because 3 & 5 == 1.
        if (5 != (seenMask & 5)) {
            PluginExceptionsKt.throwMissingFieldException(seenMask, 5, $serializer.INSTANCE.getDescriptor());
            throw null;
        } else {
            this.sha = sha;
            if ((seenMask & 2) == 0) {
                this.htmlUrl = "";
            } else {
                this.htmlUrl = htmlUrl;
            }

            this.commit = commit;
        }
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Commit(sha=");
        builder.append(this.sha);
        builder.append(", htmlUrl=");
        builder.append(this.htmlUrl);
        builder.append(", commit=");
        builder.append(this.commit);
        builder.append(')');
        String result = builder.toString();
        return result;
    }

    @Override
    public final int hashCode() {
        // Combines the three field hashes with the usual multiplier of 31, over the same fields
        // equals compares, so equal commits hash alike.
        int result = this.sha.hashCode();
        result = result * 31 + this.htmlUrl.hashCode();
        result = result * 31 + this.commit.hashCode();
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Commit)) {
            return false;
        } else {
            Commit that = (Commit)other;
            if (!Intrinsics.areEqual(this.sha, that.sha)) {

                return false;
            }


            if (!Intrinsics.areEqual(this.htmlUrl, that.htmlUrl)) {

                return false;
            }

            if (!Intrinsics.areEqual(this.commit, that.commit)) {

                return false;
            }

            return true;
        }
    }

    @SynthesizedDeclaration
    public static final class $serializer implements GeneratedSerializer {

        public static final int $stable = 0;
        public static final Commit.$serializer INSTANCE;

        private static final SerialDescriptor descriptor;

        static {
            Commit.$serializer instance = new Commit.$serializer();
            INSTANCE = instance;
            // The element count of 3 and the order of the addElement calls fix the indices 0 to 2
            // used by deserialize and serialize. The boolean marks an element as optional, and
            // html_url is the name used in the encoded form.
            PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("dev.melvenor.forgeheat.data.Commit", instance, 3);
            desc.addElement("sha", false);
            desc.addElement("html_url", true);
            desc.addElement("commit", false);
            descriptor = desc;
        }

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            // Array positions must match the element indices: strings for 0 and 1, the RepoCommit
            // serializer for 2.
            return new KSerializer[]{StringSerializer.INSTANCE, StringSerializer.INSTANCE, RepoCommit.$serializer.INSTANCE};
        }

        @Override
        public final Commit deserialize(Decoder decoder) {

            int seenMask = 0;
            SerialDescriptor desc = this.getDescriptor();
            CompositeDecoder input = decoder.beginStructure(desc);
            String sha = null;
            String htmlUrl = null;
            boolean reading = true;
            RepoCommit commit = null;
            // Reads elements in whatever order the input gives them until decodeElementIndex
            // reports -1; a repeated element overwrites the earlier value.
            while (reading) {
                int index = input.decodeElementIndex(desc);
                if (index != -1) {
                    if (index != 0) {
                        if (index != 1) {
                            if (index != 2) {
                                throw new UnknownFieldException(index);
                            }

                            // Passes the commit already decoded, if any, as the previous value for
                            // this element.
                            commit = (RepoCommit) input.decodeSerializableElement(desc, 2, RepoCommit.$serializer.INSTANCE, commit);
                            seenMask |= 4;
                        } else {
                            htmlUrl = input.decodeStringElement(desc, 1);
                            seenMask |= 2;
                        }
                    } else {
                        sha = input.decodeStringElement(desc, 0);
                        seenMask |= 1;
                    }
                } else {
                    reading = false;
                }
            }

            input.endStructure(desc);
            // Missing required fields are detected in the constructor, after the structure has
            // been closed.
            return new Commit(seenMask, sha, htmlUrl, commit);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        public final void serialize(Encoder encoder, Commit value) {

            SerialDescriptor desc = this.getDescriptor();
            CompositeEncoder output = encoder.beginStructure(desc);
            output.encodeStringElement(desc, 0, value.sha);
            // Omits htmlUrl when it equals the "" default, unless the format is set to encode
            // defaults; decoding restores "" through the mask constructor.
            if (output.shouldEncodeElementDefault(desc, 1) || !Intrinsics.areEqual(value.htmlUrl, "")) {
                output.encodeStringElement(desc, 1, value.htmlUrl);
            }
            output.encodeSerializableElement(desc, 2, RepoCommit.$serializer.INSTANCE, value.commit);
            output.endStructure(desc);
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
        }

        @Override
        public void serialize(Encoder encoder, Object value) {
            // Bridge for the untyped interface; a value that is not a Commit throws
            // ClassCastException.
            serialize(encoder, (Commit) value);
        }
    }

    public static final class Companion {

        public final KSerializer serializer() {
            return Commit.$serializer.INSTANCE;
        }
    }
}
