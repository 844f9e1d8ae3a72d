/*
 * Each getter reads the store through getStoredValue every time it is accessed, so it reflects
 * what is stored now, and a missing value reads as an empty string.
 */
package app.member.tasks

/**
 * Card values read from the data store at the keys the subclass sets.
 */
abstract class CardFields : ZipLineCommandSender() {
    var cardNumberKey = ""
    var cardTypeKey = ""
    var enrollmentStatusKey = ""

    val oldCardNumber: String
        get() = getStoredValue(cardNumberKey)

    val cardType: String
        get() = getStoredValue(cardTypeKey)

    val cardStatus: String
        get() = getStoredValue(enrollmentStatusKey)
}
