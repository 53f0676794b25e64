package com.torrolor.saga.client.quest;

import com.torrolor.saga.client.AosoFonts;
import com.torrolor.saga.client.compat.GuiGraphics;
import com.torrolor.saga.quest.Quests;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Celebration when a quest lands. Client-only {@link Toast};
 *  the server pushes the completion, the client diffs against its last
 *  sync and raises one of these per new entry. */
public class QuestToast implements Toast {

    private final Quests.Quest quest;
    private final ItemStack icon;

    public QuestToast(Quests.Quest quest) {
        this.quest = quest;
        // The icon stack is built once per toast, not once per frame.
        this.icon = quest.iconStack();
    }

    private Visibility visibility = Visibility.SHOW;

    @Override
    public void update(ToastManager tm, long dt) {
        // we render (and decide visibility) in extractRenderState below
    }

    @Override
    public Visibility getWantedVisibility() {
        return visibility;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, Font font, long dt) {
        // Visibility only changes while the toast is drawn, so getWantedVisibility reports what
        // the last drawn frame decided.
        visibility = render(GuiGraphics.of(g), dt);
    }

    private Visibility render(GuiGraphics g, long dt) {
        Minecraft mc = Minecraft.getInstance();
        int w = this.width(), h = this.height();
        boolean epic = quest.finale;

        g.fill(0, 0, w, h, 0xF0100C14);
        int border = epic ? 0xFFF2CF6A : 0xFFC9A44A;
        g.fill(0, 0, w, 1, border);
        g.fill(0, h - 1, w, h, border);
        g.fill(0, 0, 1, h, border);
        g.fill(w - 1, 0, w, h, border);
        // one warm shimmer sweeping the card
        int sx = (int) ((dt % 2000L) / 2000f * (w + 40)) - 20;
        // Clamped to 1..w-1 so the band never covers the one-pixel border.
        int bx0 = Math.max(1, sx - 12), bx1 = Math.min(w - 1, sx + 12);
        if (bx0 < bx1) g.fillGradient(bx0, 1, bx1, 3,
                0x00FFFFFF, 0x50FFF4C0);

        g.renderItem(icon, 8, 8);

        MutableComponent head = Component.translatable(epic ? "aoso.quest.toast.finale" : "aoso.quest.toast.done");
        g.drawString(AosoFonts.title(), head,
                30, 7, epic ? 0xFFFFE08A : 0xFFB8A070, false);
        // the quest's title, first line only
        FormattedCharSequence title = AosoFonts.text()
                .split(Component.translatable(quest.title()), w - 36)
                .stream().findFirst().orElse(FormattedCharSequence.EMPTY);
        // If the title splits into no lines, EMPTY is drawn and the row stays blank.
        g.drawString(AosoFonts.text(), title, 30, 18, 0xFFFFFFFF, false);

        // 5s celebration, a touch longer for a finale
        long limit = epic ? 7000L : 5000L;
        // Returning HIDE is what lets the toast manager retire the card.
        return dt >= limit ? Visibility.HIDE : Visibility.SHOW;
    }
}
