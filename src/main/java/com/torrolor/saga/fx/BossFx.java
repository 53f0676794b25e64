/*
 * Server code calls the helper methods, which pack their arguments into a twelve-field Fx record
 * and pass it to send; send picks a centre and radius and broadcasts the record to players within
 * that radius. The second point is shared: for strip primitives it is an end point, and for others
 * it carries values such as radius, height or direction. register must run during payload
 * registration so that clients decode Fx and pass it to the shared onClient consumer. onClient
 * does nothing until client code replaces it. strike and shake also play sounds or send separate
 * camera-shake packets.
 */
package com.torrolor.saga.fx;

import com.torrolor.saga.Aoso;
import com.torrolor.saga.cosmos.CosmosNet;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

// Boss 特效原语：服务端经本类把 Fx 包发给附近玩家，客户端由 onClient 渲染。
public final class BossFx {

  private BossFx() {}

  // 调色板
  public static final int SOUL = 0, FIRE = 1, PRISM = 2, BLOOD = 3, ECLIPSE = 4, CANDLE = 5, ROYAL = 6, AURA = 18, ECLIPSE_DISC = 19, BOLT = 20,
                          STORM = 7, GOLD = 8, CRIMSON = 9, PALE = 10, ICE = 11, SHADOW = 12, SILVER = 13, VIOLET = 14, SICK = 15;

  // 原语
  public static final int BEAM = 0, IMPACT = 1, RING = 2, PILLAR = 3, SLASH = 4, FLARE = 5, LANCE = 6, BLOB = 7,
                          POOL = 8, SPIKES = 9, THREAD = 10, TARGET = 11, WAVE = 12, CRACK = 13, FIRELINE = 14, SPURT = 15, ARC = 16, HALO = 17;

  // SLASH 旗
  public static final int HIT = 1, BIG = 2;

  // 客户端在此挂渲染器
  public static Consumer<Fx> onClient = f -> {};

  /**
   * The payload is registered under version "1" as optional and client-bound. The handler queues
   * the call with enqueueWork, so onClient runs on the game thread. onClient is read when that
   * queued work runs, so a renderer installed after registration still receives packets.
   */
  public static void register(RegisterPayloadHandlersEvent e) {
    e.registrar("1").optional().playToClient(Fx.TYPE, Fx.CODEC,
        (pk, ctx) -> ctx.enqueueWork(() -> onClient.accept(pk)));
  }

  // 日蚀色板与落雷远处亦须看得见
  private static double reach(Fx f) { return f.palette() == ECLIPSE || f.kind() == BOLT ? 300 : 144; }

  /**
   * The broadcast radius comes from reach: 300 for the ECLIPSE palette or BOLT kind, 144
   * otherwise. Only the five strip kinds listed below are centred on their midpoint. ARC, BLOB and
   * BOLT also carry two points but are centred on the first point.
   */
  public static void send(ServerLevel level, Fx f) {
    // 带状原语（起终二点）端点可能相隔甚远：按中点定位，范围加上半长
    if (f.kind() == BEAM || f.kind() == LANCE || f.kind() == THREAD
        || f.kind() == CRACK || f.kind() == FIRELINE) {
      // Take the midpoint of the two ends. Example: a BEAM from (0,64,0) to (200,64,0) gives a
      // midpoint of (100,64,0).
      double mx = (f.x() + f.x2()) * 0.5, my = (f.y() + f.y2()) * 0.5, mz = (f.z() + f.z2()) * 0.5;
      // Half the Euclidean length is 100 in that example. Adding it to reach gives 244, so any
      // player within 144 of either end is also within range of the midpoint.
      double half = 0.5 * Math.sqrt((f.x2() - f.x()) * (f.x2() - f.x()) + (f.y2() - f.y()) * (f.y2() - f.y()) + (f.z2() - f.z()) * (f.z2() - f.z()));
      // Passing null as the excluded player means no nearby player is skipped.
      PacketDistributor.sendToPlayersNear(level, null, mx, my, mz, reach(f) + half, f);
      return;
    }
    PacketDistributor.sendToPlayersNear(level, null, f.x(), f.y(), f.z(), reach(f), f);
  }

  /**
   * Splits the two vectors into the six coordinate slots. b is either a real end point or a
   * parameter vector, depending on kind.
   */
  private static void send(ServerLevel level, int kind, int palette, int flags, Vec3 a, Vec3 b, float size, int life, int key) {
    send(level, new Fx(kind, palette, flags, a.x, a.y, a.z, b.x, b.y, b.z, size, life, key));
  }

  // ---- 原语助手 ----

  public static void beam(ServerLevel l, int p, Vec3 from, Vec3 to, float size, int life, int key, boolean forward) {
    // forward becomes flag bit 1; backward becomes 0.
    send(l, BEAM, p, forward ? 1 : 0, from, to, size, life, key);
  }

