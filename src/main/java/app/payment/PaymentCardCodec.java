/*
 * Attaches participant data to payment cards for display. encode builds one ParticipantsBuilder
 * from the paymentCardConfig list under PaymentCardConfigData.derivedData. It then gives each card
 * whose number falls in a configured range the first matching participant. decode rebuilds a
 * JsonData from the text of the one given.
 */
package app.payment;

import java.util.ArrayList;
import java.util.List;

import app.action2.DataList;
import app.action2.DataStore;
import app.action2.JsonData;
import cards.ParticipantsBuilder;

/**
 * Converts the member's payment cards for display: each card gets the configured participant whose
 * card range holds its number.
 */
public final class PaymentCardCodec {
    public static final Converter converter = new Converter();

    private PaymentCardCodec() {
    }

    public static final class Converter {
        private Converter() {
        }

        public List encode(List cards) {
            JsonData config = DataStore.getInstance().getData("PaymentCardConfigData");
            // With no config data or no derivedData, the builder is given a null list.
            JsonData derivedData = config != null ? config.getObject("derivedData") : null;
            ParticipantsBuilder builder = new ParticipantsBuilder(derivedData != null ? derivedData.getList("paymentCardConfig") : null);
            List encoded = new ArrayList();
            for (Object item : cards) {
                // Every element of the list must be a JsonData.
                JsonData card = (JsonData) item;
                // A card without a number is looked up with an empty string.
                DataList participants = builder.buildParticipants(card.getStringOrEmpty("cardNumber"));
                if (!participants.isEmpty()) {
                    // The input card object itself gains the field, and only the first of several
                    // matches is kept; a card with no match is added unchanged.
                    card.putObject("participant", participants.getDataList().get(0));
                }
                encoded.add(card);
            }
            return encoded;
        }

        public JsonData decode(JsonData data) {
            // Reparses the serialized text, so the result is a separate object from data.
            return new JsonData(data.toString());
        }
    }
}
