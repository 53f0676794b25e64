package com.torrolor.saga.client.everglow;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.client.Anim;
import com.torrolor.saga.client.compat.MobRenderer;
import com.torrolor.saga.client.underworld.GlowLayer;
import com.torrolor.saga.everglow.CrystalCrawler;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Crystal Crawler renderer. Picks the azure or violet texture by variety and
 * adds one emissive shimmer overlay per variety; only the one matching the
 * crawler's variety is visible.
 */
public class CrystalCrawlerRenderer extends MobRenderer<CrystalCrawler, CrystalCrawlerModel> {

    /**
     * The variety flag alone picks the texture; there is no third variety.
     */
    private static final Identifier AZURE = Aoso.id("textures/entity/crystal_crawler/crystal_crawler_azure.png");
    private static final Identifier VIOLET = Aoso.id("textures/entity/crystal_crawler/crystal_crawler_violet.png");

    public CrystalCrawlerRenderer(EntityRendererProvider.Context context) {
        // Both glow layers are always attached. The one that does not match the variety returns 0
        // and is never seen.
        super(context, new CrystalCrawlerModel(context.bakeLayer(CrystalCrawlerModel.LAYER)), 0.8F);
        // Azure crystal shimmer — only for the azure variety.
        addLayer(new GlowLayer<>(this,
                Aoso.id("textures/entity/crystal_crawler/crystal_crawler_azure_glow.png"),
                (crawler, t) -> crawler.violet() ? 0F : 0.85F + 0.15F * Mth.sin(t * 0.08F + Anim.seed(crawler))));
        // Violet crystal shimmer — only for the violet variety.
        addLayer(new GlowLayer<>(this,
                Aoso.id("textures/entity/crystal_crawler/crystal_crawler_violet_glow.png"),
                (crawler, t) -> crawler.violet() ? 0.85F + 0.15F * Mth.sin(t * 0.08F + Anim.seed(crawler)) : 0F));
    }

    @Override
    public Identifier getTextureLocation(CrystalCrawler entity) {
        return entity.violet() ? VIOLET : AZURE;
    }

    /**
     * The death flip rolls the crawler all the way onto its back.
     */
    @Override
    protected float getFlipDegrees(CrystalCrawler entity) {
        return 180F;
    }
}
