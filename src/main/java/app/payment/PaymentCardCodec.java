package app.payment;

import java.util.ArrayList;
import java.util.List;

import com.quaridor.ccmd.data.tools.CardRangeMatcher;

import app.action2.DataStore;
import app.action2.JsonData;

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
            JsonData derivedData = config != null ? config.getObject("derivedData") : null;
            List participants = derivedData != null ? derivedData.getList("paymentCardConfig") : new ArrayList();
            List encoded = new ArrayList();
            for (Object item : cards) {
                JsonData card = (JsonData) item;
                JsonData participant = findParticipant(card.getStringOrEmpty("cardNumber"), participants);
                if (participant != null) {
                    card.putObject("participant", participant);
                }
                encoded.add(card);
            }
            return encoded;
        }

        public JsonData decode(JsonData data) {
            return new JsonData(data.toString());
        }

        private JsonData findParticipant(String cardNumber, List participants) {
            for (Object item : participants) {
                JsonData participant = ((JsonData) item).getObject("participant");
                if (participant == null) {
                    continue;
                }
                for (Object range : participant.getList("ranges")) {
                    if (CardRangeMatcher.matchesCard(cardNumber, (JsonData) range)) {
                        return participant;
                    }
                }
            }
            return null;
        }
    }
}
