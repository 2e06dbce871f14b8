/*
 * EventListener callback for finished authentication; the UserMessage array may be null, so
 * implementers must check it before iterating.
 */
package client.cassa.listeners;

import client.component.auth.AuthZone;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.common.LoginUser;
import server.protocol2.common.UserMessage;

public interface AuthFrameListener extends EventListener {
    void authComplete(@NotNull AuthZone authZone, @NotNull LoginUser user, @Nullable UserMessage[] msg);
}
