package com.torrolor.saga.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A GUI frame that keeps the rectangles filled and the texts drawn in it. */
final class Drawn extends GuiGraphicsExtractor {
    /** {x1, y1, x2, y2, colour} per fill. */
    final List<int[]> fills = new ArrayList<>();
    final List<String> texts = new ArrayList<>();

    Drawn() {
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
    public void centeredText(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
    }

    /** The width of the fills of that colour. */
    int width(int colour) {
        return fills.stream().filter(f -> f[4] == colour).mapToInt(f -> f[2] - f[0]).sum();
    }
}
