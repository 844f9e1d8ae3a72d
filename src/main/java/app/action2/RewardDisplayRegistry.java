/*
 * A holder that cannot be instantiated; it passes one offer entry to the shared transformer and
 * returns its result.
 */
package app.action2;

/**
 * Derives the display fields of one offer entry of the rewards in progress, the same way the
 * offers are mapped.
 */
public final class RewardDisplayRegistry {
    private RewardDisplayRegistry() {
    }

    public static JsonData transform(JsonData offerData) {
        return DataMappers.transformer.deriveOfferCategories(offerData);
    }
}
