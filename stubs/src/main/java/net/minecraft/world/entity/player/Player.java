// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final FoodData foodData = new FoodData();
    private final List<Component> messages = new ArrayList<>();
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private GameType gameMode = GameType.SURVIVAL;
    public int experienceLevel;
    public float experienceProgress;
    public int totalExperience;
    private int attackStrengthTicker;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    // Game mode

    protected void setGameModeValue(GameType gameMode) {
        this.gameMode = gameMode;
        abilities.instabuild = gameMode == GameType.CREATIVE;
        // Spectator mode here does not switch flying on, unlike the game, which sets flying to
        // true for spectators.
        abilities.invulnerable = gameMode == GameType.CREATIVE || gameMode == GameType.SPECTATOR;
        abilities.mayfly = abilities.invulnerable;
        if (!abilities.mayfly) {
            abilities.flying = false;
        }
    }

    public GameType gameMode() {
        return gameMode;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public void awardStat(Stat<?> stat) {
    }

    public void awardStat(Identifier stat) {
        awardStat(Stats.CUSTOM.get(stat));
    }

    public boolean canHarmPlayer(Player other) {
        // Always true in this stub; the game refuses harm between players on the same team when
        // that team disallows friendly fire.
        return true;
    }

    // Messages: what is sent to the player is kept, and printed as the stand-in's console.

    public void sendSystemMessage(Component message) {
        messages.add(message);
        System.out.println("[to " + gameProfile.name() + "] " + message.getString());
    }

    public void sendOverlayMessage(Component message) {
        messages.add(message);
        System.out.println("[overlay " + gameProfile.name() + "] " + message.getString());
    }

    /** Every message sent to this player so far, oldest first. */
    public List<Component> receivedMessages() {
        return messages;
    }

    // Experience

    public int getXpNeededForNextLevel() {
        // Only the game's low-level formula is used, so higher levels cost less here: at level 20
        // this gives 47 points where the game needs 62.
        return 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int points) {
        totalExperience += points;
        experienceProgress += (float) points / getXpNeededForNextLevel();
        while (experienceProgress >= 1.0f) {
            experienceProgress = (experienceProgress - 1.0f) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
        // Unlike the game, this neither rescales progress to the lower level's size nor clamps
        // totalExperience at 0: level 1 (9 points) with progress 0 and -3 points gives level 0
        // with progress 0.667 here, where the game gives 1 - 3/7 = 0.571.
        while (experienceProgress < 0.0f && experienceLevel > 0) {
            experienceLevel--;
            experienceProgress += 1.0f;
        }
        experienceProgress = Math.max(0.0f, experienceProgress);
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
    }

    // Items

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.getOffhandItem();
            default -> super.getItemBySlot(slot);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.getSelectedSlot(), stack);
            case OFFHAND -> inventory.setItem(Inventory.INVENTORY_SIZE + 4, stack);
            default -> super.setItemSlot(slot, stack);
        }
    }

    /** Throws the stack out in front of the player; null when it is empty or on the client. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName, Prediction prediction) {
        if (stack.isEmpty() || !(level() instanceof ServerLevel server)) {
            return null;
        }
        ItemEntity item = new ItemEntity(server, getX(), getEyeY() - 0.3, getZ(), stack);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        server.addFreshEntity(item);
        return item;
    }

    public float getAttackStrengthScale(float partialTick) {
        float delay = (float) (20.0 / getAttributeValue(Attributes.ATTACK_SPEED));
        return Math.max(0.0f, Math.min(1.0f, (attackStrengthTicker + partialTick) / delay));
    }

    @Override
    public void swing(InteractionHand hand, SwingAnimation animation, boolean sendToSwingingEntity) {
        attackStrengthTicker = 0;
    }

    @Override
    public void tick() {
        super.tick();
        attackStrengthTicker++;
        cooldowns.tick();
    }
}
