/*
 * Turns raw JSON payloads for offers, member and third-party attributes, payment-card ranges and
 * rewards into extra "derivedData" fields that screens can show. Every entry point is a method on
 * the shared Transformer instance; each one takes a JsonData, adds or replaces its "derivedData"
 * object and returns the same instance. deriveOfferCategories fills in the category fields and a
 * display string. deriveAttributeRewards then uses those category fields, so on a given offer it
 * does nothing useful until the categories exist. The display strings come from the static
 * displayValues map, which the static block fills once when the class loads.
 */
package app.action2;

import app.action.ActionDispatcher;
import app.member.tasks.OfferRewardsProcessor;
import app.member.tasks.RewardsProcessor;
import requests.HttpRequest;
import app.network.okhttp.SessionManager;
import app.payment.PaymentCardCodec;
import com.quaridor.ccmd.data.tools.ContentUtils;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Derives display data for offers, member attributes, payment cards and rewards.
 */
public abstract class DataMappers {

    /**
     * Shared stateless instance that every caller uses. It is declared above displayValues, so it
     * exists before the static block below calls populateDisplayValues on it.
     */
    public static final Transformer transformer = new Transformer(null);
    
    /**
     * Holds no fields of its own. Everything it reads or writes apart from its argument goes
     * through the static displayValues map, DataStore, the processors it delegates to, or the
     * network.
     */
    public static final class Transformer {
        /**
         * The marker argument is ignored. This constructor only forwards to the private
         * no-argument constructor.
         */
        public Transformer(DefaultConstructorMarker marker) {
            this();
        }

        private Transformer() {}
    
        /**
         * Passes the data straight to RewardsProcessor.BalanceTransformer and returns its result.
         * The non-null check throws before any processing if the argument is null.
         */
        public final JsonData transformBalanceData(JsonData balanceData) {
            Intrinsics.checkNotNullParameter(balanceData, "balanceData");
            return RewardsProcessor.BalanceTransformer.process(balanceData);
        }
    
        /**
         * Builds derivedData.tiers, keyed by participantId, from the memberAttributes list and
         * writes it back into the argument, which it mutates and returns. Input without
         * memberAttributes comes back unchanged.
         */
        private final JsonData deriveMemberAttributes(JsonData data) {
            if (!data.hasKey("memberAttributes")) {
                return data;
            }
            // The loop reads from a reparsed copy of the input while the result is written into
            // the original data. Because the copy also supplies derivedData, any existing derived
            // fields are carried into the object written back.
            JsonData copy = new JsonData(data.toString());
            JsonData derivedData = copy.getObject("derivedData");
            if (derivedData == null) {
                derivedData = new JsonData();
            }
            JsonData tiersDownCase = new JsonData();
            List memberAttributes = copy.getList("memberAttributes");
            Intrinsics.checkNotNull(memberAttributes);

            for (Object item : (Iterable) memberAttributes) {
                JsonData tierAttr = (JsonData) item;
                // Entries with no participantId are skipped completely. Entries whose
                // participantId is empty are processed but never stored, because of the length
                // check further down.
                if (tierAttr.getString("participantId") == null) {
                    continue;
                }

                // Each tier starts as a reparsed copy of its attribute entry, so edits to the tier
                // do not touch the list being iterated.
                JsonData tier = new JsonData(tierAttr.toString());
                if (tierAttr.getObject("details") != null) {
                    // nextStatus takes the first progress entry. This line needs details.progress
                    // to exist and be non-empty, or the get(0) call fails.
                    tier.putObject("nextStatus", (JsonData) tierAttr.getObject("details").getList("progress").get(0));
                    List progress = tierAttr.getObject("details").getList("progress");
                    Intrinsics.checkNotNullExpressionValue(progress, "getDataList(...)");

                    for (Object progressEntry : (Iterable) progress) {
                        JsonData progressItem = (JsonData) progressEntry;
                        // Caps purchaseBalance at requirement before the entry is stored. For
                        // example, balance "8" with requirement "5" becomes "5". Either value
                        // failing Integer.parseInt throws NumberFormatException.
                        if (progressItem.hasKey("purchaseBalance") && progressItem.hasKey("requirement")) {
                            String purchaseBalanceString = progressItem.getString("purchaseBalance");
                            Intrinsics.checkNotNullExpressionValue(purchaseBalanceString, "getString(...)");
                            int purchaseBalance = Integer.parseInt(purchaseBalanceString);
                            String purchaseBalanceRequirement = progressItem.getString("requirement");
                            Intrinsics.checkNotNullExpressionValue(purchaseBalanceRequirement, "getString(...)");
                            if (purchaseBalance > Integer.parseInt(purchaseBalanceRequirement)) {
                                progressItem.putString("purchaseBalance", progressItem.getString("requirement"));
                            }
                        }

                        // Each progress entry is also stored in the tier under its own nextStatus
                        // value. An entry without that field is put under a null key.
                        tier.putObject(progressItem.getString("nextStatus"), progressItem.copy());
                    }
                }

                // details has already been unpacked above, so it is dropped from the stored tier.
                tier.remove("details");
                String name = tierAttr.getString("participantId");
                String participantName = tierAttr.getString("name");
                String status = tierAttr.getString("status");
                // participantId was checked for null above. participantName and status have no
                // such check, and only get one here if participantId is non-empty.
                Intrinsics.checkNotNull(name);
                if (name.length() > 0) {
                    Intrinsics.checkNotNull(participantName);
                    if (participantName.length() > 0) {
                        Intrinsics.checkNotNull(status);
                        if (status.length() > 0) {
                            // Entries that share a participantId accumulate into one tier. For
                            // example, two entries with participantId "A" and names "X" and "Y"
                            // end with tier A holding both X:{status} and Y:{status}, because the
                            // earlier tier's keys are merged in before this entry's status is
                            // added.
                            if (tiersDownCase.hasKey(name)) {
                                tier.putAll(tiersDownCase.getObject(name));
                            }

                            JsonData statusData = new JsonData();
                            statusData.putString("status", status);
                            tier.putObject(participantName, statusData);
                        }
                    }
                }

                // This put replaces any earlier tier under the same participantId with the merged
                // one built above.
                if (name.length() > 0) {
                    tiersDownCase.putObject(name, tier);
                }
            }

            derivedData.putObject("tiers", tiersDownCase);
            data.putObject("derivedData", derivedData);
            // Caps the purchase balance of tier 12805 at 6.
            String purchaseBalances = data.getPathValue("derivedData.tiers.12805.nextStatus.purchaseBalance");
            // A null result at this path fails the Kotlin null check and throws. An empty string
            // skips the cap.
            Intrinsics.checkNotNull(purchaseBalances);
            if (purchaseBalances.length() > 0) {
                // Parsed as an int, so a non-numeric balance throws NumberFormatException.
                if (Integer.parseInt(purchaseBalances) > 6) {
                    data.putStringPath("derivedData.tiers.12805.nextStatus.purchaseBalance", "6");
                }
            }

            return data;
        }
    
