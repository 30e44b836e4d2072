/*
 * Turns a free-form server tag into a ServerItem that carries a display name and a flag emoji.
 * parseLocation first looks for an uppercase two-letter code at the start of the tag. If none is
 * found, it tries whole-word country names in English or Russian, then case-insensitive matches of
 * the city map's keys. The code it settles on selects the flag, the locale's country name and a
 * fixed city, and these are joined into "Country, Name". Both maps are read-only, so calls share
 * no mutable state.
 */
package cc.syvono.loude.core.vpn.parsers

import java.util.Locale
import java.util.regex.Pattern
import unnamed.ServerItem

object ServerLocationParser {

    /**
     * Each key here also serves as the last-resort search list in parseLocation, so adding a key
     * makes that code match as a bare word and also replaces the tag text with this city.
     */
    private val cities = mapOf(
        "DE" to "Франкфурт", "US" to "Нью-Йорк", "NL" to "Амстердам", "GB" to "Лондон",
        "FR" to "Париж", "FI" to "Хельсинки", "SE" to "Стокгольм", "NO" to "Осло",
        "DK" to "Копенгаген", "PL" to "Варшава", "CZ" to "Прага", "AT" to "Вена",
        "CH" to "Цюрих", "IT" to "Милан", "ES" to "Мадрид", "PT" to "Лиссабон",
        "RO" to "Бухарест", "BG" to "София", "HU" to "Будапешт", "UA" to "Киев",
        "RU" to "Москва", "TR" to "Стамбул", "KZ" to "Алматы", "JP" to "Токио",
        "KR" to "Сеул", "SG" to "Сингапур", "HK" to "Гонконг", "TW" to "Тайбэй",
        "IN" to "Мумбаи", "AU" to "Сидней", "CA" to "Торонто", "BR" to "Сан-Паулу",
        "AR" to "Буэнос-Айрес", "MX" to "Мехико", "ZA" to "Йоханнесбург", "AE" to "Дубай",
        "IL" to "Тель-Авив", "IE" to "Дублин", "IS" to "Рейкьявик", "EE" to "Таллин",
        "LV" to "Рига", "LT" to "Вильнюс", "MD" to "Кишинев", "GE" to "Тбилиси",
        "AM" to "Ереван", "UZ" to "Ташкент", "KG" to "Бишкек", "TH" to "Бангкок",
        "VN" to "Ханой", "CY" to "Никосия"
    )

    /**
     * Keys must stay lowercase because they are matched against the lowercased tag. Order matters
     * because the first match wins.
     */
    private val countryNameToCode = mapOf(
        "germany" to "DE", "deutschland" to "DE", "германия" to "DE",
        "united states" to "US", "usa" to "US", "america" to "US", "сша" to "US",
        "netherlands" to "NL", "holland" to "NL", "нидерланды" to "NL",
        "united kingdom" to "GB", "uk" to "GB", "great britain" to "GB", "великобритания" to "GB",
        "france" to "FR", "франция" to "FR",
        "finland" to "FI", "финляндия" to "FI",
        "sweden" to "SE", "швеция" to "SE",
        "norway" to "NO", "норвегия" to "NO",
        "denmark" to "DK", "дания" to "DK",
        "poland" to "PL", "польша" to "PL",
        "czechia" to "CZ", "czech republic" to "CZ", "чехия" to "CZ",
        "austria" to "AT", "австрия" to "AT",
        "switzerland" to "CH", "швейцария" to "CH",
        "italy" to "IT", "италия" to "IT",
        "spain" to "ES", "испания" to "ES",
        "portugal" to "PT", "португалия" to "PT",
        "romania" to "RO", "румыния" to "RO",
        "bulgaria" to "BG", "болгария" to "BG",
        "hungary" to "HU", "венгрия" to "HU",
        "ukraine" to "UA", "украина" to "UA",
        "russia" to "RU", "россия" to "RU",
        "turkey" to "TR", "турция" to "TR",
        "kazakhstan" to "KZ", "казахстан" to "KZ",
        "japan" to "JP", "япония" to "JP",
        "korea" to "KR", "корея" to "KR",
        "singapore" to "SG", "сингапур" to "SG",
        "hong kong" to "HK", "гонконг" to "HK",
        "taiwan" to "TW", "тайвань" to "TW",
        "india" to "IN", "индия" to "IN",
        "australia" to "AU", "австралия" to "AU",
        "canada" to "CA", "канада" to "CA",
        "brazil" to "BR", "бразилия" to "BR",
        "argentina" to "AR", "аргентина" to "AR",
        "mexico" to "MX", "мексика" to "MX",
        "south africa" to "ZA", "юар" to "ZA",
        "uae" to "AE", "оаэ" to "AE",
        "israel" to "IL", "израиль" to "IL",
        "ireland" to "IE", "ирландия" to "IE",
        "iceland" to "IS", "исландия" to "IS",
        "estonia" to "EE", "эстония" to "EE",
        "latvia" to "LV", "латвия" to "LV",
        "lithuania" to "LT", "литва" to "LT",
        "moldova" to "MD", "молдова" to "MD",
        "georgia" to "GE", "грузия" to "GE",
        "armenia" to "AM", "армения" to "AM",
        "uzbekistan" to "UZ", "узбекистан" to "UZ",
        "kyrgyzstan" to "KG", "киргизия" to "KG",
        "thailand" to "TH", "таиланд" to "TH",
        "vietnam" to "VN", "вьетнам" to "VN",
        "cyprus" to "CY", "кипр" to "CY"
    )

