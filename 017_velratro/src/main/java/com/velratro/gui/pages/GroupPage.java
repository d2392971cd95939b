/*
 * Draws the two-column group screen each frame from one Activity snapshot and turns clicks into
 * Activity requests. The left column shows members with online dots and PeerShare places, or a
 * create button outside a group; the right column lists online friends not yet in the group for
 * the creator to invite, above incoming invites pinned to the bottom edge. Creator status is a
 * case-insensitive match between the snapshot's leader and the local user name. Clicking the name
 * field sets naming, charTyped and key edit newName, and rename or blur ends editing, while
 * scrollR keeps the invite list's scroll between frames.
 */
package com.velratro.gui.pages;

import com.velratro.gui.Gfx;
import com.velratro.gui.Page;
import com.velratro.gui.PageCtx;
import com.velratro.gui.Toasts;
import com.velratro.module.Activity;
import com.velratro.module.GroupChat;
import com.velratro.module.PeerShare;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Group page: the left column lists the members of the current group (or offers to
 * create one), the right column lets the creator invite online friends and shows
 * incoming invites at the bottom. The creator can rename the group; everyone can leave.
 */
public final class GroupPage implements Page {

    /**
     * Scroll offset of the invite candidate list in pixels, kept across frames and clamped in
     * render between zero and the overflow height.
     */
    private float scrollR;
    private boolean naming;
    private String newName = "";

    /**
     * True while the group name field has focus.
     */
    @Override
    public boolean typing() {
        return naming;
    }

    /**
     * Appends typed text to the pending group name.
     */
    @Override
    public void charTyped(String chars) {
        // Only the length before appending is checked, so a 23-character draft plus a
        // two-character chunk becomes 25.
        if (newName.length() < 24) {
            newName += chars;
        }
    }

    /**
     * The in-progress group name shown in its field.
     */
    @Override
    public String text() {
        return newName;
    }

    /**
     * Clears the group name draft.
     */
    @Override
    public void clear() {
        newName = "";
    }

    /**
     * Closes the name field without renaming.
     */
    @Override
    public void blur() {
        naming = false;
    }

    /**
     * Handles Backspace and Enter for the group name field.
     */
    @Override
    public void key(int code) {
        // Backspace on an empty draft does nothing; Enter goes through rename, which ignores a
        // blank draft and leaves the field focused.
        if (code == 259 && !newName.isEmpty()) newName = newName.substring(0, newName.length() - 1);
        if (code == 257) rename();
    }

    /**
     * Sends the group rename request.
     */
    private void rename() {
        if (newName.isBlank()) return;
        // The trimmed name is sent and the draft cleared at once, without waiting for any reply.
        Activity.INSTANCE.send("gname", "n", newName.trim());
        newName = "";
        naming = false;
    }

    @Override
    public String subtitle() {
        return "Создатель приглашает друзей в сети, принявшие становятся участниками";
    }

    @Override
    public void scroll(double delta) {
        // A positive delta lowers the offset, so a delta of 1.0 moves the list 60 pixels toward
        // the top; render clamps the result.
        scrollR -= (float) delta * 60;
    }