        /**
         * Maps the thirdPartyAttributes list by each entry's name into
         * derivedData.thirdPartyAttributes. It works like the member step: it reads from a
         * reparsed copy and writes back into the argument.
         */
        private final JsonData deriveThirdPartyAttributes(JsonData data) {
            if (!data.hasKey("thirdPartyAttributes")) {
                return data;
            }
            JsonData copy = new JsonData(data.toString());
            JsonData derivedData = copy.getObject("derivedData");
            if (derivedData == null) {
                derivedData = new JsonData();
            }
            List thirdPartyAttributes = copy.getList("thirdPartyAttributes");
            JsonData thirdPartyAttributesDownCase = new JsonData();
            Intrinsics.checkNotNull(thirdPartyAttributes);

            for (Object item : (Iterable) thirdPartyAttributes) {
                JsonData attr = (JsonData) item;
                // An attribute that repeats an earlier name is put under the same key as the
                // earlier one.
                thirdPartyAttributesDownCase.putObject(attr.getString("name"), attr);
            }
    
            derivedData.putObject("thirdPartyAttributes", thirdPartyAttributesDownCase);
            data.putObject("derivedData", derivedData);
            return data;
        }
    
        /**
         * Member attributes must come first. The third-party step copies the data after
         * derivedData.tiers has been written, so its derivedData still holds the tiers when it
         * writes back.
         */
        public final JsonData transformAttributes(JsonData attributesData) {
            Intrinsics.checkNotNullParameter(attributesData, "attributesData");
            attributesData = this.deriveMemberAttributes(attributesData);
            return this.deriveThirdPartyAttributes(attributesData);
        }
    
