/*
 * Describes one commit as a flat record of six strings (repo, sha, message, author, date, url),
 * with a direct constructor and a kotlinx.serialization serializer. Every field is required, so
 * nothing here has a default. deserialize collects the six strings and a seen-bit mask, and the
 * mask constructor rejects the result unless all six bits are set. serialize always writes all six
 * elements in index order, and equals, hashCode and toString cover the same six fields in that
 * order.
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

public final class CommitItem {

    public final String repo;
    public final String sha;
    public final String message;
    public final String author;
    public final String date;
    public final String url;
    public static final CommitItem.Companion Companion = new CommitItem.Companion();

    /**
     * Stores the values exactly as given; nothing is checked on this path.
     */
    public CommitItem(String repo, String sha, String message, String author, String date, String url) {
        super();
        this.repo = repo;
        this.sha = sha;
        this.message = message;
        this.author = author;
        this.date = date;
        this.url = url;
    }

    // Used by the serializer; seenMask has one bit per decoded field
    public CommitItem(int seenMask, String repo, String sha, String message, String author, String date, String url) {
        // 63 is the six low bits, one per field. Example: input without url yields mask 31, and 31
        // & 63 == 31, which is not 63, so throwMissingFields reports the missing element and
        // construction stops.
        if (63 != (seenMask & 63)) {
            PluginExceptionsKt.throwMissingFieldException(seenMask, 63, $serializer.INSTANCE.getDescriptor());
            throw null;
        }
        this.repo = repo;
        this.sha = sha;
        this.message = message;
        this.author = author;
        this.date = date;
        this.url = url;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CommitItem(repo=");
        builder.append(this.repo);
        builder.append(", sha=");
        builder.append(this.sha);
        builder.append(", message=");
        builder.append(this.message);
        builder.append(", author=");
        builder.append(this.author);
        builder.append(", date=");
        builder.append(this.date);
        builder.append(", url=");
        builder.append(this.url);
        builder.append(')');
        String result = builder.toString();
        return result;
    }

    @Override
    public final int hashCode() {
        // Folds the six string hashes in field order with multiplier 31; every field is
        // dereferenced, so each must be non-null here.
        int result = this.repo.hashCode();
        result = result * 31 + this.sha.hashCode();
        result = result * 31 + this.message.hashCode();
        result = result * 31 + this.author.hashCode();
        result = result * 31 + this.date.hashCode();

        result = result * 31 + this.url.hashCode();
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof CommitItem)) {
            return false;
        } else {
            CommitItem that = (CommitItem) other;
            // Compares the fields in declaration order and stops at the first difference.
            if (!Intrinsics.areEqual(this.repo, that.repo)) {

                return false;
            } else if (!Intrinsics.areEqual(this.sha, that.sha)) {

                return false;
            } else if (!Intrinsics.areEqual(this.message, that.message)) {

                return false;
            } else if (!Intrinsics.areEqual(this.author, that.author)) {

                return false;
            } else if (!Intrinsics.areEqual(this.date, that.date)) {

                return false;
            } else if (!Intrinsics.areEqual(this.url, that.url)) {

                return false;
            } else {

                return true;
            }
        }
    }

    @SynthesizedDeclaration
    public static final class $serializer implements GeneratedSerializer {

        public static final int $stable = 0;
        public static final CommitItem.$serializer INSTANCE;

        private static final SerialDescriptor descriptor;

        static {
            // Created once in the static block, so every caller shares the same serializer and
            // descriptor.
            CommitItem.$serializer instance = new CommitItem.$serializer();
            INSTANCE = instance;
            // Six elements, none optional, registered in the order that defines indices 0 to 5 for
            // the decoder switch and for serialize.
            PluginGeneratedSerialDescriptor desc = new PluginGeneratedSerialDescriptor("dev.melvenor.forgeheat.data.CommitItem", instance, 6);
            desc.addElement("repo", false);
            desc.addElement("sha", false);
            desc.addElement("message", false);
            desc.addElement("author", false);
            desc.addElement("date", false);
            desc.addElement("url", false);
            descriptor = desc;
        }

        private $serializer() {
        }

        @Override
        public final KSerializer[] childSerializers() {
            // One string serializer per element, with positions matching indices 0 to 5.
            return new KSerializer[]{StringSerializer.INSTANCE, StringSerializer.INSTANCE, StringSerializer.INSTANCE, StringSerializer.INSTANCE, StringSerializer.INSTANCE, StringSerializer.INSTANCE};
        }

        @Override
        public final CommitItem deserialize(Decoder decoder) {
            int seenMask = 0;
            SerialDescriptor desc = this.getDescriptor();
            CompositeDecoder input = decoder.beginStructure(desc);
            String repo = null;
            boolean reading = true;
            String sha = null;
            String message = null;
            String author = null;
            String date = null;
            String url = null;
            // Each case stores its string and sets bit 1 << index, so the mask shows which
            // elements occurred whatever their order; -1 ends the loop and a repeated index
            // overwrites the earlier value.
            while (reading) {
                int index = input.decodeElementIndex(desc);
                switch (index) {
                    case -1:
                        reading = false;
                        break;
                    case 0:
                        repo = input.decodeStringElement(desc, 0);
                        seenMask |= 1;
                        break;
                    case 1:
                        sha = input.decodeStringElement(desc, 1);
                        seenMask |= 2;
                        break;
                    case 2:
                        message = input.decodeStringElement(desc, 2);
                        seenMask |= 4;
                        break;
                    case 3:
                        author = input.decodeStringElement(desc, 3);
                        seenMask |= 8;
                        break;
                    case 4:
                        date = input.decodeStringElement(desc, 4);
                        seenMask |= 16;
                        break;
                    case 5:
                        url = input.decodeStringElement(desc, 5);
                        seenMask |= 32;
                        break;
                    default:
                        // An index outside 0 to 5 cannot be mapped to a field and aborts decoding.
                        throw new UnknownFieldException(index);
                }
            }

            input.endStructure(desc);
            // All locals start null; the constructor's mask check ensures none is left unset
            // before the object is built.
            return new CommitItem(seenMask, repo, sha, message, author, date, url);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        public final void serialize(Encoder encoder, CommitItem value) {
            SerialDescriptor desc = this.getDescriptor();
            CompositeEncoder output = encoder.beginStructure(desc);
            // Nothing is skipped: with no optional elements, all six are always written, in index
            // order.
            output.encodeStringElement(desc, 0, value.repo);
            output.encodeStringElement(desc, 1, value.sha);
            output.encodeStringElement(desc, 2, value.message);
            output.encodeStringElement(desc, 3, value.author);
            output.encodeStringElement(desc, 4, value.date);
            output.encodeStringElement(desc, 5, value.url);
            output.endStructure(desc);
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
        }

        @Override
        public void serialize(Encoder encoder, Object value) {
            // Bridge for the untyped interface; a value that is not a CommitItem throws
            // ClassCastException.
            serialize(encoder, (CommitItem) value);
        }
    }

    public static final class Companion {

        /**
         * Returns the shared serializer singleton created in $serializer's static block.
         */
        public final KSerializer serializer() {
            return CommitItem.$serializer.INSTANCE;
        }
    }
}