    private fun getCountryName(code: String): String {
        // displayCountry follows the default locale, so the country part of the final name changes
        // language with the device.
        return Locale.Builder().setRegion(code).build().displayCountry
    }

    private fun getFlagEmoji(code: String): String {
        // The globe is the "unresolved" marker shared with parseLocation.
        if (code == "🌐" || code.isEmpty()) return "🌐"
        val upper = code.uppercase()
        if (upper.length != 2) return "🌐"
        // Map each letter to its regional indicator symbol
        val cp1 = upper.codePointAt(0) - 'A'.code + 0x1F1E6
        val cp2 = upper.codePointAt(1) - 'A'.code + 0x1F1E6
        return String(Character.toChars(cp1)) + String(Character.toChars(cp2))
    }

    fun parseLocation(tag: String, id: String = tag): ServerItem {
        var label = tag

        if (tag.lowercase() == "auto") {
            // "auto" in any case skips all parsing and gets a fixed item, with 0 and true where
            // every other result has -1 and false.
            return ServerItem(id, "Оптимальная локация", "\u26a1\ufe0f", 0, true)
        }

        var countryCode = "🌐"

        // The code must open the tag, optionally after "[", and be followed by "]", "-",
        // whitespace or the end. "[NL] x" and "DE-1" match. "de-1" and "x DE" fall through to the
        // later searches.
        val codeMatcher = Pattern.compile("(?:^\\[?)([A-Z]{2})(?:\\]|-|\\s|$)").matcher(tag)
        if (codeMatcher.find()) {
            countryCode = codeMatcher.group(1).uppercase()
        } else {
            val lowerCaseTag = tag.lowercase()
            // Country names come first, each matched as a whole word in the lowercased tag and
            // checked in insertion order. The first name found decides the code.
            for ((name, code) in countryNameToCode) {
                // Letter lookarounds stop a name from matching inside a longer word. In "ukraine",
                // "uk" is tried first but is followed by "r", so the loop goes on to "ukraine" →
                // UA.
                if (Pattern.compile("(?<!\\p{L})${Pattern.quote(name)}(?!\\p{L})").matcher(lowerCaseTag).find()) {
                    countryCode = code
                    break
                }
            }
            if (countryCode == "🌐") {
                for (code in cities.keys) {
                    // Any standalone word equal to a key counts, in either case. For example, "x
                    // nl 3" gives NL.
                    if (Pattern.compile("\\b$code\\b", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(tag).find()) {
                        countryCode = code
                        break
                    }
                }
            }
        }

        val flag = getFlagEmoji(countryCode)
        // An unresolved tag gets an empty country name, which later skips the "Country, " prefix.
        val officialCountryName = if (countryCode != "🌐") getCountryName(countryCode) else ""
        val knownCity = cities[countryCode] ?: ""

        if (countryCode != "🌐" && officialCountryName.isNotEmpty()) {
            if (knownCity.isEmpty()) {
                // This branch is reached only by a leading code that is not a cities key, because
                // every map value and every fallback key is one. For example, "XY Fast 1" loses
                // "XY" and then every non-alphanumeric character, spaces included, leaving
                // "Fast1".
                var cleanTag = Pattern.compile(countryCode, Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(tag).replaceAll("")
                cleanTag = cleanTag.replace(flag, "")
                cleanTag = cleanTag.replace(Regex("[^A-Za-zА-Яа-я0-9]"), "")
                cleanTag = cleanTag.trim()

                if (cleanTag.isNotEmpty()) {
                    label = cleanTag
                }
            } else {
                // The city replaces the whole tag, so "DE-2" and "DE-3" both become "Франкфурт".
                label = knownCity
            }
        }

        var name = label.replace(flag, "")
        // Unlike the earlier filter, this one keeps spaces and hyphens, so "Сан-Паулу" and
        // unresolved tags keep their word breaks.
        name = name.replace(Regex("[^A-Za-zА-Яа-я0-9\\s-]"), "")
        name = name.trim()

        if (name.isEmpty()) {
            name = if (officialCountryName.isEmpty()) "Локация" else officialCountryName
        }

        if (name.length > 20) {
            // A 25-character name becomes 17 characters plus "...", which makes 20.
            name = name.take(17) + "..."
        }

        val finalName = if (officialCountryName.isNotEmpty()) {
            // This avoids "Germany, Germany" when the name fell back to the country name.
            // Otherwise "DE-1" yields "Germany, Франкфурт" under an English locale.
            if (name == officialCountryName) officialCountryName else "$officialCountryName, $name"
        } else {
            name
        }

        return ServerItem(id, finalName, flag, -1, false)
    }
}