        /**
         * Sums attributeRewards amounts per tag and stores the totals sorted both ways in
         * derivedData. It reads the category fields that deriveOfferCategories writes, so an offer
         * without derivedData is returned untouched.
         */
        public final JsonData deriveAttributeRewards(JsonData offerData) {
            Intrinsics.checkNotNullParameter(offerData, "offerData");

            if (!offerData.hasKey("attributeRewards")) {
                return offerData;
            }

            // Offers whose product group mixes reward types are skipped. The match ignores case.
            if (StringsKt.equals("MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE", offerData.getPathValue("derivedData.productGroupType"), true))
                return offerData;

            List attributeRewards = offerData.getListData("attributeRewards");
            if (attributeRewards == null) {
                return offerData;
            } else {
                JsonData derivedData = offerData.getObject("derivedData");
                if (derivedData == null) {
                    return offerData;
                } else {
                    // LinkedHashMap keeps tags in first-seen order. That order decides which equal
                    // amounts come first after the stable sort below.
                    Map attributeRewardsLookup = new LinkedHashMap();

                    // Sums the reward amounts per tag.
                    for (Object item : attributeRewards) {
                        JsonData tagAttr = (JsonData) item;
                        String tag = tagAttr.getString("tag");
                        Double amount = tagAttr.getDouble("rewardAmount");
                        if (attributeRewardsLookup.containsKey(tag)) {
                            Double previous = (Double) attributeRewardsLookup.get(tag);
                            Intrinsics.checkNotNull(previous);
                            double total = previous;
                            Intrinsics.checkNotNull(amount);
                            total += amount;
                            Intrinsics.checkNotNull(tag);
                            attributeRewardsLookup.put(tag, total);
                        } else {
                            Intrinsics.checkNotNull(tag);
                            Intrinsics.checkNotNull(amount);
                            attributeRewardsLookup.put(tag, amount);
                        }
                    }

                    String offerRewardCategory = offerData.getPathValue("derivedData.offerRewardCategory");
                    String visitType = offerData.getPathValue("derivedData.visitType");
                    String offerType = offerData.getPathValue("derivedData.offerType");
                    String productGroupType = offerData.getPathValue("derivedData.productGroupType");
                    String productRewardCategory = offerData.getPathValue("derivedData.productRewardCategory");
                    // The same five-part key layout as deriveOfferCategories, with a prefix.
                    // populateDisplayValues defines only TARGET_PRC keys with this prefix, so for
                    // other categories the lookup returns null and no attributeRewardsDisplayValue
                    // is set.
                    String key = "attributeRewardsDisplayValue__" + offerRewardCategory + "__" + visitType + "__" + offerType
                            + "__" + productGroupType + "__" + productRewardCategory;
                    Map displayValues1 = DataMappers.getDisplayValues();
                    String attributeRewardsDisplayValueStr = (String) displayValues1.get(key);
                    List attributeRewardsPostProcessed = new ArrayList();
                    // One shared data object serves as the template data for every tag.
                    // aggregateRewardAmount is overwritten on each pass before the template is
                    // resolved, so each tag's string uses its own total.
                    JsonData singleProductRewardCalcData = new JsonData();
                    singleProductRewardCalcData.putString("singleProductRequiredUnits", offerData.getPathValue("products[0].requiredunits"));
                    singleProductRewardCalcData.putString("singleProductRewardUnits", offerData.getPathValue("products[0].rewardunits"));

                    for (Object item : attributeRewardsLookup.entrySet()) {
                        Map.Entry attributeRewardsValues = (Map.Entry) item;
                        String tag = (String) attributeRewardsValues.getKey();
                        double aggregateRewardAmount = ((Number) attributeRewardsValues.getValue()).doubleValue();
                        JsonData tagAttr = new JsonData();
                        tagAttr.putString("tag", tag);
                        tagAttr.putDouble("aggregateRewardAmount", aggregateRewardAmount);
                        singleProductRewardCalcData.putDouble("aggregateRewardAmount", aggregateRewardAmount);
                        // A blank or missing template leaves the entry with only tag and
                        // aggregateRewardAmount.
                        if (attributeRewardsDisplayValueStr != null && !StringsKt.isBlank(attributeRewardsDisplayValueStr)) {
                            tagAttr.putString("attributeRewardsDisplayValue", ContentUtils.resolveWithData(attributeRewardsDisplayValueStr, singleProductRewardCalcData));
                        }

                        attributeRewardsPostProcessed.add(tagAttr);
                    }
                    // Ascending by amount. The descending list is the ascending list reversed, so
                    // tags with equal amounts appear in opposite orders in the two lists.
                    List sortedRewards = CollectionsKt.sortedWith(attributeRewardsPostProcessed, new AggregateRewardComparator());
                    derivedData.putList("aggrAttributeRewardsAscending", sortedRewards);
                    derivedData.putList("aggrAttributeRewardsDescending", CollectionsKt.reversed((Iterable) sortedRewards));
                    offerData.putObject("derivedData", derivedData);
                    return offerData;
                }
            }
        }
    