  public static void impact(ServerLevel l, int p, Vec3 at, float size) {
    // Lifetime grows with size and is truncated by the int cast: size 2 gives 28 ticks, size 0.5
    // gives 19.
    send(l, IMPACT, p, 0, at, at, size, (int) (16.0F + 6.0F * size), 0);
  }

  public static void ring(ServerLevel l, int p, Vec3 at, double radius, double y, int life, float size) {
    // Radius and y go into x2 and y2. z2 is always 0.
    send(l, RING, p, 0, at, new Vec3(radius, y, 0), size, life, 0);
  }

  public static void pillar(ServerLevel l, int p, Vec3 at, double height, float size, int life) {
    // Height goes into x2; the other two parameter slots are zero.
    send(l, PILLAR, p, 0, at, new Vec3(height, 0, 0), size, life, 0);
  }

  public static void slash(ServerLevel l, int p, Vec3 at, float dx, float dy, float dz, float size, int life, boolean hit) {
    // The direction vector fills the second point. Only the HIT flag is ever set here; BIG is not
    // used by this helper.
    send(l, SLASH, p, hit ? HIT : 0, at, new Vec3(dx, dy, dz), size, life, 0);
  }

  public static void flare(ServerLevel l, int p, Vec3 at, float size) {
    // Same point twice, fixed lifetime of 8 ticks.
    send(l, FLARE, p, 0, at, at, size, 8, 0);
  }

  // 自 from 至 to 的细长之芒
  public static void lance(ServerLevel l, int p, Vec3 from, Vec3 to, float size, int life) {
    send(l, LANCE, p, 0, from, to, size, life, 0);
  }

  // 抛射物：自 from 飞向 to
  public static void blob(ServerLevel l, int p, Vec3 from, Vec3 to, float size) {
    // Lifetime is fixed at 80 ticks; the flight target is in the second point.
    send(l, BLOB, p, 0, from, to, size, 80, 0);
  }

  // 地上之池
  public static void pool(ServerLevel l, int p, Vec3 at, float radius, int life) {
    // The pool radius travels in the size slot.
    send(l, POOL, p, 0, at, at, radius, life, 0);
  }

  // 自地而出之刺丛
  public static void spikes(ServerLevel l, int p, Vec3 at, float radius, int life) {
    send(l, SPIKES, p, 0, at, at, radius, life, 0);
  }

  // 牵引：自 from 引往 to 之丝
  public static void thread(ServerLevel l, int p, Vec3 from, Vec3 to, float spread, int life, int segKey) {
    // spread travels in size, and segKey travels in key unchanged.
    send(l, THREAD, p, 0, from, to, spread, life, segKey);
  }

  // 盯梢：标出将受击之处
  public static void target(ServerLevel l, int p, Vec3 at, float radius, int life) {
    send(l, TARGET, p, 0, at, at, radius, life, 0);
  }

  // 顺地而行之波：沿 dir 前进至 reach
  public static void wave(ServerLevel l, int p, Vec3 from, float reach, float dir, float size, int life) {
    // reach and dir are stored in x2 and y2. The broadcast still uses only from, because WAVE is
    // not a strip kind.
    send(l, WAVE, p, 0, from, new Vec3(reach, dir, 0), size, life, 0);
  }

  // 两点间之裂
  public static void crack(ServerLevel l, int p, Vec3 from, Vec3 to, float size, int life) {
    send(l, CRACK, p, 0, from, to, size, life, 0);
  }

  // 地上两点间之一道火痕
  public static void fireline(ServerLevel l, int p, Vec3 from, Vec3 to, float width, int life) {
    send(l, FIRELINE, p, 0, from, to, width, life, 0);
  }

  // 两点间电弧
  public static void arc(ServerLevel l, int p, Vec3 from, Vec3 to, float size, int life) {
    send(l, ARC, p, 0, from, to, size, life, 0);
  }

  // 高处之环：y 槽携 height，第二点为 at
  public static void halo(ServerLevel l, int p, double height, Vec3 at, float radius, int life) {
    // Because y holds height, send centres its broadcast sphere at (at.x, height, at.z) rather
    // than at the true position.
    send(l, new Fx(HALO, p, 0, at.x, height, at.z, at.x, at.y, at.z, radius, life, 0));
  }

  // 短促之 TARGET：5 刻，key 透传
  public static void mark(ServerLevel l, int p, Vec3 at, float radius, int key) {
    send(l, TARGET, p, 0, at, at, radius, 5, key);
  }

  // 喷溅一道
  public static void spurt(ServerLevel l, int p, Vec3 at, float size) {
    send(l, SPURT, p, 0, at, at, size, 10, 0);
  }

  // 自 from 落至 to 之雷
  public static void bolt(ServerLevel l, int p, Vec3 from, Vec3 to, float size) {
    // The BOLT kind always gets the 300 reach, whatever the palette.
    send(l, BOLT, p, 0, from, to, size, 14, 0);
  }

