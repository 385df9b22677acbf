@file:JvmName("ShiftDetailServiceKt")

package co.sytario.work.app.services.shiftdetail

/**
 * A Success matches on its content id. Null content never matches.
 */
fun ShiftDetailServiceResult.idEquals(id: String): Boolean {
    return when (this) {
        is ShiftDetailServiceResult.Error -> this.shiftId == id
        is ShiftDetailServiceResult.Success -> this.shiftDetailResponse.content?.id == id
    }
}