    @Override
    public void render(class_332 graphics, PageCtx ctx) {
        Activity m = Activity.INSTANCE;
        Activity.Snapshot snapshot = Activity.snapshot();
        String me = class_310.method_1551().method_1548().method_1676();
        // Requiring inGroup means a leader name left in the snapshot outside a group grants no
        // creator controls.
        boolean creator = snapshot.inGroup() && snapshot.leader().equalsIgnoreCase(me);

        // The 18-pixel gutter is removed before halving: with ctx.w of 418 each column is 200
        // wide, the right column starts at x + 218 and the divider at rightX - 9 sits mid-gutter.
        float colWidth = (ctx.w - 18) / 2f;
        float left = ctx.x;
        float rightX = ctx.x + colWidth + 18;
        float bottom = ctx.y + ctx.h;

        Gfx.fillRect(graphics, rightX - 9, ctx.y + 2, 1, bottom - ctx.y - 2, ctx.th.border);

        Gfx.text(graphics, Gfx.Face.BOLD, "Состав", left, ctx.y + 14, ctx.th.text, 17);
        float rowY = ctx.y + 40;

        if (snapshot.inGroup()) {
            // The confirmation text is chosen by creator as computed this frame.
            ctx.button(graphics, "g-leave", left + colWidth - 150, ctx.y, 150, 34, "Выйти", false,
                    () -> ctx.confirm.ask("Выйти из группы?",
                            creator ? "Вы создатель: группа останется у других участников, лидером станет другой игрок." : "Вы перестанете видеть метки группы и вам придётся ждать нового приглашения.", "Выйти",
                            () -> m.send("gleave", null, null)));

            if (GroupChat.supported()) {
                if (creator) {
                    ctx.field(graphics, "g-name", left, rowY, colWidth - 122, 36, newName, "Название: " + GroupChat.name(), naming, () -> naming = true);
                    ctx.button(graphics, "g-rename", left + colWidth - 114, rowY, 114, 36, "Назвать", false, this::rename);
                } else {
                    Gfx.text(graphics, Gfx.Face.MEDIUM, "Название: " + GroupChat.name(), left + 4, rowY + 18, ctx.th.text, 14);
                }
                rowY += 46;
            }

            // slot counts only drawn members, giving ctx.begin one index per visible card.
            int slot = 0;
            for (String member : snapshot.members()) {
                // Members that would spill past the bottom are dropped rather than scrolled; each
                // card is 56 high on a 64-pixel stride.
                if (rowY + 56 > bottom) break;
                float[] anim = ctx.begin(graphics, slot++, left + colWidth / 2, rowY + 28);
                boolean leader = member.equalsIgnoreCase(snapshot.leader());
                ctx.card(graphics, left, rowY, colWidth, 56, leader);
                Ui.avatar(graphics, ctx, member, left + 10, rowY + 8, 40);
                Gfx.text(graphics, Gfx.Face.BOLD, member, left + 60, rowY + 22, ctx.th.text, 15);
                Ui.dot(graphics, ctx, left + 60, rowY + 36, Ui.has(snapshot.online(), member));
                String tag = leader ? "Создатель" : "Участник";
                String place = PeerShare.place(member);
                // A place is shown only for online members; wrapping to one line and taking get(0)
                // keeps just the first line that fits colWidth - 90.
                if (place != null && Ui.has(snapshot.online(), member)) {
                    tag = Gfx.wrap(Gfx.Face.REGULAR, tag + ", " + place, 12.5f, colWidth - 90, 1).get(0);
                }
                Gfx.text(graphics, Gfx.Face.REGULAR, tag, left + 76, rowY + 41, leader ? ctx.on : ctx.th.muted, 12.5f);
                ctx.end(graphics, anim);
                rowY += 64;
            }
        } else {
            ctx.button(graphics, "g-create", left + colWidth - 150, ctx.y, 150, 34, "Создать группу", true,
                    () -> m.send("gcreate", null, null));
            Gfx.text(graphics, Gfx.Face.REGULAR, "Вы не в группе.", left + 4, rowY + 16, ctx.th.muted, 14);
            Gfx.text(graphics, Gfx.Face.REGULAR, "Создайте её и станете создателем.", left + 4, rowY + 38, ctx.th.muted, 14);
        }

        if (snapshot.inGroup()) {
            Gfx.text(graphics, Gfx.Face.BOLD, "Пригласить друга", rightX, ctx.y + 14, ctx.th.text, 17);
            if (!creator) {
                Gfx.text(graphics, Gfx.Face.REGULAR, "Приглашать может только создатель.", rightX + 4, ctx.y + 56, ctx.th.muted, 14);
            } else {
                List<String> candidates = new ArrayList<>();
                for (String friend : snapshot.friends())
                    if (Ui.has(snapshot.online(), friend) && !Ui.has(snapshot.members(), friend)) candidates.add(friend);

                float cardHeight = 56, gap = 8;
                // The candidate list ends above the incoming-invite rows at the bottom.
                float listTop = ctx.y + 40, listBottom = bottom - snapshot.inviteFrom().size() * 62 - 4;
                float totalHeight = candidates.size() * (cardHeight + gap);
                // With five candidates totalHeight is 320, so against the 194 visible pixels above
                // the offset is held to 0..126; a list that fits pins scrollR to 0.
                scrollR = Math.max(0, Math.min(Math.max(0, totalHeight - (listBottom - listTop)), scrollR));
                Gfx.scissor(graphics, rightX - 4, listTop, colWidth + 8, listBottom - listTop);
                float rowTop = listTop - scrollR;
                for (int i = 0; i < candidates.size(); i++, rowTop += cardHeight + gap) {
                    // Rows wholly outside the band are skipped, but rowTop still advances in the
                    // loop header, so later rows keep their positions.
                    if (rowTop + cardHeight < listTop || rowTop > listBottom) continue;
                    float[] anim = ctx.begin(graphics, i, rightX + colWidth / 2, rowTop + cardHeight / 2);
                    String friend = candidates.get(i);
                    ctx.card(graphics, rightX, rowTop, colWidth, cardHeight, false);
                    Ui.avatar(graphics, ctx, friend, rightX + 10, rowTop + 8, 40);
                    String place = PeerShare.place(friend);
                    Gfx.text(graphics, Gfx.Face.BOLD, friend, rightX + 60, rowTop + (place == null ? 28 : 21), ctx.th.text, 15);
                    if (place != null)
                        Gfx.text(graphics, Gfx.Face.REGULAR, Gfx.wrap(Gfx.Face.REGULAR, place, 12f, colWidth - 180, 1).get(0), rightX + 60, rowTop + 40, ctx.th.muted, 12);
                    // The button exists only while the row top lies between listTop - 20 and
                    // listBottom - 30, so cards mostly clipped by the scissor get no clickable
                    // button.
                    if (rowTop > listTop - 20 && rowTop < listBottom - 30) ctx.button(graphics, "gi" + i, rightX + colWidth - 112, rowTop + 10, 102, 36, "Пригласить", true, () -> {
                        m.send("ginvite", "n", friend);
                        // The toast is shown right after sending, not on any reply.
                        Toasts.show("Приглашение отправлено: " + friend, Toasts.Kind.SUCCESS);
                    });
                    ctx.end(graphics, anim);
                }
                graphics.method_44380();
                if (candidates.isEmpty()) {
                    Gfx.text(graphics, Gfx.Face.REGULAR, snapshot.friends().isEmpty() ? "Сначала добавьте друзей." : "Друзей в сети нет.", rightX + 4, listTop + 20, ctx.th.muted, 14);
                }
            }
        }

        // Invites stack upward from the bottom edge, 54 high on a 62 stride, whether or not the
        // player is in a group.
        float inviteTop = bottom - snapshot.inviteFrom().size() * 62;
        for (int i = 0; i < snapshot.inviteFrom().size(); i++) {
            float rowY2 = inviteTop + i * 62;
            float[] anim = ctx.begin(graphics, i, rightX + colWidth / 2, rowY2 + 27);
            Gfx.box(graphics, rightX, rowY2, colWidth, 54, 12, ctx.th.selected, ctx.border);
            Gfx.text(graphics, Gfx.Face.MEDIUM, snapshot.inviteFrom().get(i) + " зовёт в группу", rightX + 14, rowY2 + 27, ctx.th.text, 14);
            // inviteIds is read at the same index as inviteFrom; copying element 0 into a local
            // lets each button's lambda keep this row's id.
            int inviteId = snapshot.inviteIds().get(i)[0];
            ctx.button(graphics, "ia" + i, rightX + colWidth - 196, rowY2 + 9, 90, 36, "Принять", true, () -> m.acceptInvite(inviteId));
            ctx.button(graphics, "id" + i, rightX + colWidth - 98, rowY2 + 9, 90, 36, "Отклонить", false, () -> m.declineInvite(inviteId));
            ctx.end(graphics, anim);
        }
        // Outside a group the right column has no heading or candidate list, so this message fills
        // it when no invites are pending either.
        if (!snapshot.inGroup() && snapshot.inviteFrom().isEmpty()) {
            Gfx.text(graphics, Gfx.Face.REGULAR, "Приглашений нет.", rightX + 4, ctx.y + 56, ctx.th.muted, 14);
        }
    }
}
