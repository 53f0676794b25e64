package com.torrolor.saga.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** A GUI frame that keeps the rectangles filled, the texts and the items drawn in it. */
public final class Drawn extends GuiGraphicsExtractor {
    /** {x1, y1, x2, y2, colour} per fill. */
    public final List<int[]> fills = new ArrayList<>();
    public final List<String> texts = new ArrayList<>();
    public final List<ItemStack> items = new ArrayList<>();

    public Drawn() {
        super(480, 270);
    }

    @Override
    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(new int[] {x1, y1, x2, y2, color});
    }

    @Override
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        texts.add(text.getString());
    }

    @Override
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        texts.add(text.text());
    }

    @Override
    public void centeredText(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
    }

    @Override
    public void item(ItemStack stack, int x, int y) {
        items.add(stack);
    }

    /** The fills of that colour. */
    public long count(int colour) {
        return fills.stream().filter(f -> f[4] == colour).count();
    }

    /** The width of the fills of that colour. */
    public int width(int colour) {
        return fills.stream().filter(f -> f[4] == colour).mapToInt(f -> f[2] - f[0]).sum();
    }
}