        /**
         * Classifies an offer by product count, unit rules and reward type. It writes the class
         * fields plus a resolved display string into derivedData and returns the mutated argument.
         * rewardType, rewardAmount and unitType must be present, or a null check or a parse
         * throws.
         */
        public final JsonData deriveOfferCategories(JsonData offerData) {
            Intrinsics.checkNotNullParameter(offerData, "offerData");
            String rewardType = offerData.getString("rewardType");
            Intrinsics.checkNotNull(rewardType);
            // Never changed in this method, so every key built here has SINGLE_VISIT as its second
            // part.
            String visitType = "SINGLE_VISIT";
            String productGroupType = "";
            String productRewardCategory = "";
            // Stays -1 when the "products" path is missing or empty, which makes the offer a
            // BASKET_OFFER. A non-numeric value throws NumberFormatException.
            int productCount = -1;
            CharSequence productsValue = offerData.getPathValue("products");
            if (productsValue != null && productsValue.length() != 0) {
                String productCountString = offerData.getPathValue("products");
                Intrinsics.checkNotNullExpressionValue(productCountString, "getPathValue(...)");
                productCount = Integer.parseInt(productCountString);
            }

            CharSequence rewardAmountValue = offerData.getPathValue("rewardAmount");
            if (rewardAmountValue != null && rewardAmountValue.length() != 0) {
                String offerRewardAmount = offerData.getPathValue("rewardAmount");
                Intrinsics.checkNotNullExpressionValue(offerRewardAmount, "getPathValue(...)");
                Double.parseDouble(offerRewardAmount);
            }

            String offerType;
            if (productCount > 0) {
                offerType = "PRODUCT_OFFER";
                if (productCount == 1) {
                    productGroupType = "SINGLE_PRODUCT_GROUP";
                    String requiredUnits = offerData.getPathValue("products[0].requiredunits");
                    String rewardUnits = offerData.getPathValue("products[0].rewardunits");
                    // SAME_REQ_REW only when requiredunits is non-blank and equals rewardunits as
                    // a string. For example, "2" and "2" gives SAME, while "2" and "1", or a blank
                    // requiredunits, gives DIFF.
                    boolean same = requiredUnits != null && !StringsKt.isBlank(requiredUnits)
                            && Intrinsics.areEqual(requiredUnits, rewardUnits);

                    productRewardCategory = same ? "SAME_REQ_REW" : "DIFF_REQ_REW";
                } else {
                    List products = offerData.getList("products");
                    String firstProductRewardType = offerData.getPathValue("products[0].rewardtype");

                    // One product whose required and reward units differ marks the whole group
                    // DIFF_REQ_REW. The first product whose reward type differs from product 0's
                    // ends the scan, so later products are never checked for units.
                    for (Object product : products) {
                        JsonData prodData = (JsonData) product;
                        String productRequiredUnits = prodData.getPathValue("requiredunits");
                        String productRewardUnits = prodData.getPathValue("rewardunits");
                        if (productRequiredUnits != null && !StringsKt.isBlank(productRequiredUnits)
                                && !Intrinsics.areEqual(productRequiredUnits, productRewardUnits))
                            productRewardCategory = "DIFF_REQ_REW";

                        if (!Intrinsics.areEqual(firstProductRewardType, prodData.getPathValue("rewardtype"))) {
                            productGroupType = "MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE";
                            break;
                        }
                    }

                    // For example, products {req 2, rew 2, type X} then {req 1, rew 1, type Y}
                    // stop at the second product with DIFF_REWARD_TYPE, and the blank category
                    // then becomes SAME_REQ_REW.
                    if (StringsKt.isBlank(productGroupType))
                        productGroupType = "MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE";

                    if (StringsKt.isBlank(productRewardCategory))
                        productRewardCategory = "SAME_REQ_REW";
                }
            } else {
                offerType = "BASKET_OFFER";
            }

            String rewardAmountString = offerData.getString("rewardAmount");
            Intrinsics.checkNotNullExpressionValue(rewardAmountString, "getString(...)");
            // The parsed reward amount chooses both the percent-off category and the display band.
            double range = Double.parseDouble(rewardAmountString);
            String unitType = offerData.getString("unitType");
            String category;
            // Only PERCNT_OFF is split: exactly 100 gives _100, exactly 0 gives _0 and any other
            // value gives _1_99. Every other reward type is used as its own category.
            if (Intrinsics.areEqual(rewardType, "PERCNT_OFF")) {
                if (range == 100.0) {
                    category = "PERCNT_OFF_100";
                } else if (range == 0.0) {
                    category = "PERCNT_OFF_0";
                } else {
                    category = "PERCNT_OFF_1_99";
                }
            } else {
                category = rewardType;
            }

            String displayRewardType;
            // The bands are closed ranges with gaps. Amounts such as 0.995 or 9.995, and negative
            // amounts, fall through to the plain type name. Types outside the three cases reuse
            // the category.
            switch (rewardType) {
                case "TARGET_PRC":
                    if (0.0 <= range && range <= 0.99) {
                        displayRewardType = "TARGET_PRC_0_1";
                    } else if (1.0 <= range && range <= 9.99) {
                        displayRewardType = "TARGET_PRC_1_10";
                    } else if (10.0 <= range && range <= 99.99) {
                        displayRewardType = "TARGET_PRC_10_100";
                    } else if (100.0 <= range && range <= Double.MAX_VALUE) {
                        displayRewardType = "TARGET_PRC_Above_100";
                    } else {
                        displayRewardType = "TARGET_PRC";
                    }
                    break;
                case "CPG":
                    if (0.0 <= range && range <= 0.99) {
                        displayRewardType = "CPG_0_1";
                    } else if (1.0 <= range && range <= 9.99) {
                        displayRewardType = "CPG_1_10";
                    } else if (10.0 <= range && range <= 99.99) {
                        displayRewardType = "CPG_10_100";
                    } else if (100.0 <= range && range <= Double.MAX_VALUE) {
                        displayRewardType = "CPG_Above_100";
                    } else {
                        displayRewardType = "CPG";
                    }
                    break;
                case "AMT_OFF":
                    if (0.0 <= range && range <= 0.99) {
                        displayRewardType = "AMT_OFF_0_1";
                    } else if (1.0 <= range && range <= 9.99) {
                        displayRewardType = "AMT_OFF_1_10";
                    } else if (10.0 <= range && range <= 99.99) {
                        displayRewardType = "AMT_OFF_10_100";
                    } else if (100.0 <= range && range <= Double.MAX_VALUE) {
                        displayRewardType = "AMT_OFF_Above_100";
                    } else {
                        displayRewardType = "AMT_OFF";
                    }
                    break;
                default:
                    displayRewardType = category;
            }

            JsonData derivedData = offerData.getObject("derivedData");
            if (derivedData == null) {
                derivedData = new JsonData();
            }
            derivedData.putString("visitType", visitType);
            derivedData.putString("offerType", offerType);
            derivedData.putString("productGroupType", productGroupType);
            derivedData.putString("productRewardCategory", productRewardCategory);
            // The stored fields are upper-cased. The lookup key below is built from the values as
            // they are, not upper-cased.
            String offerRewardCategory = category.toUpperCase();
            Intrinsics.checkNotNullExpressionValue(offerRewardCategory, "this as java.lang.String).toUpperCase()");
            derivedData.putString("offerRewardCategory", offerRewardCategory);
            String offerRewardDisplayCategory = displayRewardType.toUpperCase();
            Intrinsics.checkNotNullExpressionValue(offerRewardDisplayCategory, "this as java.lang.String).toUpperCase()");
            derivedData.putString("offerRewardDisplayCategory", offerRewardDisplayCategory);
            String displayCategory = displayRewardType.toUpperCase();
            Intrinsics.checkNotNullExpressionValue(displayCategory, "this as java.lang.String).toUpperCase()");
            Intrinsics.checkNotNull(unitType);
            String upperUnitType = unitType.toUpperCase();
            Intrinsics.checkNotNullExpressionValue(upperUnitType, "this as java.lang.String).toUpperCase()");
            // The display band and unit type joined by an underscore. For example, AMT_OFF_1_10
            // with unitType "lb" gives "AMT_OFF_1_10_LB".
            derivedData.putString("offerRewardDisplayUnitType", displayCategory + "_" + upperUnitType);
            String key;
            // Basket offers use a three-part key because they have no product group or unit
            // category. For example, AMT_OFF on one product with equal units looks up
            // AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW.
            if (Intrinsics.areEqual("BASKET_OFFER", offerType)) {
                key = category + "__" + visitType + "__" + offerType;
            } else {
                key = category + "__" + visitType + "__" + offerType + "__" + productGroupType + "__" + productRewardCategory;
            }

            String val = (String) DataMappers.getDisplayValues().get(key);
            // A missing or blank template falls back to the DEFAULT entry. Placeholders in the
            // template are filled from the offer's own fields, such as rewardAmount and
            // products[0].requiredunits.
            String resolvedDisplayValue = ContentUtils.resolveWithData(val != null && !StringsKt.isBlank(val)
                    ? val : (String) DataMappers.getDisplayValues().get("DEFAULT"), offerData);
            Intrinsics.checkNotNullExpressionValue(resolvedDisplayValue, "parseExpression(...)");
            derivedData.putString("displayValueKey", key);
            derivedData.putString("displayValue", resolvedDisplayValue);
            offerData.putObject("derivedData", derivedData);
            return offerData;
        }
    
