/*
 * Describes one required document. Gson maps it from capitalised JSON keys, and it is Parcelable
 * so it can travel in Android bundles.
 */
package co.sytario.work.app.services.pactsafe

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class PactSafeGetCollectionItem(
    @SerializedName("DocumentName")
    val documentName: String?,
    @SerializedName("DocumentId")
    val documentId: String?,
    @SerializedName("DocumentVersionId")
    val documentVersionId: String?
) : Parcelable
