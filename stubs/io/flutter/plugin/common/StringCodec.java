package io.flutter.plugin.common;

/** Stand-in for Flutter's StringCodec: the stand-in messenger carries strings as they are. */
public final class StringCodec {

    /**
     * Lacks Flutter's encodeMessage/decodeMessage.
     */
    public static final StringCodec INSTANCE = new StringCodec();

    private StringCodec() {
    }
}
