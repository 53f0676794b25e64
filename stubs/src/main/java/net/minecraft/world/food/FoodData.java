// Stand-in of the host's API for this project: not the real host.
package net.minecraft.world.food;

/** A player's hunger: food level up to 20 and saturation up to the food level. */
public class FoodData {
    private static final int MAX_FOOD = 20;

    private int foodLevel = MAX_FOOD;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void eat(int nutrition, float saturationModifier) {
        eat(new FoodProperties(nutrition, nutrition * saturationModifier, false));
    }

    public void eat(FoodProperties food) {
        foodLevel = Math.min(MAX_FOOD, foodLevel + food.nutrition());
        saturationLevel = Math.min(foodLevel, saturationLevel + food.saturation());
    }
}