        /**
         * Groups CardRange entries by participant name into derivedData.paymentCardConfig. Each
         * participant appears once, with all of its ranges in input order. Any existing
         * derivedData is replaced by a fresh object.
         */
        public final JsonData deriveCardConfig(JsonData cardConfigData) {
            Intrinsics.checkNotNullParameter(cardConfigData, "cardConfigData");
            JsonData derivedData = new JsonData();
            Map participantConfigs = new LinkedHashMap();
            List cardRanges = cardConfigData.getList("CardRange");

            for (Object item : cardRanges) {
                JsonData cardRange = (JsonData) item;
                JsonData participant = cardRange.getObject("participant");
                String participantName = participant.getPathValue("name");
                JsonData range = cardRange.getObject("range");
                JsonData participantConfig;
                // Only the first range of a participant builds its config. That build includes a
                // terms download, so later ranges reuse the stored config and only add a range.
                if (participantConfigs.containsKey(participantName)) {
                    Object existingConfig = participantConfigs.get(participantName);
                    Intrinsics.checkNotNull(existingConfig);
                    participantConfig = (JsonData) existingConfig;
                } else {
                    Intrinsics.checkNotNull(participant);
                    Intrinsics.checkNotNull(range);
                    participantConfig = this.buildParticipant(participant, range);
                }
    
                JsonData participantData = participantConfig.getObject("participant");
                Intrinsics.checkNotNull(range);
                participantData.addToList("ranges", this.buildRanges(range));
                Intrinsics.checkNotNull(participantName);
                participantConfigs.put(participantName, participantConfig);
            }

            // Participants are listed in the order they first appeared, as the LinkedHashMap keeps
            // it.
            for (Object item : participantConfigs.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                derivedData.addToList("paymentCardConfig", (JsonData) entry.getValue());
            }
    
            cardConfigData.putObject("derivedData", derivedData);
            return cardConfigData;
        }
    