  /**
   * <p>落雷：自 at 上方略偏处落下一道雷，并播落雷与雷鸣之声。</p>
   * @param at   落点
   * @param sky  雷起点在落点上方之高度
   * @param size 尺寸，亦定音量
**/
  public static void strike(ServerLevel l, int p, Vec3 at, double sky, float size) {
    // The horizontal offset lies within plus or minus sky/8 on x and z. Example: sky 40 moves the
    // bolt top up to 5 blocks sideways, 40 blocks up.
    Vec3 top = at.add(((l.getRandom().nextDouble() - 0.5) * sky * 0.25), sky, ((l.getRandom().nextDouble() - 0.5) * sky * 0.25));
    bolt(l, p, top, at, size);
    // Volume scales as 2 × size. Pitch falls in [0.75, 0.95).
    l.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.WEATHER,
        2.0F * size, 0.75F + l.getRandom().nextFloat() * 0.2F);
    // 雷鸣自半空传来
    l.playSound(null, at.x, at.y + sky * 0.5, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER,
        3.0F * size, 0.8F + l.getRandom().nextFloat() * 0.2F);
  }

  // 气场：粘于实体之上（key 为实体 id）
  public static void aura(ServerLevel l, Entity e, int palette, float size, int life) {
    // The second point is zeroed. The entity's current position only sets the broadcast centre;
    // the entity id in key tells the client which entity the aura belongs to.
    send(l, new Fx(AURA, palette, 0, e.getX(), e.getY(), e.getZ(), 0, 0, 0, size, life, e.getId()));
  }

  // 以零尺寸、零寿命之气场关闭该玩家之气场
  public static void auraOff(ServerPlayer src) {
    // Does nothing unless the player is in a ServerLevel. Palette 0 with size and life both 0 is
    // the off signal.
    if (src.level() instanceof ServerLevel sl) aura(sl, src, 0, 0, 0);
  }

  // 日蚀之盘，key 为 bossId
  public static void eclipse(ServerLevel l, Vec3 at, float radius, int life, int bossId) {
    // The palette is always ECLIPSE, so the disc is always sent with the 300 reach.
    send(l, ECLIPSE_DISC, ECLIPSE, 0, at, at, radius, life, bossId);
  }

  // 镜头震动
  public static void shake(ServerPlayer p, float strength) {
    // Goes straight to one player with no distance check, as a separate CosmosNet payload.
    PacketDistributor.sendToPlayer(p, new CosmosNet.Shake(strength));
  }

  // 震动 radius 内之玩家，强度随距离线性衰减，边缘剩 4 成
  public static void shake(ServerLevel l, Vec3 at, double radius, float strength) {
    for (var p : l.players()) {
      double d = p.position().distanceTo(at);
      // The factor falls linearly from 1 at the centre towards 0.4 at the edge. Example: radius 10
      // and d 5 give 1 − 0.3 = 0.7. Players at d ≥ radius get nothing.
      if (d < radius) shake(p, strength * (float) (1.0 - 0.6 * d / radius));
    }
  }

  // ---- 线协 ----

  /**
   * <p>一道特效包。</p>
   * @param kind    原语
   * @param palette 色板
   * @param flags   旗
   * @param size    尺寸
   * @param life    寿（刻）
   * @param key     识
**/
  public record Fx(int kind, int palette, int flags,
                   double x, double y, double z, double x2, double y2, double z2,
                   float size, int life, int key) implements CustomPacketPayload {
    public static final Type<Fx> TYPE = new Type<>(Aoso.id("boss_fx"));
    /**
     * The codec only wires write and read together, so the field order in those two methods is the
     * whole wire format.
     */
    public static final StreamCodec<FriendlyByteBuf, Fx> CODEC = CustomPacketPayload.codec(
        (v, to) -> v.write(to), Fx::read);

    private void write(FriendlyByteBuf b) {
      // writeByte keeps only the low 8 bits, and readByte returns a signed value. kind, palette
      // and flags therefore round-trip only when they are in 0..127.
      b.writeByte(kind); b.writeByte(palette); b.writeByte(flags);
      b.writeDouble(x); b.writeDouble(y); b.writeDouble(z);
      b.writeDouble(x2); b.writeDouble(y2); b.writeDouble(z2);
      // life is written as a short, so only values up to 32767 round-trip. key keeps the full int,
      // which holds entity ids.
      b.writeFloat(size); b.writeShort(life); b.writeInt(key);
    }

    private static Fx read(FriendlyByteBuf b) {
      // Java evaluates arguments left to right, so these reads consume the buffer in the same
      // order write produced it.
      return new Fx(b.readByte(), b.readByte(), b.readByte(),
          b.readDouble(), b.readDouble(), b.readDouble(),
          b.readDouble(), b.readDouble(), b.readDouble(),
          b.readFloat(), b.readShort(), b.readInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {return TYPE;}
  }
}
