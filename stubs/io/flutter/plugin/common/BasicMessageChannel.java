package io.flutter.plugin.common;

/** Stand-in for Flutter's BasicMessageChannel: sends messages to the Dart side, without a reply. */
public final class BasicMessageChannel<T> {

    private final BinaryMessenger messenger;

    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, StringCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(T message) {
        // Sent unencoded in this stub; Flutter encodes it with the codec.
        messenger.sendToDart(name, null, message, null);
    }
}
