package com.brivezo.client.gui;

import com.brivezo.sync.SyncApi;
import com.brivezo.sync.SyncManager;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Plumbing shared by the sync panels: member and builds wording, and the
 *  restore of the parent's change listener when a panel closes. */
abstract class SyncPanelScreen extends ShareScreen {
    /**
     * Panels have no state of their own, so construction only passes title and parent through.
     */
    protected SyncPanelScreen(Component title, Screen parent) { super(title, parent); }

    /** Role caption of a member as the team sees it. */
    protected static String role(SyncApi.Member m) {
        String owner = m.isOwner ? tr("buildprint.sync.role.owner") :
                m.isAdmin ? tr("buildprint.sync.role.admin") : "";
        // A non-guest gets the owner or admin caption, or an empty string for a plain member.
        if (!m.isGuest()) return owner;
        // A guest who is also owner or admin gets both captions, joined as "owner · guest".
        return owner.isEmpty() ? tr("buildprint.sync.role.guest") : owner + " · " + tr("buildprint.sync.role.guest");
    }

    /** Own role in a session, from what this client alone can know. */
    protected static String ownRole(SyncManager.Connection c) {
        // Holding the owner secret counts as owning, even when the connection does not report the
        // owner flag.
        String key = c.isOwner() || c.ownerSecret != null
                ? "buildprint.sync.role.owner"
                : (c.isAdmin() ? "buildprint.sync.role.admin" : "buildprint.sync.role.member");
        return tr(key);
    }

    /** How many builds a session carries. */
    protected static String builds(SyncManager.Connection c) {
        int n = c.entries.size();
        return tr(n == 1 ? "buildprint.sync.start.session_builds_one" : "buildprint.sync.start.session_builds", n);
    }

    /** The parent's change listener is restored when the panel closes. */
    @Override
    public void removed() {
        super.removed();
        // Puts back the parent's refresh, or clears the listener when the parent is not a
        // BuildprintScreen. This stops sync changes from reaching a closed panel.
        SyncManager.setChangeListener(parent instanceof BuildprintScreen bp ? bp::refresh : null);
    }
}
