/*
 * Turns a string such as "30mi" into an absolute time in epoch milliseconds: the current time
 * moved forward by the amount in the given unit. The constructor does all the work and getMillis
 * returns the result, while amount and unit keep the parsed pieces.
 */
package app.ui2;

import java.util.Calendar;
import java.util.Date;

import app.action.MessageQueue;

public class TimeInterval {
    long millis;
    int amount;
    String unit;


    public TimeInterval(String timeInterval) {
        String numbersString = "";
        String unitString = "";
        // Digits and dots go to the number and every other character to the unit, wherever they
        // appear, so "1h2" reads as 12 with unit "h".
        for (int i = 0; i < timeInterval.length(); i++) {
            Character ch = timeInterval.charAt(i);
            if ((ch >= 0x30 && ch <= 0x39) || ch.equals('.')) {
                numbersString += ch;
            } else {
                unitString += ch;
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        try {
            // A dot makes parseInt fail: "1.5hr" lands in the catch, where millis stays 0 and a
            // message is queued.
            amount = numbersString.isEmpty() ? 0 : Integer.parseInt(numbersString);
            switch (unitString) {
                case "yr":
                    unit = "yr";
                    cal.add(Calendar.YEAR, amount);
                    break;
                case "mo":
                    unit = "mo";
                    cal.add(Calendar.MONTH, amount);
                    break;
                case "w":
                    unit = "w";
                    // Weeks and days are added as hours, so "2w" adds 336 hours.
                    cal.add(Calendar.HOUR, amount * 24 * 7);
                    break;
                case "d":
                    unit = "d";
                    cal.add(Calendar.HOUR, amount * 24);
                    break;
                case "hr":
                    unit = "hr";
                    cal.add(Calendar.HOUR, amount);
                    break;
                case "mi":
                    unit = "mi";
                    cal.add(Calendar.MINUTE, amount);
                    break;
                case "s":
                    unit = "s";
                    cal.add(Calendar.SECOND, amount);
                    break;
                case "ms":
                    unit = "ms";
                    cal.add(Calendar.MILLISECOND, amount);
                    break;
                // Ignores the amount and moves to the last millisecond of the current day, keeping
                // today's date.
                case "eod":
                    unit = "ms";
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    cal.set(Calendar.MILLISECOND, 999);
                    break;
                // Any other unit, including an empty one, counts as seconds, so "45" adds 45
                // seconds.
                default:
                    unit = "s";
                    cal.add(Calendar.SECOND, amount);
            }
            this.millis = cal.getTimeInMillis();
        } catch (NumberFormatException ex) {
            this.amount = 0;
            this.unit = "ms";
            MessageQueue.enqueue("Invalid Time Interval :" + timeInterval);
        }
    }

    public long getMillis() {return millis;}

}
