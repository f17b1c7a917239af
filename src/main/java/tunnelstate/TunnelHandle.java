package tunnelstate;

import dev.cydenor.flutter_v2ray_client.notification.NotificationConfig;

/** The tunnel's state: one of NotificationConfig's state names, disconnected at first. */
public final class TunnelHandle {
    public volatile String state = NotificationConfig.STRING_DISCONNECTED;
}
