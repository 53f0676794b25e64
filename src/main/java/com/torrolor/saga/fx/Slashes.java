/*
 * Recipes build a ten-field Slash record from a player, entity or position and pass it to send,
 * which broadcasts it to players within 128 blocks of its origin. register hooks the client side
 * so decoded packets reach onClient on the game thread. onClient is a shared static consumer that
 * does nothing until client code replaces it. The dir slot means different things per recipe:
 * swing direction, a plain flag, or the dimTips flag.
 */
package com.torrolor.saga.fx;

import com.torrolor.saga.Aoso;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * 斩击类特效：服务端发出 Slash 包，客户端由 onClient 渲染。
 */
public final class Slashes {

  private Slashes() {}

  /**
   * ENERGY and ABYSS are swing styles; the _HIT values are meant for hit's style argument.
   */
  public static final int ENERGY = 0;
  public static final int ABYSS = 1;

  // 命中
  public static final int ENERGY_HIT = 2;
  public static final int ABYSS_HIT = 3;
  /**
   * Every kind travels as a single byte, so new kinds must stay within 0..127.
   */
  public static final int SCREAM = 4;
  public static final int SOUND_WAVE = 5;
  public static final int GROUND_RING = 6;
  public static final int INHALE = 7;

  // ---- 服务端编排 ----

  public static Consumer<Slash> onClient = c -> {};

  /**
   * A separate payload type from BossFx, registered the same way: version "1", optional,
   * client-bound, queued onto the game thread.
   */
  public static void register(RegisterPayloadHandlersEvent e) {
    e.registrar("1").optional().playToClient(Slash.TYPE, Slash.CODEC,
        (pk, ctx) -> ctx.enqueueWork(() -> onClient.accept(pk)));
  }

  /**
   * Unlike BossFx, the radius is a fixed 128 around the origin, with no widening.
   */
  public static void send(ServerLevel level, Slash s) {
    PacketDistributor.sendToPlayersNear(level, null, s.x(), s.y(), s.z(), 128, s);
  }

  // ---- 特效配方 ----

  /**
   * 玩家挥砍：自眼前略下方发出一道弧，倾角与方向随机。
   *
   * @param kind ENERGY / ABYSS
   * @param dur  寿（刻）
   */
  public static void swing(ServerLevel level, Player p, int kind, float size, int dur) {
    // 起点：眼前 0.6 格，再下移 0.3 格
    Vec3 mouth = p.getEyePosition().add(p.getLookAngle().scale(0.6)).add(0, -0.3, 0);
    // 随机倾角，正负各半
    float roll = (0.35F + p.getRandom().nextFloat() * 0.4F) * (p.getRandom().nextBoolean() ? 1 : -1);
    // 随机挥向
    int dir = p.getRandom().nextBoolean() ? 1 : -1;
    // Yaw passes through unchanged. Pitch is clamped to ±35, so looking straight down still gives
    // a tilted arc. The roll magnitude lies in [0.35, 0.75) with a random sign.
    send(level, new Slash(kind, mouth.x, mouth.y, mouth.z,
        p.getYRot(), Mth.clamp(p.getXRot(), -35, 35), roll, size, dur, dir));
  }

  /**
   * 嘶喊：自实体所在处，朝其头部朝向发出。
   *
   * @param dir 写入 dir 槽之旗
   */
  public static void scream(ServerLevel level, Entity e, float reach, int dur, boolean dir) {
    // Only head yaw is used; pitch and roll are zero, and reach goes into the range slot.
    send(level, new Slash(SCREAM, e.getX(), e.getY(), e.getZ(),
        e.getYHeadRot(), 0, 0, reach, dur, dir ? 1 : 0)); // 方向随头部朝向
  }

  /**
   * 声波：自 from 沿 yaw/pitch 发出。
   *
   * @param reach   最远距离（格）
   * @param dimTips 写入 dir 槽之旗
   */
  public static void soundWave(ServerLevel level, Vec3 from, float yaw, float pitch,
                               float reach, int dur, boolean dimTips) {
    // The clamp keeps pitch within the vertical range ±90.
    send(level, new Slash(SOUND_WAVE, from.x, from.y, from.z,
        yaw, Mth.clamp(pitch, -90, 90), 0, reach, dur, dimTips ? 1 : 0));
  }

  /**
   * 地面之环。
   *
   * @param ring 环之尺寸（格）
   */
  public static void groundRing(ServerLevel level, double x, double y, double z,
                                float ring, int dur, boolean dimTips) {
    // Orientation slots are all zero; only position, size, life and the flag matter.
    send(level, new Slash(GROUND_RING, x, y, z, 0, 0, 0, ring, dur, dimTips ? 1 : 0));
  }

  /**
   * 吸入：向 mouth 聚拢。
   *
   * @param reach 吸纳域半径
   * @param dur   寿（刻），至多 120
**/
  public static void inhale(ServerLevel level, Vec3 mouth, float reach, int dur, boolean dimTips) {
    // Capping at 120 keeps life inside the signed byte it is written as, so the client reads back
    // the value sent.
    send(level, new Slash(INHALE, mouth.x, mouth.y, mouth.z, 0, 0, 0, reach, Math.min(dur, 120), dimTips ? 1 : 0));
  }

  /** 命中：在目标身上发出一道大小随体型之斩痕。 */
  public static void hit(ServerLevel level, LivingEntity target, int style) {
    // 尺寸取体宽/体高较大者之 1.3 倍，限于 1.4~7；倾角随机 ±0.6
    float w = Mth.clamp(Math.max(target.getBbWidth(), target.getBbHeight()) * 1.3f, 1.4f, 7f);
    // Roll lies in [-0.6, 0.6).
    float roll = (target.getRandom().nextFloat() - 0.5f) * 1.2f;
    // Example for an entity of width 0.6 and height 1.95: size is 2.535, and the origin sits 1.07
    // above its feet. Life is a fixed 9 ticks, with dir 1.
    send(level, new Slash(style, target.getX(), target.getY() + target.getBbHeight() * 0.55,
        target.getZ(), 0, 0, roll, w, 9, 1));
  }

  // ---- 线协 ----

  /**
   * 斩击特效包。
   *
   * @param x,y,z      起点
   * @param yaw,pitch  朝向
   * @param roll       倾角
   * @param range      尺寸（格）
   * @param life       寿（刻）
   * @param dir        方向或旗
**/
  public record Slash(int kind, double x, double y, double z, float yaw, float pitch,
                      float roll, float range, int life, int dir) implements CustomPacketPayload {
    public static final Type<Slash> TYPE = new Type<>(Aoso.id("slash"));
    public static final StreamCodec<FriendlyByteBuf, Slash> CODEC = CustomPacketPayload.codec(
        (v, b) -> v.write(b), Slash::read);

    private void write(FriendlyByteBuf b) {
      b.writeByte(kind); b.writeDouble(x); b.writeDouble(y); b.writeDouble(z);
      b.writeFloat(yaw); b.writeFloat(pitch); b.writeFloat(roll);
      // life and dir are written as single bytes, so they read back intact only within -128..127.
      b.writeFloat(range); b.writeByte(life); b.writeByte(dir);
    }

    private static Slash read(FriendlyByteBuf b) {
      // Reads happen in the same order as write; changing one without the other corrupts every
      // field that follows.
      return new Slash(b.readByte(), b.readDouble(), b.readDouble(), b.readDouble(),
          b.readFloat(), b.readFloat(), b.readFloat(),
          b.readFloat(), b.readByte(), b.readByte());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {return TYPE;}
  }
}
