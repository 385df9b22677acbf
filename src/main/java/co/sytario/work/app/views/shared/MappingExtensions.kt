package co.sytario.work.app.views.shared

import android.util.Log

import co.sytario.work.app.services.shared.ShiftTag
import co.sytario.work.app.views.detail.shiftdetail.Restriction

import com.google.firebase.crashlytics.FirebaseCrashlytics

// Tags with an unrecognised type map to UNKNOWN; tags missing a type or value are skipped.
fun List<ShiftTag>?.toEnums(): List<ShiftTagViewModel> {
    val enumList = mutableListOf<ShiftTagViewModel>()
    // A null list gives an empty result, not null.
    this?.forEach {
        if (it.type != null && it.value != null) {
            try {
                // valueOf needs the exact, case-sensitive constant name and throws for anything
                // else.
                enumList.add(ShiftTagViewModel(ShiftTagType.valueOf(it.type), it.value))
            } catch (e: Exception) {
                enumList.add(ShiftTagViewModel(ShiftTagType.UNKNOWN, it.value))
                Log.d("missing enum", "shift tag of type ${it.type} not found in enum")
                FirebaseCrashlytics.getInstance()
                    .log("shift tag of type ${it.type} not found in enum")
            }
        }
    }
    return enumList
}

// Maps every entry, but only the first restriction is returned (null when the list is empty).
fun List<String>.toEnum(): Restriction? {
    val enumList = mutableListOf<Restriction>()
    forEach {
        try {
            // An unmatched name adds UNKNOWN, so an unknown first entry returns UNKNOWN rather
            // than null.
            enumList.add(Restriction.valueOf(it))
        } catch (e: Exception) {
            enumList.add(Restriction.UNKNOWN)
            Log.d("missing enum", "shift tag of type $it not found in enum")
            FirebaseCrashlytics.getInstance().log("shift tag of type $it not found in enum")
        }
    }
    return if (enumList.size > 0) enumList[0] else null
}