        /**
         * Encodes the paymentCards list once the card config is in DataStore. An empty list
         * returns the input unchanged.
         */
        public final JsonData ensurePaymentCardConfig(JsonData retailerCardsData) {
            Intrinsics.checkNotNullParameter(retailerCardsData, "retailerCardsData");
            List retailerCards = retailerCardsData.getListData("paymentCards");

            if (retailerCards.isEmpty())
                return retailerCardsData;

            JsonData config = DataStore.getInstance().getData("PaymentCardConfigData");
            // While the config is missing or empty, the cards are returned as given, not encoded.
            // The sync pre-actions are dispatched to load the config, with its errors suppressed,
            // and then to fetch the retailer cards again.
            if (config == null || config.isEmpty()) {
                // Loads the card config first, then the retailer cards again.
                String actionsJson = "{\"preActions\":[{\"cmd\":\"sync\",\"syncActions\":[{\"cmd\":\"GETPAYMENTCARDCONFIG\",\"suppressError\":\"true\"},{\"cmd\":\"GETRETAILERCARDS\"}]}]}";
                JsonData actionsData = new JsonData(actionsJson);
                List preActions = actionsData.getList("preActions");
                List actions = ActionDispatcher.wrapActions(null, preActions, null, null);
                ActionDispatcher.applyData(actions, null);
    
                return retailerCardsData;
            } else {
                return this.encodePaymentCards(retailerCardsData);
            }
        }
    
        /**
         * Replaces paymentCards with its encoded form, then stores the converter's decode of the
         * whole data under derivedData.paymentCards. The encode has to happen first, because
         * decode reads the data after the encoded list is in place.
         */
        private final JsonData encodePaymentCards(JsonData data) {
            List cards = data.getListData("paymentCards");

            if (cards.isEmpty())
                return data;

            data.remove("paymentCards");
            PaymentCardCodec.Converter converter = PaymentCardCodec.converter;
            Intrinsics.checkNotNull(cards);
            data.putList("paymentCards", converter.encode(cards));
            JsonData derivedData = data.getObject("derivedData");
            if (derivedData == null) {
                derivedData = new JsonData();
            }

            derivedData.putObject("paymentCards", PaymentCardCodec.converter.decode(data));
            data.putObject("derivedData", derivedData);
            return data;
        }
    
        public final JsonData transformRewardsInProgress(JsonData rewardsInProgressData) {
            Intrinsics.checkNotNullParameter(rewardsInProgressData, "rewardsInProgressData");
            // Category derivation is delegated to OfferRewardsProcessor and its result returned as
            // is.
            return OfferRewardsProcessor.Companion.deriveCategories(rewardsInProgressData);
        }
    
