// Stand-in for the game's living entity.
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {
    private float health = 20f;
    private float absorption;
    private int armor;
    private int airSupply = 300;
    public final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>, net.minecraft.world.effect.MobEffectInstance> activeEffects = new java.util.LinkedHashMap<>();
    private net.minecraft.world.item.ItemStack offhand = net.minecraft.world.item.ItemStack.EMPTY;

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.clamp(health, 0f, getMaxHealth()); }

    /**
     * Fixed at 20 here; the game reads the max health attribute.
     */
    public float getMaxHealth() { return 20f; }

    /** Dead at no health. */
    @Override
    public boolean isAlive() { return health > 0f; }

    public float getAbsorptionAmount() { return absorption; }

    public void setAbsorptionAmount(float amount) { absorption = Math.max(0f, amount); }

    public int getArmorValue() { return armor; }

    public void setArmorValue(int armor) { this.armor = armor; }

    public int getAirSupply() { return airSupply; }

    public void setAirSupply(int air) { airSupply = air; }

    public int getMaxAirSupply() { return 300; }

    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    /**
     * Replaces any effect of the same kind and always returns true; the game merges with an
     * existing effect and may refuse one.
     */
    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance effect) {
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public net.minecraft.world.item.ItemStack getOffhandItem() { return offhand; }

    public void setOffhandItem(net.minecraft.world.item.ItemStack stack) { offhand = stack; }

    private final java.util.Map<EquipmentSlot, net.minecraft.world.item.ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);


    /** Ticks it still shows being hurt (10 after a hit), and ticks since it died. */
    public int hurtTime, deathTime;

    /** One tick: its hurt time counts down. */
    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
    }
    private boolean fallFlying;

    public boolean isFallFlying() { return fallFlying; }

    /** The hand swinging its arm (the animation is not drawn in the stand-in). */
    public net.minecraft.world.InteractionHand swingingArm;

    public void swing(net.minecraft.world.InteractionHand hand) { swingingArm = hand; }

    public void setFallFlying(boolean on) { fallFlying = on; }

    protected LivingEntity() {}

    protected LivingEntity(EntityType<?> type, net.minecraft.world.level.Level level) { super(type, level); }

    public net.minecraft.world.item.ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.OFFHAND ? getOffhandItem() : equipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        if (slot == EquipmentSlot.OFFHAND) setOffhandItem(stack);
        else equipment.put(slot, stack);
    }

    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;

    /** Attribute values: the default unless set (the start and tests may set one). */
    public final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>, Double> attributes = new java.util.HashMap<>();

    public double getAttributeValue(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        return attributes.getOrDefault(attribute, attribute.value().getDefaultValue());
    }

    /** Sideways and forward movement input, -1..1. */
    public float xxa, zza;
    private boolean jumping;

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    public boolean isJumping() { return jumping; }
}
