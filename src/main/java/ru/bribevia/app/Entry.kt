/*
 * Models a catalogue entry with its region, an optional city link, optional coordinates and extra
 * info.
 */
package ru.bribevia.app

data class Entry(
    val id: String,
    val name: String,
    val kind: Kind,
    val regionId: String,
    val cityId: String? = null,
    val subtitle: String = "",
    val capital: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val description: String = "",
    val info: EntryInfo = EntryInfo(),
) {
    /**
     * Entries of any other kind are never small, whatever their tier.
     */
    val smallCity: Boolean
        get() = kind == Kind.CITY && (info.tier == 0 || info.tier == 3)
}