        /**
         * Builds a {participant: {...}} wrapper from a card participant and its first range.
         * Missing or empty opt-in and link flags get defaults: display, default value, isLinkable
         * and isUnlinkable become "true", and disabled and isPlc become "false".
         */
        private final JsonData buildParticipant(JsonData rewardData, JsonData rangeData) {
            JsonData participantData = new JsonData();
            JsonData participant = new JsonData();
            participant.putString("udk", rewardData.getPathValue("udk"));
            participant.putString("name", rewardData.getPathValue("name"));
            List images = rewardData.getList("image");
            Intrinsics.checkNotNull(images);
            participant.putString("imageName", this.imageName(images));
            String termsUrl = rewardData.getPathValue("terms.url");
            participant.putString("termsURL", termsUrl);
            Intrinsics.checkNotNull(termsUrl);
            // Fetches the terms text over the network for every new participant. A null result is
            // stored as an empty string.
            String terms = this.fetchPlainText(termsUrl);
            participant.putString("terms", terms == null ? "" : terms);
            String value = rewardData.getPathValue("optIn.display");
            if (value == null || value.length() == 0) {
                value = "true";
            } else {
                value = rewardData.getPathValue("optIn.display");
            }
    
            participant.putString("singleSwipeToggleDisplay", value);
            value = rewardData.getPathValue("optIn.defaultvalue");
            if (value == null || value.length() == 0) {
                value = "true";
            } else {
                value = rewardData.getPathValue("optIn.defaultvalue");
            }
    
            participant.putString("singleSwipeToggleDefaultValue", value);
            value = rewardData.getPathValue("optIn.disabled");
            if (value != null && value.length() != 0) {
                value = rewardData.getPathValue("optIn.disabled");
            } else {
                value = "false";
            }
    
            participant.putString("singleSwipeToggleDisabled", value);
            // Link flags come from the range's display block, not from the participant, so only
            // the first range of a participant decides them.
            value = rangeData.getPathValue("display.isLinkable");
            if (value != null && value.length() != 0) {
                value = rangeData.getPathValue("display.isLinkable");
            } else {
                value = "true";
            }
    
            participant.putString("isLinkable", value);
            value = rangeData.getPathValue("display.isUnlinkable");
            if (value != null && value.length() != 0) {
                value = rangeData.getPathValue("display.isUnlinkable");
            } else {
                value = "true";
            }
    
            participant.putString("isUnLinkable", value);
            value = rewardData.getPathValue("isPlc");
            if (value != null && value.length() != 0) {
                value = rewardData.getPathValue("isPlc");
            } else {
                value = "false";
            }
    
            participant.putString("isPLC", value);
            participantData.putObject("participant", participant);
            return participantData;
        }
    
        /**
         * Copies start, end and length as strings. The zip-code and expiration disabled flags
         * default to "false" when missing or empty.
         */
        private final JsonData buildRanges(JsonData range) {
            JsonData rangesData = new JsonData();
            rangesData.putString("start", range.getPathValue("start"));
            rangesData.putString("end", range.getPathValue("end"));
            rangesData.putString("length", range.getPathValue("length"));
            String value = range.getPathValue("display.zipCode.disabled");
            if (value != null && value.length() != 0) {
                value = range.getPathValue("display.zipCode.disabled");
            } else {
                value = "false";
            }
    
            rangesData.putString("zipCodeDisabled", value);
            value = range.getPathValue("display.expiration.disabled");
            if (value != null && value.length() != 0) {
                value = range.getPathValue("display.expiration.disabled");
            } else {
                value = "false";
            }
    
            rangesData.putString("expirationDisabled", value);
            return rangesData;
        }
    
