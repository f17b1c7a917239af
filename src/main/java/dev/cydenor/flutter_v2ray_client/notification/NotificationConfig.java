package dev.cydenor.flutter_v2ray_client.notification;

/** Host app resource names used when building the VPN foreground notification. */
public final class NotificationConfig {

    private NotificationConfig() {}

    /**
     * Drawable name in the consuming app's res/drawable.
     */
    public static final String DRAWABLE_NOTIFICATION_ICON = "ic_notification";

    /**
     * Notification title and state strings in the consuming app.
     */
    public static final String STRING_TITLE = "vpn_notification_title";
    public static final String STRING_CONNECTED = "vpn_state_connected";
    public static final String STRING_DISCONNECTED = "vpn_state_disconnected";
    public static final String STRING_CONNECTING = "vpn_state_connecting";

    /**
     * The channel ID and the user-visible channel name share the same text.
     */
    public static final String VPN_NOTIFICATION_CHANNEL_ID = "vpn_connection_status";
    public static final String VPN_NOTIFICATION_CHANNEL_NAME = "vpn_connection_status";
    /**
     * The same ID is used for startForeground and for later notify calls, so state updates replace
     * the foreground notification instead of adding another. It must stay non-zero.
     */
    public static final int VPN_SERVICE_NOTIFICATION_ID = 1;

}
