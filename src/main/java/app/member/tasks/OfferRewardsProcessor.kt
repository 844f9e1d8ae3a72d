/*
 * Adds category details to each offer reward and groups the offers by category. Two loaders read
 * the category image and display-name tables from the session cache, or parse them from static
 * content on a cache miss. deriveCategories builds a new entry from each offer and adds its
 * primary category, using the OTHER fallbacks where needed. It then runs each entry through
 * RewardDisplayRegistry.transform and stores the resulting list and per-category grouping under
 * derivedData on the input object.
 */
package app.member.tasks

import app.action.ViewHelper.parsePageItems
import app.action2.JsonData
import app.action2.RewardDisplayRegistry

abstract class OfferRewardsProcessor {
    companion object {
        private fun loadCategoryDisplayNames(): JsonData {
            val cacheManager = app.action2.CacheManager.getInstance()
            val cached = cacheManager.get("session", "AppOfferCategoryDisplayName")
            // The cached value is used only if it is JsonData; anything else stored under this key
            // leads to a fresh parse.
            if (cached is JsonData) return cached
            val data = parsePageItems("|~ StaticContent.AppOfferCategoryDisplayName.Container.AppOfferCategoryDisplayNameContainer ~|") as JsonData
            // Empty results are not cached, so a later call parses the static content again
            // instead of reusing an empty table.
            if (!data.isEmpty) app.action2.CacheManager.getInstance().put("session", "AppOfferCategoryDisplayName", data)
            return data
        }

        private fun loadCategoryImageMap(): JsonData {
            val cacheManager = app.action2.CacheManager.getInstance()
            val cached = cacheManager.get("session", "AppOfferCategoryImageMap")
            if (cached is JsonData) return cached
            val data = parsePageItems("|~ StaticContent.AppOfferCategoryImageMap.Container.AppOfferCategoryImageMapContainer ~|") as JsonData
            if (!data.isEmpty) app.action2.CacheManager.getInstance().put("session", "AppOfferCategoryImageMap", data)
            return data
        }

        /**
         * Derives primary categories for offer rewards in-place on rewardsInProgressData.
         * Returns rewardsInProgressData with derivedData added, or rewardsInProgressData unchanged if
         * there are no offers or category content is unavailable.
         */
        fun deriveCategories(rewardsInProgressData: JsonData): JsonData {
            val derivedData = JsonData()
            val categories = JsonData()
            val offers = rewardsInProgressData.getDataList("offerRewardDetails")
            val offerRewardDetails = app.action2.DataList()
            if (offers.isEmpty) return rewardsInProgressData
            val imageNames = loadCategoryImageMap()
            val displayNames = loadCategoryDisplayNames()
            // Both tables must be non-empty; if either is empty, the input comes back without
            // derivedData.
            if (imageNames.isEmpty || displayNames.isEmpty) return rewardsInProgressData
            for (o in offers.getDataList()) {
                val detail = o as JsonData
                // The entry is built from the offer's string form, and every field below is
                // written to the entry rather than to detail.
                val entry = JsonData(detail.toString())
                // If getStringList returns null, the non-null assertion throws and aborts the
                // whole call.
                val offerCategories = detail.getStringList("offerCategories")!!
                if (offerCategories.isNotEmpty()) {
                    // Only the first category counts; for example ["TRAVEL","DINING"] gives
                    // primaryCategory TRAVEL.
                    val primary = offerCategories[0]
                    entry.putString("primaryCategory", primary)
                    // An unknown primary falls back to OTHER's image; if OTHER is also absent, the
                    // entry gets no image field.
                    if (imageNames.hasKey(primary)) {
                        entry.putString("primaryCategoryImageName", imageNames.getStringOrEmpty(primary))
                    } else if (imageNames.hasKey("OTHER")) {
                        entry.putString("primaryCategoryImageName", imageNames.getStringOrEmpty("OTHER"))
                    }
                    if (displayNames.hasKey(primary)) {
                        entry.putString("primaryCategoryDisplayName", displayNames.getStringOrEmpty(primary))
                    } else if (displayNames.hasKey("OTHER")) {
                        entry.putString("primaryCategoryDisplayName", displayNames.getStringOrEmpty("OTHER"))
                    }
                }
                val mapped = RewardDisplayRegistry.transform(entry)
                offerRewardDetails.add(mapped)
                // The grouping key is read from the transformed entry, so a category changed by
                // transform decides the group.
                categories.addToList(mapped.getStringOrEmpty("primaryCategory"), mapped)
            }
            derivedData.putObject("categories", categories)
            derivedData.putDataList("offerRewardDetails", offerRewardDetails)
            // The input object itself is changed and returned, so any caller holding it also sees
            // derivedData.
            rewardsInProgressData.putObject("derivedData", derivedData)
            return rewardsInProgressData
        }
    }
}