        // Returns the file name, without extension, of the first image used for "Mobile".
        private final String imageName(List images) {
            CharSequence imageUrl = "";
            String IMAGE_NAME = "";

            Iterator imageIterator = images.iterator();
    
            // The first image with any usage containing "Mobile" (case-sensitive) and a non-empty
            // url wins. When no image matches, imageUrl stays empty and the method returns "".
            while (imageIterator.hasNext()) {
                JsonData image = (JsonData) imageIterator.next();
                ArrayList usages = image.getStringList("usage");

                for (Object usageItem : usages) {
                    String usage = (String) usageItem;
                    Intrinsics.checkNotNull(usage);
                    if (StringsKt.contains(usage, "Mobile", false)) {
                        imageUrl = image.getPathValue("url");
                        break;
                    }
                }

                if (imageUrl != null && imageUrl.length() != 0) {
                    break;
                }
            }

            Intrinsics.checkNotNull(imageUrl);
            // For example, "a/b/logo.card.png/" splits into a, b, logo.card.png and an empty
            // string. Dropping the trailing empty part leaves logo.card.png as the last segment,
            // which becomes "logo.card".
            List parts = new Regex("\\/").split(imageUrl, 0);

            // Drops the trailing empty parts.
            List pathParts = CollectionsKt.emptyList();
            if (!parts.isEmpty()) {
                ListIterator partIterator = parts.listIterator(parts.size());
                while (partIterator.hasPrevious()) {
                    if (((String) partIterator.previous()).length() != 0) {
                        // After previous() returns the element at index i, nextIndex() is i.
                        // Taking i+1 items keeps everything up to and including the last non-empty
                        // part.
                        pathParts = CollectionsKt.take((Iterable) parts, partIterator.nextIndex() + 1);
                        break;
                    }
                }
            }

            String[] segments = (String[]) ((Collection) pathParts).toArray(new String[0]);
            if (segments.length != 0) {
                IMAGE_NAME = segments[segments.length - 1];
            }

            if (!TextUtils.isEmpty(IMAGE_NAME)) {
                Intrinsics.checkNotNull(IMAGE_NAME);
                if (StringsKt.contains(IMAGE_NAME, ".", false)) {
                    // Cuts at the last dot only, so inner dots in the name are kept.
                    IMAGE_NAME = IMAGE_NAME.substring(0, IMAGE_NAME.lastIndexOf('.'));
                    Intrinsics.checkNotNullExpressionValue(IMAGE_NAME, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                }
            }
    
            return IMAGE_NAME;
        }
    
        /**
         * Sends a GET asking for plain text and returns whatever SessionManager's request gives
         * back. A null or empty url returns "" without a request.
         */
        private final String fetchPlainText(String url) {
            String returnText;
            if (url != null && url.length() != 0) {
                HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
                request.setUrl(url);
                request.putHeader("Content-Type", "text/plain");
                request.setResponseFormat("plainText");
                returnText = SessionManager.getInstance().request(request);
            } else {
                returnText = "";
            }
    
            return returnText;
        }
    
        // Display templates keyed by reward category, visit type, offer type, product group type and product reward category.
        private final void populateDisplayValues() {
            // Each step fetches the same shared map again. The later puts add to the map; they do
            // not replace it.
            Map values = DataMappers.getDisplayValues();
            String key = "AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW";
            // Text between |~ and ~| is a placeholder that ContentUtils.resolveWithData fills from
            // the data passed in. Local.rewardAmount reads the offer's rewardAmount, and
            // FORMAT_CURRENCY formats that value as currency.
            String value = "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW";
            value = "Buy |~ Local.products[0].requiredunits ~|, SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW";
            value = "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW";
            value = "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "AMT_OFF__SINGLE_VISIT__BASKET_OFFER";
            value = "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW";
            value = "FREE";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW";
            value = "FREE";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW";
            value = "FREE";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW";
            value = "FREE";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE__SAME_REQ_REW";
            value = "FREE";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE__DIFF_REQ_REW";
            value = "FREE";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "PERCNT_OFF_100__SINGLE_VISIT__BASKET_OFFER";
            value = "FREE";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "PERCNT_OFF_1_99__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW";
            value = "|~ Local.rewardAmount ~|% OFF";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "PERCNT_OFF_1_99__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW";
            value = "Buy |~ Local.products[0].requiredunits ~|, Get |~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount ~|% OFF";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "PERCNT_OFF_1_99__SINGLE_VISIT__BASKET_OFFER";
            value = "|~ Local.rewardAmount ~|% OFF";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW";
            value = "|~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount FORMAT_CURRENCY ~|";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW";
            value = "Buy |~ Local.products[0].requiredunits ~|, Get |~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount FORMAT_CURRENCY ~|";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW";
            value = "Deal Price : |~ Local.rewardAmount FORMAT_CURRENCY ~|";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW";
            value = "Deal Price : |~ Local.rewardAmount FORMAT_CURRENCY ~|";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "CPG__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW";
            value = "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "CPG__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW";
            value = "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "CPG__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW";
            value = "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "CPG__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW";
            value = "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "CPG__SINGLE_VISIT__BASKET_OFFER";
            value = "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "POINTS__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW";
            value = "|~ Local.rewardAmount ~| PTS";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "POINTS__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW";
            value = "|~ Local.rewardAmount ~| PTS";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "POINTS__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW";
            value = "|~ Local.rewardAmount ~| PTS";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "POINTS__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW";
            value = "|~ Local.rewardAmount ~| PTS";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "POINTS__SINGLE_VISIT__BASKET_OFFER";
            value = "|~ Local.rewardAmount ~| PTS";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            // Reached only when rewardType is itself LOW_AMT or HIGH_AMT and the offer is a
            // basket, since other types pass through as their own category.
            key = "LOW_AMT__SINGLE_VISIT__BASKET_OFFER";
            value = "FREE";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "HIGH_AMT__SINGLE_VISIT__BASKET_OFFER";
            value = "FREE";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            // The fallback deriveOfferCategories uses whenever the built key has no non-blank
            // template.
            key = "DEFAULT";
            value = "See Details";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            // These templates read singleProductRewardUnits, singleProductRequiredUnits and
            // aggregateRewardAmount from the per-tag data built in deriveAttributeRewards, not
            // from the offer itself.
            key = "attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW";
            value = "|~ Local.singleProductRewardUnits ~| for |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW";
            value = "Buy |~ Local.singleProductRequiredUnits ~|, Get |~ Local.singleProductRewardUnits ~| for |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW";
            value = "Deal Price : |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|";
            values.put(key, value);
            values = DataMappers.getDisplayValues();
            key = "attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW";
            value = "Deal Price : |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|";
            values.put(key, value);
        }
    }

    /**
     * Returns the shared map itself, not a copy, so any put is visible to every later lookup.
     */
    public static final Map getDisplayValues() {
        return displayValues;
    }

    /**
     * Static initializers run in textual order. This field must stay above the static block, or
     * populateDisplayValues would read a null map.
     */
    private static final Map displayValues = new LinkedHashMap();
    private static final Map cache = new LinkedHashMap();

    static {
        // Runs once when the class loads, after transformer and displayValues exist, so every
        // lookup finds the templates already present.
        transformer.populateDisplayValues();
    }
}
