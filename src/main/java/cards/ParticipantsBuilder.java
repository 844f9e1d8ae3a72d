/*
 * Matches a card number against a list of participant configs and returns, for each participant, a
 * copy carrying the first of its ranges that holds the number. buildParticipants walks the configs
 * and their ranges in list order and asks holds about each range, so the result keeps config
 * order.
 */
package cards;

import android.text.TextUtils;

import java.util.List;

import app.action2.DataList;
import app.action2.JsonData;

/**
 * Picks the card participants whose number ranges hold a card number. The config list is
 * derivedData.paymentCardConfig of PaymentCardConfigData: each entry holds a "participant" with
 * "ranges" of {start, end, length, zipCodeDisabled, expirationDisabled}.
 */
public class ParticipantsBuilder {

    private final List configList;

    public ParticipantsBuilder(List configList) {
        this.configList = configList;
    }

    /**
     * A range holds the card number when the number's first digits, as many as "start" has, lie
     * between start and end. Each matching participant is listed once, with the range it matched
     * under "range".
     */
    public DataList buildParticipants(String cardNumber) {
        DataList participants = new DataList();
        // A null config list or an empty number gives back the empty list rather than null, so
        // callers can always iterate the result.
        if (configList == null || TextUtils.isEmpty(cardNumber)) {
            return participants;
        }
        for (Object item : configList) {
            JsonData participant = ((JsonData) item).getObject("participant");
            if (participant == null) {
                continue;
            }
            for (Object rangeItem : participant.getList("ranges")) {
                JsonData range = (JsonData) rangeItem;
                if (holds(range, cardNumber)) {
                    JsonData matched = participant.copy();
                    matched.putObject("range", range);
                    participants.add(matched);
                    // Stops at the first matching range, so a participant with overlapping ranges
                    // is reported with the earliest one in its list.
                    break;
                }
            }
        }
        return participants;
    }

    private static boolean holds(JsonData range, String cardNumber) {
        String start = range.getStringOrEmpty("start").trim();
        String end = range.getStringOrEmpty("end").trim();
        // A number shorter than start cannot supply the prefix and would make substring throw, so
        // it is rejected here first.
        if (start.isEmpty() || end.isEmpty() || cardNumber.length() < start.length()) {
            return false;
        }
        try {
            // Example: start "400000", end "499999" and card "4111111111111111" give prefix
            // 411111, which lies in range; a prefix or bound with non-digits lands in the catch
            // and counts as no match.
            long prefix = Long.parseLong(cardNumber.substring(0, start.length()));
            return prefix >= Long.parseLong(start) && prefix <= Long.parseLong(end);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
